/*
 * Represents the pilot of a fit as an item whose type is always the data set's single character
 * type. Its skill set is kept in observable state so it can be swapped in place. Its properties
 * expose character-level limits and multipliers.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.types.CharacterType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet

@Stable
class Character internal constructor(
    fittingEngine: FittingEngine,
    skillSet: SkillSet,
) : EveItem<CharacterType>(fittingEngine, fittingEngine.eveData.characterType), FitItem {

    private val skillSetState = stateFactory.mutableStateOf(skillSet)

    /**
     * Reads go through skillSetState, so observers are notified when the skill set is replaced.
     */
    var skillSet: SkillSet by skillSetState
        internal set

    /**
     * Set after construction, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var fit: Fit
        internal set

    /** The number of locked targets allowed by this character. */
    val maxLockedTargets get() = property(attributes.maxLockedTargets)

    val missileDamageMultiplier get() = property(attributes.missileDamageMultiplier)

    val maxActiveDrones get() = property(attributes.maxActiveDrones)
}
