/*
 * Holds shared helpers for the fitting engine: errors for missing data, choosing and combining the
 * EffectActivator that decides when an effect applies to an item, building local modifier
 * applications, and small map and list utilities. Effect.activator first picks an activator from
 * the effect category and item kind, then wraps it when the effect has a condition.
 *
 * FittingEngine creates the items of fits and joins them: each effect of an item becomes
 * PropertyModifiers on the properties that it reaches, and after each of its calls every property
 * holds its current value.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind
import eve.data.AttributeModifier.Operation
import eve.data.Effect
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.CargoItem
import ixlavik.fitting.items.Character
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Environment
import ixlavik.fitting.items.Implant
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.Ship
import ixlavik.fitting.items.Skill
import ixlavik.fitting.items.Subsystem
import ixlavik.fitting.items.TacticalMode
import ixlavik.fitting.items.WarfareBuffs
import ixlavik.fitting.utils.EnumMap
import ixlavik.fitting.utils.MutableMultiSet
import ixlavik.fitting.utils.mutableMultiSetOf

val DEBUG_LEVEL = DebugLevel.QUIET

/**
 * Returns the sizes in ascending order; collections of sizes 3, 1 and 2 give [1, 2, 3].
 */
internal inline fun Collection<Collection<*>>.sortedCollectionSizes() = map { it.size }.sorted()

internal inline fun Collection<Map<*, *>>.sortedMapSizes() = map { it.size }.sorted()

/**
 * Always throws, through error, an IllegalStateException that names the fit.
 */
inline fun Fit.missingInternalData(dataName: String): Nothing = error("Missing $dataName for fit $this")

/**
 * A last resort function failing on data that is missing in the engine's internal data. This should only be called in
 * abnormal cases. Anything to do in a regular flow should be part of [FittingEngineData].
 */
@PublishedApi
internal inline fun missingEngineData(dataName: String, itemType: EveItemType): Nothing = error("The fitting engine data doesn't have $dataName of $itemType. Precomputed data should be combined with a lazy fallback.")

/**
 * Gives null both for a missing activator and for an always-active one, so these two cases share
 * one key.
 */
internal fun EffectActivator?.keyOrNull(): Any? = if (this != null && !isAlwaysActive) key else null

/**
 * A null argument returns this activator unchanged. Otherwise, both are combined, with the
 * argument passed first.
 */
internal fun EffectActivator.and(activator: EffectActivator?): EffectActivator = if (activator == null) this else CombinedEffectActivator(activator, this)

/**
 * @return the [EffectActivator] for this effect on [item], wrapped in a condition if the effect has one
 */
internal fun Effect.activator(eveData: EveData, item: EveItem<*>): EffectActivator {
    // ALWAYS effects of rigs depend on their module being ONLINE, while other ALWAYS effects are
    // always active. Charges follow the state of the module they belong to.
    val regularActivator: EffectActivator = if (category == Effect.Category.ALWAYS && item is Module && item.type.isRig) ModuleStateEffectActivator(item, Module.State.ONLINE) else when (category) {
        Effect.Category.ALWAYS -> AlwaysActiveActivator
        else -> when (item) {
            is Module -> ModuleStateEffectActivator(item, category)
            is Charge -> ModuleStateEffectActivator(item.module, category)
            is DroneGroup -> DroneGroupEffectActivator(item)
            else -> AlwaysActiveActivator
        }
    }
    val condition = this.condition ?: return regularActivator
    // The condition's attribute and value wrap the activator chosen above rather than replace it.
    return ConditionEffectActivator(item, eveData.attributes.getConditionAttribute(condition), condition.attributeValue, regularActivator)
}

internal fun localModifierApplicationProvider(provider: AttributeModifier.() -> Collection<AttributeProperty<*>>): (Effect, AttributeModifier) -> Collection<ModifierApplicationInfo> = { effect, modifier ->
    if (effect.isProjected) {
        emptyList()
    } else {
        val modifiedProperties = modifier.provider()
        if (modifiedProperties.isEmpty()) {
            emptyList()
        } else {
            // Each property returned by the provider becomes one ModifierApplicationInfo.
            modifiedProperties.map { ModifierApplicationInfo(it) }
        }
    }
}

/**
 * When every modifier is active, the same list comes back as the first element, with no copy.
 * Otherwise, partition splits the list into active and inactive modifiers.
 */
internal fun List<PropertyModifier>.partitionByActive() = if (all { it.isActive() }) Pair(this, emptyList()) else partition { it.isActive() }

