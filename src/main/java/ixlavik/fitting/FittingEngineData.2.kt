/*
 * Works out, for a given EveData, which skills affect which kinds of items, and which skill
 * modifiers actually reach a given item type. computeSkillTypesAffectingItemKind builds the
 * per-kind skill map that FittingEngineData exposes through a delegate.
 * computeSkillModifiersByModifiedAttributeId indexes each skill's local modifiers by modified
 * attribute id and numbers them in one running order. computeApplicableSkillModifiers reads that
 * index for an item type, keeps the modifiers hasPropertyModifiedBy accepts, restores the running
 * order and groups them by skill.
 */
package ixlavik.fitting

import androidx.collection.IntObjectMap
import androidx.collection.MutableIntObjectMap
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.SkillType

/**
 * A cache for immutable data reused for each fit to be computed.
 */
class FittingEngineData(val eveData: EveData) {
    /**
     * Maps each item kind to the skills with at least one modifier on it; the value comes from
     * computeSkillTypesAffectingItemKind.
     */
    val skillTypesByItemKind: Map<AffectedItemKind, Collection<SkillType>> by LazyFunctions {
        computeSkillTypesAffectingItemKind(eveData)
    }
}

internal fun computeSkillTypesAffectingItemKind(eveData: EveData): Map<AffectedItemKind, Collection<SkillType>> = buildMap<AffectedItemKind, Collection<SkillType>> {
    // Skill types having at least one effect with a modifier on the given item kind
    fun skillsAffecting(itemKind: AffectedItemKind): List<SkillType> = eveData.skillTypes.filter { skillType ->
        skillType.effectReferences.any { effectId ->
            eveData.effects[effectId].modifiers.any { modifier -> modifier.affectedItemKind == itemKind }
        }
    }

    // Only these five kinds become keys, and any other kind has no entry, so a lookup for it
    // returns null.
    for (affectedItemKind in listOf(AffectedItemKind.CHARACTER, AffectedItemKind.SHIP, AffectedItemKind.MODULES, AffectedItemKind.CHARGES_DRONES, AffectedItemKind.IMPLANTS_BOOSTERS))
        put(affectedItemKind, skillsAffecting(affectedItemKind))
}

/**
 * A modifier reaches this type only if it names an attribute the type has. A null group or skill
 * on the modifier means no restriction; a non-null one must match this type's group or be a skill
 * this type requires.
 */
fun EveItemType.hasPropertyModifiedBy(modifier: AttributeModifier): Boolean {
    val modifiedAttribute = modifier.modifiedAttribute ?: return false
    if (!hasAttribute(modifiedAttribute)) return false
    val modifierGroupId = modifier.groupId
    if ((modifierGroupId != null) && (modifierGroupId != groupId)) return false
    val modifierSkillTypeId = modifier.skillTypeId
    return (modifierSkillTypeId == null) || isSkillRequired(modifierSkillTypeId)
}

private inline fun computeSkillModifiersByModifiedAttributeId(
    kind: AffectedItemKind,
    skillTypes: Collection<SkillType>,
    modifiersOf: (SkillType) -> ItemTypeModifiers
): IntObjectMap<out List<SkillModifier>> {
    // Each list grows in the order the skills and their modifiers are visited.
    val result = MutableIntObjectMap<MutableList<SkillModifier>>()
    // Running counter over all modifiers, used later to keep their original order
    var order = 0
    for (skillType in skillTypes) {
        for (effectModifier in modifiersOf(skillType).affectingLocally(kind)) {
            // For example, if skill A changes attributes 10 and 20 and skill B changes 10, the
            // result is {10: [A#0, B#2], 20: [A#1]}.
            result.getOrPut(effectModifier.modifiedAttribute.id) { mutableListOf() }.add(SkillModifier(order++, skillType, effectModifier))
        }
    }
    return result
}

internal fun computeApplicableSkillModifiers(
    affectedType: EveItemType,
    skillModifiersByAttributeId: IntObjectMap<out List<SkillModifier>>
): List<ApplicableSkillModifiers> = ArrayList<SkillModifier>().also {
    // Walking the item's attributes collects modifiers grouped by attribute rather than by their
    // running order, which is why the list is sorted below.
    for (attributeValue in affectedType.attributeValues) {
        val skillModifiers = skillModifiersByAttributeId[attributeValue.attributeId]
        if (skillModifiers != null) {
            for (modifier in skillModifiers) {
                if (affectedType.hasPropertyModifiedBy(modifier.effectModifier.modifier)) {
                    it += modifier
                }
            }
        }
    }
}.let {
    // An item with no matching modifiers gets an empty list, not an empty group.
    if (it.isEmpty()) {
        emptyList()
    } else {
        // Because orders were handed out one skill after another, sorting brings all modifiers of
        // a skill together. For the example above, [A#0, A#1, B#2] gives groups A: two modifiers,
        // then B: one.
        it.sortBy { skillModifier -> skillModifier.order }
        val result = mutableListOf<ApplicableSkillModifiers>()
        var index = 0
        // Group consecutive modifiers of the same skill type
        while (index < it.size) {
            val skillType = it[index].skillType
            val effectModifiers = ArrayList<EffectModifier>()
            // Skill types are compared by identity, so a group ends as soon as a different
            // instance appears.
            while (index < it.size && it[index].skillType === skillType) {
                effectModifiers += it[index++].effectModifier
            }
            result += ApplicableSkillModifiers(skillType, effectModifiers)
        }
        result
    }
}
