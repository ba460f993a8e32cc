/*
 * The ship of a fit, made with the fit itself.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.ShipType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class Ship internal constructor(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: ShipType,
) : EveItem<ShipType>(fittingEngine, type), FitItem {
    val radius get() = property(attributes.radius)
}
