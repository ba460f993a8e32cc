/*
 * A group of drones of one type. Its effects on other items apply once for each drone, and only
 * while the group is active.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.types.DroneType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class DroneGroup internal constructor(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: DroneType,
    size: Int,
) : EveItem<DroneType>(fittingEngine, type), FitItem {
    var size by stateFactory.mutableIntStateOf(size)
        internal set

    var active by stateFactory.mutableStateOf(true)
        internal set
}
