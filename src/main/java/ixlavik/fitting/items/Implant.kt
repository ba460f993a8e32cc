/*
 * Represents an implant fitted to a Fit as an EveItem over its ImplantType, with an enabled state
 * created from stateFactory so it can be toggled; it adds no attribute accessors of its own.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.ImplantType
import ixlavik.fitting.EnabledState
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine

@Stable
class Implant(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: ImplantType
) : EveItem<ImplantType>(fittingEngine, type), FitItemWithEnabledState {
    override val enabledState: EnabledState = EnabledState(stateFactory)
}
