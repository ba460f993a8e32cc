/*
 * Supplies the fitting engine with per-item-type modifier data and with the skill modifiers that
 * apply to a given affected item type. Lazy builds and caches each answer on first request, while
 * Precomputed builds everything in its constructor and returns null for anything it did not cover.
 * Both group skill modifiers by the attribute id they modify, number them in one running order
 * across all skills of a kind, and pass that grouping to computeApplicableSkillModifiers for each
 * affected type.
 *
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
import androidx.collection.MutableScatterMap
import androidx.collection.ScatterMap
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.SkillType
import ixlavik.fitting.utils.EnumMap

/**
 * A cache for immutable data reused for each fit to be computed.
 */
sealed class FittingEngineData {
    abstract val eveData: EveData

    /**
     * Maps each item kind to the skills with at least one modifier on it; the value comes from
     * computeSkillTypesAffectingItemKind.
     */
    val skillTypesByItemKind: Map<AffectedItemKind, Collection<SkillType>> by lazy {
        computeSkillTypesAffectingItemKind(eveData)
    }

    /**
     * A null result means this source holds no data for the item type.
     */
    internal abstract fun modifiersOf(itemType: EveItemType): ItemTypeModifiers?

    internal abstract fun skillTypesAffecting(
        kind: AffectedItemKind,
        affectedType: EveItemType,
    ): Collection<SkillType>?

    internal abstract fun applicableSkillModifiers(
        kind: AffectedItemKind,
        affectedType: EveItemType,
    ): List<ApplicableSkillModifiers>?

    infix fun withFallback(fallback: FittingEngineData): FittingEngineData =
        WithFallback(this, fallback)

    /**
     * Asks the first data, then the fallback where the first has no answer.
     */
    class WithFallback(private val first: FittingEngineData, private val fallback: FittingEngineData) : FittingEngineData() {
        override val eveData get() = first.eveData

        override fun modifiersOf(itemType: EveItemType) = first.modifiersOf(itemType) ?: fallback.modifiersOf(itemType)

        override fun skillTypesAffecting(kind: AffectedItemKind, affectedType: EveItemType) =
            first.skillTypesAffecting(kind, affectedType) ?: fallback.skillTypesAffecting(kind, affectedType)

        override fun applicableSkillModifiers(kind: AffectedItemKind, affectedType: EveItemType) =
            first.applicableSkillModifiers(kind, affectedType) ?: fallback.applicableSkillModifiers(kind, affectedType)
    }

    /**
     * An implementation that lazily builds
     * data as it is requested.
     */
    class Lazy(override val eveData: EveData) : FittingEngineData() {

        // Computed on first access and then kept. LazyThreadSafetyMode.NONE and the unsynchronized
        // maps below mean a Lazy instance is only consistent when used from one thread.
        private val skillTypesAffectingItemKind: Map<AffectedItemKind, Collection<SkillType>> by lazy(LazyThreadSafetyMode.NONE) {
            computeSkillTypesAffectingItemKind(eveData)
        }

        private val modifiersByItemType = MutableScatterMap<EveItemType, ItemTypeModifiers>()
        // Never returns null: a missing entry is built from eveData and stored, so later calls for
        // the same type return the same instance.
        override fun modifiersOf(itemType: EveItemType): ItemTypeModifiers =
            modifiersByItemType.getOrPut(itemType) { ItemTypeModifiers(eveData, itemType) }

        private val skillTypesAffectingItemType = EnumMap<AffectedItemKind, MutableScatterMap<EveItemType, Collection<SkillType>>>(AffectedItemKind.entries)
        override fun skillTypesAffecting(
            kind: AffectedItemKind,
            affectedType: EveItemType,
        ): Collection<SkillType> =
            skillTypesAffectingItemType
                .getOrPut(kind, ::MutableScatterMap)
                .getOrPut(affectedType) {
                    // Keeps a skill only if one of its effects has a modifier whose modifying
                    // attribute the skill itself has and which modifies a property of
                    // affectedType. An empty result is cached like any other, so the filter runs
                    // once per kind and type.
                    skillTypesAffectingItemKind[kind].orEmpty()
                        .filter { skillType ->
                            skillType.effectReferences.any { effectStr ->
                                eveData.effects[effectStr].modifiers.any { effectModifier ->
                                    effectModifier.modifyingAttribute?.let { modifyingAttribute ->
                                        skillType.hasAttribute(modifyingAttribute)
                                                && affectedType.hasPropertyModifiedBy(effectModifier)
                                    } == true
                                }
                            }
                        }
                }

        // Built at most once per kind and shared by every affected type of that kind.
        private val skillModifiersByModifiedAttributeId = EnumMap<AffectedItemKind, IntObjectMap<out List<SkillModifier>>>(AffectedItemKind.entries)
        private fun skillModifiersByModifiedAttributeId(kind: AffectedItemKind): IntObjectMap<out List<SkillModifier>> =
            skillModifiersByModifiedAttributeId.getOrPut(kind) {
                val result = MutableIntObjectMap<MutableList<SkillModifier>>()
                // The counter runs across all skills of the kind, so positions are unique. For
                // example, a skill with two modifiers gets 0 and 1, and the next skill's first
                // modifier gets 2.
                var order = 0
                for (skillType in skillTypesAffectingItemKind[kind].orEmpty()) {
                    for (effectModifier in modifiersOf(skillType).affectingLocally(kind)) {
                        // Modifiers that hit the same attribute id share one list, kept in order
                        // of their position.
                        result.getOrPut(effectModifier.modifiedAttribute.id, ::ArrayList) += SkillModifier(order++, skillType, effectModifier)
                    }
                }
                result
            }

