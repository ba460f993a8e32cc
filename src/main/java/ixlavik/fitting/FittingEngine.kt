/*
 * Holds shared helpers for the fitting engine: errors for missing data, choosing and combining the
 * EffectActivator that decides when an effect applies to an item, building local modifier
 * applications, and small map and list utilities. Effect.activator first picks an activator from
 * the effect category and item kind, then wraps it when the effect has a condition.
 */
package ixlavik.fitting

import eve.data.AttributeModifier
import eve.data.Effect
import eve.data.EveData
import eve.data.EveItemType
import ixlavik.fitting.items.Charge
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module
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
internal fun List<PropertyModifier>.partitionByActive() = if (all { it.isActive }) Pair(this, emptyList()) else partition { it.isActive }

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
