/*
 * A skill of a fit's character, at the level that the character's skill set gives it. The level
 * attenuates each modifier that the skill makes.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.SkillType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class Skill internal constructor(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: SkillType,
    level: Int,
) : EveItem<SkillType>(fittingEngine, type), FitItem {
    val level = AttributeProperty(this, attributes.skillLevel, level.toDouble())
}