internal inline fun <K, V> MutableMap<K, MutableMultiSet<V>>.add(key: K, value: V) {
    getOrPut(key) { mutableMultiSetOf() }.add(value)
}

/**
 * getValue throws if the key is absent. Dropping the key once its collection empties keeps the map
 * free of empty collections.
 */
internal inline fun <K, V> MutableMap<K, out MutableCollection<V>>.removeAndClearIfEmpty(key: K, value: V) {
    val collection = getValue(key)
    collection.remove(value)
    if (collection.isEmpty()) remove(key)
}

/**
 * When one side is empty, the other list instance is returned as is, so the result may be the same
 * object as an input.
 */
internal fun <T> List<T>.efficientPlus(other: List<T>): List<T> = if (this.isEmpty()) other else if (other.isEmpty()) this else this + other

class FittingEngine(private val data: FittingEngineData) {
    val eveData: EveData get() = data.eveData

    val stateFactory = StateFactory()

    private class FitData {
        /** The items that modifiers of each kind reach. */
        val targetsByKind = EnumMap<AffectedItemKind, MutableList<EveItem<*>>>(AffectedItemKind.entries)
        val aimedModifiersByKind = EnumMap<AffectedItemKind, MutableList<AimedModifier>>(AffectedItemKind.entries)
        /** The items whose effects reach other fits through remote effects. */
        val items = ArrayList<EveItem<*>>()
        val skills = HashMap<SkillType, Skill>()
        val outgoingEffects = ArrayList<RemoteEffect>()
    }

    private val fitDataByFit = HashMap<Fit, FitData>()
    private val Fit.internalData get() = fitDataByFit[this] ?: missingInternalData("engine data")

    private val modifiersByActivatorKey = HashMap<Any, MutableMultiSet<PropertyModifier>>()
    private val conditionPropertyByModifier = HashMap<PropertyModifier, AttributeProperty<*>>()
    private val propertiesAwaitingRecomputation = ArrayList<AttributeProperty<*>>()
    private val itemsAwaitingAppliedEffects = LinkedHashSet<EveItem<*>>()

    fun newFit(shipType: ShipType, skillSet: SkillSet): Fit = change {
        val character = Character(this, skillSet)
        val fit = Fit(this, shipType, character, WarfareBuffs(this, eveData.warfareBuffsType))
        character.fit = fit
        fit.warfareBuffs.fit = fit
        fitDataByFit[fit] = FitData()
        addItem(character)
        addItem(fit.warfareBuffs)
        addItem(fit.ship)
        fit
    }

    /** Sets the level of each of the character's skills from [skillSet]. */
    fun setSkillSet(character: Character, skillSet: SkillSet) = change {
        character.skillSet = skillSet
        for (skill in character.fit.internalData.skills.values) {
            skill.level.baseValue = skillSet.levelOf(skill.type).toDouble()
            markForRecomputation(skill.level)
        }
    }

    fun fitModule(fit: Fit, type: ModuleType, state: Module.State = Module.State.ONLINE) =
        change { Module(this, fit, type, state).also { fit.modules += it; addItem(it) } }

    fun setModuleState(module: Module, state: Module.State) = change {
        module.state = state
        markModifiersOf(module)
    }

    /** Loads a charge of [type] into [module] in place of the one it holds; null unloads it. */
    fun setCharge(module: Module, type: ChargeType?): Charge? = change {
        module.loadedCharge?.let(::removeItem)
        module.loadedCharge = type?.let { Charge(this, module, it) }
        module.loadedCharge?.also(::addItem)
    }

    fun addDroneGroup(fit: Fit, type: DroneType, size: Int) =
        change { DroneGroup(this, fit, type, size).also { fit.droneGroups += it; addItem(it) } }

    fun setDroneGroupSize(droneGroup: DroneGroup, size: Int) = change {
        droneGroup.size = size
        for (modifier in droneGroup.removalInfo.outgoingModifiers) {
            if (modifier.setDroneGroupSize(size)) markForRecomputation(modifier.modifiedProperty)
        }
    }

    fun setDroneGroupActive(droneGroup: DroneGroup, active: Boolean) = change {
        droneGroup.active = active
        markModifiersOf(droneGroup)
    }

    fun addImplant(fit: Fit, type: ImplantType) = change { Implant(this, fit, type).also { fit.implants += it; addItem(it) } }