        private val applicableSkillModifiers = EnumMap<AffectedItemKind, MutableScatterMap<EveItemType, List<ApplicableSkillModifiers>>>(AffectedItemKind.entries)
        override fun applicableSkillModifiers(
            kind: AffectedItemKind,
            affectedType: EveItemType,
        ): List<ApplicableSkillModifiers> =
            applicableSkillModifiers
                .getOrPut(kind, ::MutableScatterMap)
                .getOrPut(affectedType) {
                    // The grouping passed here comes from the per-kind cache, so it is built only
                    // for the first type requested of each kind.
                    computeApplicableSkillModifiers(affectedType, skillModifiersByModifiedAttributeId(kind))
                }
    }

    class Precomputed(override val eveData: EveData) : FittingEngineData() {

        /**
         * Filled by the first init block. The second init reads it, which works only because init
         * blocks run in declaration order.
         */
        private val modifiersByItemType: ScatterMap<EveItemType, ItemTypeModifiers>

        init {
            val itemTypes = listOf(
                listOf(
                    eveData.characterType,
                    eveData.warfareBuffsType,
                    eveData.auxiliaryShipType,
                ),
                eveData.skillTypes,
                eveData.shipTypes,
                eveData.moduleTypes,
                eveData.chargeTypes,
                eveData.droneTypes,
                eveData.implantTypes,
                eveData.boosterTypes,
                eveData.subsystemTypes,
                eveData.tacticalModeTypes,
                eveData.environmentTypes,
            )
            val result = MutableScatterMap<EveItemType, ItemTypeModifiers>()
            for (types in itemTypes) {
                for (itemType in types) {
                    // A type that appears in more than one list is built again and its earlier
                    // entry is overwritten.
                    result[itemType] = ItemTypeModifiers(eveData, itemType)
                }
            }
            modifiersByItemType = result
        }

        /**
         * Returns null for any type outside the lists used to build the map.
         */
        override fun modifiersOf(itemType: EveItemType): ItemTypeModifiers? =
            modifiersByItemType[itemType]

        /**
         * Always null. This source holds no answer for this query.
         */
        override fun skillTypesAffecting(
            kind: AffectedItemKind,
            affectedType: EveItemType,
        ): Collection<SkillType>? = null

        private val applicableSkillModifiers: EnumMap<AffectedItemKind, ScatterMap<EveItemType, List<ApplicableSkillModifiers>>>

        init {
            val skillTypesAffectingItemKind: Map<AffectedItemKind, Collection<SkillType>> =
                computeSkillTypesAffectingItemKind(eveData)

            // Only these two kinds are precomputed. Any other kind has no entry, so its lookup
            // returns null.
            val affectedTypesByKind = listOf(
                AffectedItemKind.MODULES to eveData.moduleTypes,
                AffectedItemKind.CHARGES_DRONES to eveData.chargeTypes,
            )
            val resultByKind = EnumMap<AffectedItemKind, ScatterMap<EveItemType, List<ApplicableSkillModifiers>>>(AffectedItemKind.entries)
            for ((kind, affectedTypes) in affectedTypesByKind) {
                val skillTypes = skillTypesAffectingItemKind[kind].orEmpty()
                val skillModifiersByAttributeId = MutableIntObjectMap<MutableList<SkillModifier>>()
                var order = 0
                for (skillType in skillTypes) {
                    // Skill types are already in the map, so the fallback only builds modifiers
                    // for a skill that was missing from it. Such a skill is not stored.
                    val modifiers = modifiersByItemType[skillType] ?: ItemTypeModifiers(eveData, skillType)
                    for (effectModifier in modifiers.affectingLocally(kind)) {
                        skillModifiersByAttributeId.getOrPut(effectModifier.modifiedAttribute.id, ::ArrayList) += SkillModifier(order++, skillType, effectModifier)
                    }
                }
                // Presized to the number of affected types, because every one of them gets an
                // entry.
                val modifiersByAffectedType = MutableScatterMap<EveItemType, List<ApplicableSkillModifiers>>(affectedTypes.size)
                for (affectedType in affectedTypes) {
                    modifiersByAffectedType[affectedType] = computeApplicableSkillModifiers(affectedType, skillModifiersByAttributeId)
                }
                resultByKind[kind] = modifiersByAffectedType
            }
            applicableSkillModifiers = resultByKind
        }

        /**
         * Null when the kind was not precomputed or the type was not among that kind's affected
         * types.
         */
        override fun applicableSkillModifiers(
            kind: AffectedItemKind,
            affectedType: EveItemType,
        ): List<ApplicableSkillModifiers>? =
            applicableSkillModifiers[kind]?.get(affectedType)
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
