/*
 * The pieces the engine builds modifiers from: the modifiers of an item type's effects, those of
 * skills that reach a type, the remote effects between fits, and what an item has made.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind
import eve.data.Effect
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.SkillType

class ModifierApplicationInfo(val property: AttributeProperty<*>)

class EffectModifier(val effect: Effect, val modifier: AttributeModifier, val modifiedAttribute: Attribute<*>)

class ItemTypeModifiers(eveData: EveData, itemType: EveItemType) {
    /** Each modifier of the type's effects that names both a modified and a modifying attribute. */
    val all: List<EffectModifier> = itemType.effectReferences.flatMap { effectReference ->
        val effect = eveData.effects[effectReference]
        effect.modifiers.mapNotNull { modifier ->
            modifier.modifiedAttribute?.takeIf { modifier.modifyingAttribute != null }?.let { EffectModifier(effect, modifier, it) }
        }
    }

    fun affectingLocally(kind: AffectedItemKind) =
        all.filter { !it.effect.isProjected && it.modifier.affectedItemKind == kind }
}

class SkillModifier(val order: Int, val skillType: SkillType, val effectModifier: EffectModifier)

class ApplicableSkillModifiers(val skillType: SkillType, val effectModifiers: List<EffectModifier>)

/** An effect, and the item applying it. */
data class AppliedEffect(val effect: Effect, val item: EveItem<*>)

/** The effects of [source]'s items that [reaches] accepts, applied to [target]. */
class RemoteEffect internal constructor(val source: Fit, val target: Fit, internal val reaches: (EffectModifier) -> Boolean) {
    internal val modifiers = HashSet<PropertyModifier>()
}

/** The damage effects of [source]'s items, aimed at [target]. */
class DamageEffect internal constructor(val source: Fit, val target: Fit, val appliedEffects: List<AppliedEffect>)

/** What the engine must undo when its item leaves: the modifiers that the item made. */
class ItemRemovalInfo {
    internal val outgoingModifiers = ArrayList<PropertyModifier>()
}

/** An effect modifier of [source] kept aimed at the items that enter a fit later. */
internal class AimedModifier(val source: EveItem<*>, val effectModifier: EffectModifier, val context: RemoteEffect?)
