/*
 * The game's formulas that the engine and the items use: the stacking penalty and the range of a
 * missile.
 */
package ixlavik.fitting

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow

enum class DebugLevel { QUIET, VERBOSE }

/** The factor of the modifier in stacking slot [stackingIndex]: 1, 0.869, 0.571, 0.283, ... */
fun stackingPenaltyFactor(stackingIndex: Int) = exp(-(stackingIndex / 2.67).pow(2))

/** A missile flies [shorterRange], or [longerRange] with the chance [longerRangeChance]. */
data class MissileRange(val shorterRange: Double, val longerRange: Double, val longerRangeChance: Double)

/**
 * The missile accelerates with the time constant mass × inertiaModifier / 10^6 s. The server ticks
 * once a second, so the flight time is rounded down and up to whole seconds, the fraction being the
 * chance of the longer range. Missiles start at the shooting ship's edge.
 */
fun missileRange(velocity: Double, flightTime: Double, mass: Double, inertiaModifier: Double, shipRadius: Double): MissileRange {
    val accelerationTime = mass * inertiaModifier / 1_000_000
    fun distance(time: Double) = velocity * (time - accelerationTime * (1 - exp(-time / accelerationTime)))
    val shorterTime = floor(flightTime)
    return MissileRange(distance(shorterTime) + shipRadius, distance(ceil(flightTime)) + shipRadius, flightTime - shorterTime)
}
