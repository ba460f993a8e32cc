/*
 * Small collections for the fitting engine: a multiset that counts how often each element was
 * added, a map over the constants of one enum, and memoization of a one-argument function.
 */
package ixlavik.fitting.utils

import kotlin.enums.EnumEntries

/**
 * A collection that holds each element as many times as it was added; remove takes one of them.
 */
class MutableMultiSet<E> : AbstractMutableCollection<E>() {
    private val countByElement = HashMap<E, Int>()

    override var size = 0
        private set

    override fun add(element: E): Boolean {
        countByElement[element] = (countByElement[element] ?: 0) + 1
        size++
        return true
    }

    override fun remove(element: E): Boolean {
        val count = countByElement[element] ?: return false
        if (count == 1) countByElement.remove(element) else countByElement[element] = count - 1
        size--
        return true
    }

    override fun contains(element: E) = element in countByElement

    /**
     * Iterates over a copy, so the set may change while it is iterated.
     */
    override fun iterator(): MutableIterator<E> = object : MutableIterator<E> {
        private val elements = countByElement.flatMap { (element, count) -> List(count) { element } }.iterator()
        private var last: E? = null

        override fun hasNext() = elements.hasNext()

        override fun next() = elements.next().also { last = it }

        @Suppress("UNCHECKED_CAST")
        override fun remove() {
            this@MutableMultiSet.remove(last as E)
        }
    }
}

fun <E> mutableMultiSetOf() = MutableMultiSet<E>()

/**
 * A map whose keys are the given [entries] of one enum.
 */
class EnumMap<K : Enum<K>, V>(entries: EnumEntries<K>) {
    private val values = arrayOfNulls<Any>(entries.size)

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: K): V? = values[key.ordinal] as V?

    operator fun set(key: K, value: V) {
        values[key.ordinal] = value
    }

    inline fun getOrPut(key: K, defaultValue: () -> V): V = get(key) ?: defaultValue().also { set(key, it) }
}

/**
 * Computes [function] once for each argument.
 */
fun <A, R> memoize(function: (A) -> R): (A) -> R {
    val results = HashMap<A, R>()
    return { argument -> results.getOrPut(argument) { function(argument) } }
}
