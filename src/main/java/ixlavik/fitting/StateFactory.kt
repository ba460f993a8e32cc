/*
 * Makes the observable state that items and fits keep their values in, on compose runtime's
 * snapshot state.
 */
package ixlavik.fitting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class StateFactory {
    fun <T> mutableStateOf(value: T): MutableState<T> = androidx.compose.runtime.mutableStateOf(value)

    fun mutableIntStateOf(value: Int): MutableIntState = androidx.compose.runtime.mutableIntStateOf(value)

    fun <K, V> mutableStateMapOf(pairs: List<Pair<K, V>>): SnapshotStateMap<K, V> =
        androidx.compose.runtime.mutableStateMapOf(*pairs.toTypedArray())
}
