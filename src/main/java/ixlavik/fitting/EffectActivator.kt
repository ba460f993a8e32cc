/*
 * Decides when an effect applies. The engine indexes each PropertyModifier by the keys of its
 * activators, so that a change of what an activator reads re-marks just the properties that its
 * modifiers modify.
 */
package ixlavik.fitting

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Effect
import ixlavik.fitting.items.Booster
import ixlavik.fitting.items.DroneGroup
import ixlavik.fitting.items.Module

interface EffectActivator {
    val isAlwaysActive: Boolean get() = false

    /** What the engine re-marks the modifiers by when the activator's input changes. */
    val key: Any

    fun isActive(): Boolean

    fun dependsOnPropertyAwaitingRecomputation() = false
}

object AlwaysActiveActivator : EffectActivator {
    override val isAlwaysActive get() = true
    override val key get() = this
    override fun isActive() = true
}

/** Active while the module is at least in [state]. */
class ModuleStateEffectActivator(private val module: Module, private val state: Module.State) : EffectActivator {
    constructor(module: Module, category: Effect.Category) : this(
        module,
        when (category) {
            Effect.Category.ALWAYS -> Module.State.OFFLINE
            Effect.Category.ONLINE -> Module.State.ONLINE
            Effect.Category.ACTIVE -> Module.State.ACTIVE
            Effect.Category.OVERLOAD -> Module.State.OVERLOADED
        },
    )

    override val key get() = module
    override fun isActive() = module.state >= state
}

class DroneGroupEffectActivator(private val droneGroup: DroneGroup) : EffectActivator {
    override val key get() = droneGroup
    override fun isActive() = droneGroup.active
}

/** Active while [item]'s property of [attribute] has [value] and [activator] is active. */
class ConditionEffectActivator(
    item: EveItem<*>,
    attribute: Attribute<*>,
    private val value: Double,
    private val activator: EffectActivator,
) : EffectActivator {
    /** Null when the item lacks the attribute; the effect then never applies. */
    internal val property = item.properties.getOrNull(attribute.id)

    override val key get() = activator.key
    override fun isActive() = property?.computedValue == value && activator.isActive()
    override fun dependsOnPropertyAwaitingRecomputation() =
        property?.isAwaitingRecomputation == true || activator.dependsOnPropertyAwaitingRecomputation()
}

class CombinedEffectActivator(private val first: EffectActivator, private val second: EffectActivator) : EffectActivator {
    override val isAlwaysActive get() = first.isAlwaysActive && second.isAlwaysActive
    override val key get() = first.key to second.key
    override fun isActive() = first.isActive() && second.isActive()
    override fun dependsOnPropertyAwaitingRecomputation() =
        first.dependsOnPropertyAwaitingRecomputation() || second.dependsOnPropertyAwaitingRecomputation()
}

/** Whether an item is switched on; it is on at first, and activates its item's effects. */
@Stable
class EnabledState(stateFactory: StateFactory) : EffectActivator {
    var isEnabled by stateFactory.mutableStateOf(true)
        internal set

    override val key get() = this
    override fun isActive() = isEnabled
}

/** Active while the booster's side effect on [penalizedAttribute] is on. */
internal class BoosterSideEffectActivator(private val booster: Booster, private val penalizedAttribute: Attribute<*>) : EffectActivator {
    override val key get() = booster to penalizedAttribute
    override fun isActive() = booster.sideEffectActiveStateByPenalizedAttribute[penalizedAttribute] == true
}
