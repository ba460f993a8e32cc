/*
 * One property of an item: the value of one attribute, which the engine computes from the base
 * value, the active modifiers that reach it and its max and min bounding properties. The computed
 * value lives in state from the engine's factory, so observers see each change.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.Attribute
import ixlavik.fitting.utils.MutableMultiSet
import ixlavik.fitting.utils.mutableMultiSetOf
import kotlin.math.abs

@Stable
class AttributeProperty<T>(val item: EveItem<*>, val attribute: Attribute<T>, baseValue: Double) {
    val name get() = attribute.name

    /** The value before any modifier; the engine changes it only for a skill's level. */
    internal var baseValue = baseValue

    private val computedValueState = item.stateFactory.mutableStateOf(baseValue)
    var computedValue by computedValueState
        internal set

    val doubleValue get() = computedValue

    val value: T get() = attribute.toValue(computedValue)

    var isAwaitingRecomputation = false
        internal set

    var maxValueProperty: AttributeProperty<*>? = null
        internal set
    var minValueProperty: AttributeProperty<*>? = null
        internal set

    /** Every modifier of this property, active or not; each knows its index here. */
    internal val incomingModifiers = ArrayList<PropertyModifier>()

    /** The properties whose value depends on this one's, once for each dependency. */
    internal var propertiesAffectedByThis: MutableMultiSet<AttributeProperty<*>>? = null
        private set

    internal fun propertiesAffectedByThisOrCreate() =
        propertiesAffectedByThis ?: mutableMultiSetOf<AttributeProperty<*>>().also { propertiesAffectedByThis = it }

    /**
     * Applies the active modifiers in operation order. Stacking-penalized ones are applied
     * strongest first, each taking the stacking slots that its application counts.
     */
    internal fun recompute() {
        var value = baseValue
        for (modifiers in incomingModifiers.partitionByActive().first.groupBy { it.operation }.toSortedMap().values) {
            val (penalized, plain) = modifiers.partition { it.stackingPenaltyGroup != 0 }
            for (modifier in plain) value = modifier.apply(value, 0).newValue
            for (group in penalized.groupBy { it.stackingPenaltyGroup }.values) {
                var stackingIndex = 0
                // The strongest is the one that moves a value of 1 the furthest.
                for (modifier in group.sortedByDescending { abs(it.apply(1.0, 0).newValue - 1) }) {
                    val application = modifier.apply(value, stackingIndex)
                    value = application.newValue
                    stackingIndex += application.stackingIndexIncrease
                }
            }
        }
        maxValueProperty?.let { value = value.coerceAtMost(it.computedValue) }
        minValueProperty?.let { value = value.coerceAtLeast(it.computedValue) }
        computedValue = value
        isAwaitingRecomputation = false
    }

    override fun toString() = "$name of $item: $computedValue"
}
