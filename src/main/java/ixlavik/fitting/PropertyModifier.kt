/*
 * Models one modification of a property by another. apply turns an original value into a new one
 * according to the operation. The modifying value is scaled by an optional attenuating property
 * and by the number of drones applying it. When the stacking penalty group is nonzero, each
 * application is also reduced by its stacking slot's penalty factor. Activity and dependency
 * checks go to the activator, and the three optional keys are exposed through forEachActivatorKey.
 * Each call returns an Application giving the effective modifying value, the result, whether it
 * overwrote, and how many stacking slots it used.
 */
package ixlavik.fitting

import eve.data.AttributeModifier.Operation
import ixlavik.fitting.items.DroneGroup
import kotlin.math.abs
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

class PropertyModifier(
    val operation: Operation,
    val modifyingProperty: AttributeProperty<out Any?>,
    val modifiedProperty: AttributeProperty<out Any?>,
    val attenuatingProperty: AttributeProperty<out Any?>?,
    private val activator: EffectActivator,
    val stackingPenaltyGroup: Int,
    val contextEffect: RemoteEffect?,
    val effectActivatorKey: Any? = null,
    val enabledActivatorKey: Any? = null,
    val extraActivatorKey: Any? = null,
) {

    /**
     * These start at -1 and appliedEffect at null. Nothing in this class reads or writes them
     * later.
     */
    var outgoingIndex: Int = -1
    var incomingIndex: Int = -1
    var appliedEffect: AppliedEffect? = null

    // -1 marks a drone group modifying its own properties; such a count is never changed by the group size
    private var applicationCount: Int = when (val affectingItem = modifyingProperty.item) {
        is DroneGroup ->
            if (affectingItem == modifiedProperty.item) {
                -1
            } else {
                // A drone group affecting another item counts once per drone, so a group of 5
                // applies the modifier 5 times.
                affectingItem.size
            }

        else -> 1
    }

    inline fun forEachActivatorKey(action: (key: Any) -> Unit) {
        effectActivatorKey?.let(action)
        enabledActivatorKey?.let(action)
        extraActivatorKey?.let(action)
    }

    /**
     * Returns false and keeps the count when the group modifies itself. Otherwise it stores the
     * new size and returns true.
     */
    fun setDroneGroupSize(size: Int): Boolean {
        if (applicationCount == -1) {
            return false
        }
        applicationCount = size
        return true
    }

    fun isActive() = activator.isActive()

    fun apply(originalValue: Double, stackingIndex: Int): Application {
        // abs turns the self-modifying -1 marker into a single application.
        val applications = abs(applicationCount)
        val modifyingValue = modifyingValue(stackingIndex, applications)

        val newValue =
            when (operation) {
                Operation.PRE_MULTIPLY,
                Operation.POST_MULTIPLY -> originalValue * modifyingValue
                Operation.ADD -> originalValue + modifyingValue
                Operation.SUBTRACT -> originalValue - modifyingValue
                // Adding 10 percent to 200 gives 220.
                Operation.ADD_PERCENT -> originalValue * (1 + modifyingValue / 100)
                // Multiplying 200 by 50 percent gives 100.
                Operation.MULTIPLY_PERCENT -> originalValue * modifyingValue / 100
                Operation.POST_DIVIDE -> originalValue / modifyingValue
                Operation.SET -> modifyingValue
                // Keeps whichever value has the larger magnitude, and the original wins ties.
                // Original -3 with modifying 2 stays -3.
                Operation.SET_MAX_ABS ->
                    when {
                        abs(modifyingValue) > abs(originalValue) -> modifyingValue
                        else -> originalValue
                    }
                Operation.COERCE_AT_LEAST -> originalValue.coerceAtLeast(modifyingValue)
                Operation.COERCE_AT_MOST -> originalValue.coerceAtMost(modifyingValue)
                Operation.NONE,
                Operation.UNHANDLED -> originalValue
            }

        // NEGATIVE_INFINITY marks an application whose modifying value did not shape the result.
        // Every Application then gets stackingIndexIncrease set to the number of applications, so
        // a later modifier's slots follow all of these drones.
        return when (operation) {
            Operation.SET -> Application(modifyingValue, newValue, overwrites = true)
            Operation.SET_MAX_ABS ->
                when {
                    abs(modifyingValue) > abs(originalValue) ->
                        Application(modifyingValue, newValue, overwrites = true)
                    else -> Application(Double.NEGATIVE_INFINITY, newValue)
                }
            Operation.UNHANDLED -> Application(Double.NEGATIVE_INFINITY, newValue)
            else -> Application(modifyingValue, newValue)
        }
            .apply { stackingIndexIncrease = applications }
    }

    private fun modifyingValue(stackingIndex: Int, applications: Int): Double {
        // With no attenuating property the factor is 1.0. A value of 20 attenuated by 0.5 gives
        // 10.
        val attenuatingFactor = attenuatingProperty?.computedValue ?: 1.0
        val singleModifyingValue = modifyingProperty.computedValue * attenuatingFactor

        // A single application with no stacking group uses the raw value.
        if (stackingPenaltyGroup == 0 && applications == 1) {
            return singleModifyingValue
        }

        return when (operation) {
            // Additive operations scale linearly whatever the stacking group, so 3 applications of
            // 10 give 30.
            Operation.ADD,
            Operation.SUBTRACT -> singleModifyingValue * applications
            // Dividing by 2 three times equals dividing by 8.
            Operation.POST_DIVIDE -> singleModifyingValue.pow(applications)
            Operation.NONE,
            Operation.SET,
            Operation.SET_MAX_ABS,
            Operation.COERCE_AT_LEAST,
            Operation.COERCE_AT_MOST,
            Operation.UNHANDLED -> singleModifyingValue
            else -> {
                // Without a stacking group, multipliers compound (1.1 three times gives 1.331, and
                // 50 percent three times gives 12.5 percent) and added percents sum (10 three times
                // gives 30).
                if (stackingPenaltyGroup == 0) {
                    if (
                        operation == Operation.PRE_MULTIPLY || operation == Operation.POST_MULTIPLY
                    ) {
                        return singleModifyingValue.pow(applications)
                    } else if (operation == Operation.ADD_PERCENT) {
                        return singleModifyingValue * applications
                    } else if (operation == Operation.MULTIPLY_PERCENT) {
                        return 100 * (singleModifyingValue / 100).pow(applications)
                    }
                }

                // Starts from the identity value: 1 for a multiplier, 0 percent for ADD_PERCENT and
                // 100 percent for MULTIPLY_PERCENT.
                var result =
                    when (operation) {
                        Operation.PRE_MULTIPLY,
                        Operation.POST_MULTIPLY -> 1.0
                        Operation.ADD_PERCENT -> 0.0
                        Operation.MULTIPLY_PERCENT -> 100.0
                        else -> error("Unexpected operation: $operation")
                    }

                // Each application takes the next slot from stackingIndex onward, so penalties
                // continue from modifiers already applied in the group.
                for (i in 0 until applications) {
                    val stackingIndex = stackingIndex + i
                    val stackingPenaltyFactor = stackingPenaltyFactor(stackingIndex)

                    result =
                        when (operation) {
                            // Only the multiplier's distance from 1 is penalized. A multiplier of
                            // 1.2 with a factor of 0.5 counts as 1.1.
                            Operation.PRE_MULTIPLY,
                            Operation.POST_MULTIPLY ->
                                result * (1 + (singleModifyingValue - 1) * stackingPenaltyFactor)
                            Operation.MULTIPLY_PERCENT ->
                                result * (1 + (singleModifyingValue / 100 - 1) * stackingPenaltyFactor)
                            // Percents compound. With factors of 1, two 10 percent steps give 10,
                            // then 10 + 10 × 1.1 = 21.
                            Operation.ADD_PERCENT ->
                                result +
                                    singleModifyingValue * stackingPenaltyFactor * (1 + result / 100)
                            else -> throw NoWhenBranchMatchedException()
                        }
                }

                return result
            }
        }
    }

    /**
     * A missing attenuating property counts as clean. Any input awaiting recomputation makes the
     * result false.
     */
    fun areAllDependenciesClean(): Boolean {
        return !modifyingProperty.isAwaitingRecomputation &&
            !activator.dependsOnPropertyAwaitingRecomputation() &&
            attenuatingProperty?.isAwaitingRecomputation != true
    }

    override fun toString(): String {
        return "PropertyModifier(by=${modifyingProperty.name}, op=$operation, count=$applicationCount)"
    }

    /**
     * overwrites is true only when SET or a winning SET_MAX_ABS replaced the value.
     */
    data class Application(
        val modifyingValue: Double,
        val newValue: Double,
        val overwrites: Boolean = false,
        var stackingIndexIncrease: Int = 1,
    )
}
