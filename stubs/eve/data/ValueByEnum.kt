/*
 * Part of the stand-in for the game's static-data library eve.data: a value for each constant of
 * an enum.
 */
package eve.data.utils

class ValueByEnum<E : Enum<E>, V>(private val valuesByOrdinal: Array<V>) {
    operator fun get(key: E): V = valuesByOrdinal[key.ordinal]

    val values: List<V> get() = valuesByOrdinal.asList()
}

inline fun <reified E : Enum<E>, reified V> valueByEnum(valueOf: (E) -> V): ValueByEnum<E, V> =
    ValueByEnum(enumValues<E>().map(valueOf).toTypedArray())
