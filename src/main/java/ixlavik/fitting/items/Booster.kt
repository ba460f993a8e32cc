/*
 * Models an injected booster in a fit that can be switched on and off, and tracks which of its
 * side effects are turned on. The on/off flags live in a state map created through stateFactory
 * and keyed by the attribute each side effect penalizes. Magnitudes, duration and injection data
 * are read from the item's computed attribute properties.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.BoosterType
import ixlavik.fitting.EnabledState
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine

@Stable
class Booster internal constructor(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: BoosterType
) : EveItem<BoosterType>(fittingEngine, type), FitItemWithEnabledState {

    /**
     * The enabled flag is built from the same stateFactory as the side-effect map, so observers
     * see both kinds of change.
     */
    override val enabledState: EnabledState = EnabledState(stateFactory)

    /** Whether each side effect is active, keyed by the attribute it penalizes; all start inactive. */
    internal val sideEffectActiveStateByPenalizedAttribute =
        stateFactory.mutableStateMapOf(type.sideEffects.map {
            // Side effects that share a penalized attribute collapse into one map entry, so they
            // are always toggled together.
            it.penalizedAttribute to false
        })

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect): Boolean {
        // Throws if the side effect does not belong to this booster's type, because then no key
        // exists for it.
        return sideEffectActiveStateByPenalizedAttribute[sideEffect.penalizedAttribute]!!
    }

    fun sideEffectMagnitude(sideEffect: BoosterType.SideEffect): Double {
        // The magnitude comes from the penalizing attribute, not the penalized one that keys the
        // active-state map.
        return properties[sideEffect.penalizingAttribute].doubleValue
    }

    /**
     * Uses property rather than propertyOrNull, so every booster type is expected to have a
     * duration attribute.
     */
    val duration get() = property(attributes.boosterDuration)

    /** The time of the last injection of this booster, if the attribute is present. */
    val lastInjectionDateTime get() = propertyOrNull(attributes.boosterLastInjectionDatetime)

    /** The chance of a side effect, taken from the first side effect chance attribute. */
    val sideEffectChance get() = propertyOrNull(attributes.boosterSideEffectChance.first())
}
