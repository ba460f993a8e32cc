/*
 * A module fitted to a ship. Its state decides which of its effects apply, and it may hold a
 * loaded charge.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.types.ModuleType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class Module internal constructor(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: ModuleType,
    state: State,
) : EveItem<ModuleType>(fittingEngine, type), FitItem {
    /** In increasing order: an effect that needs a state applies in every later one too. */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    var state by stateFactory.mutableStateOf(state)
        internal set

    var loadedCharge by stateFactory.mutableStateOf<Charge?>(null)
        internal set
}
