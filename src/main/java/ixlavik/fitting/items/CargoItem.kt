/*
 * Represents a stack of one item type held in a fit's cargo. The unit count is kept in observable
 * int state, and the total volume is derived from it on every read.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.EveItemType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class CargoItem(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: EveItemType,
    amount: Int
) : EveItem<EveItemType>(fittingEngine, type), FitItem {

    /**
     * Backs amount, so every change to the count goes through stateFactory state.
     */
    private val amountState: MutableIntState = stateFactory.mutableIntStateOf(amount)

    /** The number of units of this item in the given cargo. */
    var amount: Int by amountState
        /**
         * Only code inside the module can change the count.
         */
        internal set

    /**
     * Recomputed on each read, for example 10 units of a type with volume 0.5 give 5.0.
     */
    val volume
        get() = this.amount *
                this.type.volume

    /**
     * Prefixes the count, as in "3 x " followed by the item's own text.
     */
    override fun toString(): String = "$amount x ${super.toString()}"
}