    fun addBooster(fit: Fit, type: BoosterType) = change { Booster(this, fit, type).also { fit.boosters += it; addItem(it) } }

    fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) = change {
        booster.sideEffectActiveStateByPenalizedAttribute[sideEffect.penalizedAttribute] = active
        markModifiersOf(BoosterSideEffectActivator(booster, sideEffect.penalizedAttribute).key)
    }

    fun setEnabled(item: FitItemWithEnabledState, enabled: Boolean) = change {
        item.enabledState.isEnabled = enabled
        markModifiersOf(item.enabledState)
    }

    fun fitSubsystem(fit: Fit, type: SubsystemType) = change { Subsystem(this, fit, type).also { fit.subsystems += it; addItem(it) } }

    /** Sets the fit's tactical mode in place of the one it has; null leaves it with none. */
    fun setTacticalMode(fit: Fit, type: TacticalModeType?): TacticalMode? = change {
        fit.tacticalMode?.let(::removeItem)
        fit.tacticalMode = type?.let { TacticalMode(this, fit, it) }
        fit.tacticalMode?.also(::addItem)
    }

    fun addEnvironment(fit: Fit, type: EnvironmentType) =
        change { Environment(this, fit, type).also { fit.environments += it; addItem(it) } }

    /** Cargo is only carried: its effects apply to nothing. */
    fun addCargo(fit: Fit, type: EveItemType, amount: Int) =
        change { CargoItem(this, fit, type, amount).also { fit.cargo += it; it.properties.forEach(::markForRecomputation) } }

    fun setCargoAmount(cargoItem: CargoItem, amount: Int) {
        cargoItem.amount = amount
    }

    /** Removes a module (with its charge), drone group, implant, booster, subsystem, environment or cargo item. */
    fun remove(item: FitItem) = change {
        val fit = item.fit
        when (item) {
            is Module -> {
                item.loadedCharge?.let(::removeItem)
                fit.modules -= item
            }
            is DroneGroup -> fit.droneGroups -= item
            is Implant -> fit.implants -= item
            is Booster -> fit.boosters -= item
            is Subsystem -> fit.subsystems -= item
            is Environment -> fit.environments -= item
            is CargoItem -> fit.cargo -= item
            else -> throw IllegalArgumentException("$item can't be removed from its fit")
        }
        removeItem(item as EveItem<*>)
    }

    /** The source's projected offensive effects, applied to the target. */
    fun addHostileEffect(source: Fit, target: Fit) = change {
        addRemoteEffect(source, target) { it.effect.isProjected && it.effect.isOffensive }.also { target.hostileEffects += it }
    }

    fun removeHostileEffect(effect: RemoteEffect) = change {
        effect.target.hostileEffects -= effect
        removeRemoteEffect(effect)
    }

    /** The source's projected assistive effects, applied to the target. */
    fun addFriendlyEffect(source: Fit, target: Fit) = change {
        addRemoteEffect(source, target) { it.effect.isProjected && it.effect.isAssistive }.also { target.friendlyEffects += it }
    }

    fun removeFriendlyEffect(effect: RemoteEffect) = change {
        effect.target.friendlyEffects -= effect
        removeRemoteEffect(effect)
    }

    /** The source's command bursts, applied to the target's warfare buffs. */
    fun addCommandEffect(source: Fit, target: Fit) = change {
        addRemoteEffect(source, target) { it.modifier.affectedItemKind == AffectedItemKind.WARFARE_BUFFS }.also { target.commandEffects += it }
    }

    fun removeCommandEffect(effect: RemoteEffect) = change {
        effect.target.commandEffects -= effect
        removeRemoteEffect(effect)
    }

    /** The damage effects of the source's items, listed among the applied effects of the target's ship. */
    fun addDamageEffect(source: Fit, target: Fit) = change {
        val appliedEffects = source.internalData.items.flatMap { item ->
            item.effectReferences.map { eveData.effects[it] }.filter { it.isDamage }.map { AppliedEffect(it, item) }
        }
        DamageEffect(source, target, appliedEffects).also {
            target.damageEffects += it
            itemsAwaitingAppliedEffects += target.ship
        }
    }

    fun removeDamageEffect(effect: DamageEffect) = change {
        effect.target.damageEffects -= effect
        itemsAwaitingAppliedEffects += effect.target.ship
    }

    /** Runs [block], then brings every property, applied effect and fitting legality up to date. */
    private inline fun <T> change(block: () -> T): T {
        val result = block()
        recomputeProperties()
        for (item in itemsAwaitingAppliedEffects) item.appliedEffects = appliedEffectsOf(item)
        itemsAwaitingAppliedEffects.clear()
        updateFittingLegality()
        if (DEBUG_LEVEL == DebugLevel.VERBOSE) println("Modifiers by activator key: ${modifiersByActivatorKey.values.sortedCollectionSizes()}")
        return result
    }

    private fun kindOf(item: EveItem<*>) = when (item) {
        is Ship -> AffectedItemKind.SHIP
        is Character -> AffectedItemKind.CHARACTER
        is Module -> AffectedItemKind.MODULES
        is Charge, is DroneGroup -> AffectedItemKind.CHARGES_DRONES
        is Implant, is Booster -> AffectedItemKind.IMPLANTS_BOOSTERS
        is WarfareBuffs -> AffectedItemKind.WARFARE_BUFFS
        else -> null
    }

    private fun addItem(item: EveItem<*>) {
        val fitData = (item as FitItem).fit.internalData
        item.properties.forEach(::markForRecomputation)
        project(item, item.fit, null)
        for (remoteEffect in fitData.outgoingEffects) project(item, remoteEffect.target, remoteEffect)
        fitData.items += item
        val kind = kindOf(item) ?: return
        fitData.targetsByKind.getOrPut(kind, ::ArrayList) += item
        for (aimed in fitData.aimedModifiersByKind[kind].orEmpty()) {
            propertyReached(item, aimed.effectModifier.modifier)?.let { addModifier(aimed.source, aimed.effectModifier, it, aimed.context) }
        }
        addSkillModifiers(item, kind, fitData)
    }

    private fun removeItem(item: EveItem<*>) {
        val fit = (item as FitItem).fit
        val fitData = fit.internalData
        item.removalInfo.outgoingModifiers.toList().forEach(::removeModifier)
        item.properties.forEach { property -> property.incomingModifiers.toList().forEach(::removeModifier) }
        fit.removeAimedModifiers { it.source === item }
        for (remoteEffect in fitData.outgoingEffects) remoteEffect.target.removeAimedModifiers { it.source === item }
        fitData.items -= item
        kindOf(item)?.let { fitData.targetsByKind[it]?.remove(item) }
    }

    /**
     * Applies the modifiers of [source]'s effects to the items of [target] that they reach: its local
     * effects when [context] is null, else those that the remote effect accepts. Modifiers aimed at a
     * kind of item are kept, for the items of that kind that enter later.
     */
    private fun project(source: EveItem<*>, target: Fit, context: RemoteEffect?) {
        val reached: AttributeModifier.() -> Collection<AttributeProperty<*>> = {
            val items = if (affectedItemKind == AffectedItemKind.SELF) listOf(source) else target.internalData.targetsByKind[affectedItemKind].orEmpty()
            items.mapNotNull { propertyReached(it, this) }
        }
        val provider = if (context == null) localModifierApplicationProvider(reached) else { _, modifier -> modifier.reached().map(::ModifierApplicationInfo) }
        val reaches = context?.reaches ?: { !it.effect.isProjected && it.modifier.affectedItemKind != AffectedItemKind.WARFARE_BUFFS }
        for (effectModifier in modifiersOf(source.type).all) {
            val kind = effectModifier.modifier.affectedItemKind
            if (!reaches(effectModifier)) continue
            if (kind != AffectedItemKind.SELF) {
                target.internalData.aimedModifiersByKind.getOrPut(kind, ::ArrayList) += AimedModifier(source, effectModifier, context)
            }
            for (application in provider(effectModifier.effect, effectModifier.modifier)) {
                addModifier(source, effectModifier, application.property, context)
            }
        }
    }

    private fun Fit.removeAimedModifiers(predicate: (AimedModifier) -> Boolean) {
        for (kind in AffectedItemKind.entries) internalData.aimedModifiersByKind[kind]?.removeAll(predicate)
    }

    private fun modifiersOf(type: EveItemType) = data.modifiersOf(type) ?: missingEngineData("modifiers", type)

    /** The property of [item] that [modifier] modifies, if the modifier reaches it. */
    private fun propertyReached(item: EveItem<*>, modifier: AttributeModifier): AttributeProperty<*>? {
        val filtered = modifier.affectedItemKind in filteredKinds
        return if (filtered && !item.type.hasPropertyModifiedBy(modifier)) null else item.properties.getOrNull(modifier.modifiedAttribute!!.id)
    }

    /** The character's skills reach modules, charges and drones through applicableSkillModifiers, other kinds through skillTypesAffecting. */
    private fun addSkillModifiers(item: EveItem<*>, kind: AffectedItemKind, fitData: FitData) {
        val type = item.type
        val modifiersBySkillType = when (kind) {
            AffectedItemKind.MODULES, AffectedItemKind.CHARGES_DRONES ->
                (data.applicableSkillModifiers(kind, type) ?: missingEngineData("applicable skill modifiers", type))
                    .map { it.skillType to it.effectModifiers }
            else -> (data.skillTypesAffecting(kind, type) ?: data.skillTypesByItemKind[kind].orEmpty()).map { skillType ->
                skillType to modifiersOf(skillType).affectingLocally(kind)
                    .filter { type.hasPropertyModifiedBy(it.modifier) }
            }
        }
        for ((skillType, effectModifiers) in modifiersBySkillType) {
            val skill = fitData.skills.getOrPut(skillType) {
                val fit = (item as FitItem).fit
                Skill(this, fit, skillType, fit.character.skillSet.levelOf(skillType)).also { it.properties.forEach(::markForRecomputation) }
            }
            for (effectModifier in effectModifiers) {
                val property = item.properties.getOrNull(effectModifier.modifiedAttribute.id) ?: continue
                addModifier(skill, effectModifier, property, null, skill.level)
            }
        }
    }

    private fun addModifier(
        source: EveItem<*>,
        effectModifier: EffectModifier,
        property: AttributeProperty<*>,
        context: RemoteEffect?,
        attenuatingProperty: AttributeProperty<*>? = null,
    ) {
        val modifier = effectModifier.modifier
        val modifyingProperty = source.properties.getOrNull(modifier.modifyingAttribute!!.id) ?: return
        val effectActivator = effectModifier.effect.activator(eveData, source)
        val enabledState = (source as? FitItemWithEnabledState)?.enabledState
        val sideEffectActivator = (source as? Booster)?.type?.sideEffects
            ?.find { it.penalizingAttribute.id == modifier.modifyingAttribute.id }
            ?.let { BoosterSideEffectActivator(source, it.penalizedAttribute) }
        // EVE penalizes multiplying modifiers of a non-stackable attribute, except those of these items.
        val isPenalized = !effectModifier.modifiedAttribute.isStackable && modifier.operation in penalizedOperations &&
            source !is Ship && source !is Charge && source !is Skill && source !is Implant && source !is Subsystem
        val propertyModifier = PropertyModifier(
            modifier.operation, modifyingProperty, property, attenuatingProperty,
            effectActivator.and(enabledState).and(sideEffectActivator),
            if (isPenalized) 1 else 0, context,
            effectActivator.keyOrNull(), enabledState?.key, sideEffectActivator?.key,
        )
        propertyModifier.appliedEffect = AppliedEffect(effectModifier.effect, source)
        propertyModifier.incomingIndex = property.incomingModifiers.size
        property.incomingModifiers += propertyModifier
        propertyModifier.outgoingIndex = source.removalInfo.outgoingModifiers.size
        source.removalInfo.outgoingModifiers += propertyModifier
        (effectActivator as? ConditionEffectActivator)?.property?.let { conditionPropertyByModifier[propertyModifier] = it }
        for (dependency in propertyModifier.dependencies()) dependency.propertiesAffectedByThisOrCreate() += property
        propertyModifier.forEachActivatorKey { modifiersByActivatorKey.add(it, propertyModifier) }
        context?.modifiers?.add(propertyModifier)
        markForRecomputation(property)
    }

    private fun removeModifier(modifier: PropertyModifier) {
        if (modifier.incomingIndex < 0) return
        val property = modifier.modifiedProperty
        property.incomingModifiers.removeSwapping(modifier.incomingIndex) { incomingIndex = it }
        modifier.modifyingProperty.item.removalInfo.outgoingModifiers.removeSwapping(modifier.outgoingIndex) { outgoingIndex = it }
        modifier.incomingIndex = -1
        for (dependency in modifier.dependencies()) dependency.propertiesAffectedByThisOrCreate() -= property
        conditionPropertyByModifier -= modifier
        modifier.forEachActivatorKey { modifiersByActivatorKey.removeAndClearIfEmpty(it, modifier) }
        modifier.contextEffect?.modifiers?.remove(modifier)
        markForRecomputation(property)
    }

    /** Removes the element at [index] by moving the last element there. */
    private inline fun ArrayList<PropertyModifier>.removeSwapping(index: Int, setIndex: PropertyModifier.(Int) -> Unit) {
        val last = removeAt(lastIndex)
        if (index < size) {
            set(index, last)
            last.setIndex(index)
        }
    }

    /** The properties whose values the modifier's value depends on. */
    private fun PropertyModifier.dependencies() = listOfNotNull(modifyingProperty, attenuatingProperty, conditionPropertyByModifier[this])

    private fun addRemoteEffect(source: Fit, target: Fit, reaches: (EffectModifier) -> Boolean): RemoteEffect {
        val remoteEffect = RemoteEffect(source, target, reaches)
        source.internalData.outgoingEffects += remoteEffect
        for (item in source.internalData.items) project(item, target, remoteEffect)
        return remoteEffect
    }

    private fun removeRemoteEffect(remoteEffect: RemoteEffect) {
        remoteEffect.source.internalData.outgoingEffects -= remoteEffect
        remoteEffect.target.removeAimedModifiers { it.context === remoteEffect }
        remoteEffect.modifiers.toList().forEach(::removeModifier)
    }

    private fun markModifiersOf(activatorKey: Any) {
        modifiersByActivatorKey[activatorKey]?.forEach { markForRecomputation(it.modifiedProperty) }
    }

    /** Marks [property] and every property that depends on it as awaiting recomputation. */
    private fun markForRecomputation(property: AttributeProperty<*>) {
        if (property.isAwaitingRecomputation) return
        property.isAwaitingRecomputation = true
        propertiesAwaitingRecomputation += property
        property.propertiesAffectedByThis?.forEach(::markForRecomputation)
    }

    /** Recomputes each marked property once all that it depends on is recomputed. */
    private fun recomputeProperties() {
        while (propertiesAwaitingRecomputation.isNotEmpty()) {
            val count = propertiesAwaitingRecomputation.size
            propertiesAwaitingRecomputation.removeAll { property ->
                val isReady = property.incomingModifiers.all { it.areAllDependenciesClean() } &&
                    property.maxValueProperty?.isAwaitingRecomputation != true &&
                    property.minValueProperty?.isAwaitingRecomputation != true
                if (isReady) {
                    property.recompute()
                    itemsAwaitingAppliedEffects += property.item
                }
                isReady
            }
            check(propertiesAwaitingRecomputation.size < count) { "Properties depend on each other in a cycle: $propertiesAwaitingRecomputation" }
        }
    }

    private fun appliedEffectsOf(item: EveItem<*>): List<AppliedEffect> {
        val appliedEffects = LinkedHashSet<AppliedEffect>()
        item.properties.forEach { property ->
            for (modifier in property.incomingModifiers) if (modifier.isActive()) appliedEffects += modifier.appliedEffect!!
        }
        if (item is Ship) item.fit.damageEffects.forEach { appliedEffects += it.appliedEffects }
        return appliedEffects.toList()
    }

    /** A module beyond the ship's slots of its kind, in fitting order, is fitted illegally. */
    private fun updateFittingLegality() {
        for (fit in fitDataByFit.keys) {
            for ((slotType, modules) in fit.modules.groupBy { it.type.slotType }) {
                val slotCount = fit.ship.propertyOrNull(slotCountAttribute(slotType))?.doubleValue?.toInt() ?: 0
                modules.forEachIndexed { index, module ->
                    module.illegalFittingReason = if (index < slotCount) null else "The ship has only $slotCount ${slotType.name.lowercase()} slots"
                }
            }
        }
    }

    private fun slotCountAttribute(slotType: ModuleType.SlotType) = when (slotType) {
        ModuleType.SlotType.HIGH -> eveData.attributes.hiSlots
        ModuleType.SlotType.MEDIUM -> eveData.attributes.medSlots
        ModuleType.SlotType.LOW -> eveData.attributes.lowSlots
        ModuleType.SlotType.RIG -> eveData.attributes.rigSlots
    }

    private companion object {
        val filteredKinds = setOf(AffectedItemKind.MODULES, AffectedItemKind.CHARGES_DRONES, AffectedItemKind.IMPLANTS_BOOSTERS)
        val penalizedOperations = setOf(Operation.PRE_MULTIPLY, Operation.POST_MULTIPLY, Operation.ADD_PERCENT)
    }
}
