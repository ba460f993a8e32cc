/*
 * Models a charge loaded into a module. The charge takes its fit from that module, and it looks up
 * per-damage-type and per-sensor-type attributes once, caching them by enum value. A damage
 * pattern and a missile range are derived from these attributes on every read. Most properties are
 * nullable because different kinds of charge carry different attributes.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.DamagePattern
import eve.data.DamageType
import eve.data.SensorType
import eve.data.types.ChargeType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.MissileRange
import ixlavik.fitting.missileRange

@Stable
class Charge internal constructor(
    fittingEngine: FittingEngine,

    /** The module that this charge is loaded into. */
    val module: Module,

    type: ChargeType
) : EveItem<ChargeType>(fittingEngine, type), FitItem {

    /**
     * Always follows the module's current fit; the charge keeps no fit of its own.
     */
    override val fit: Fit get() = module.fit

    /**
     * Built lazily on first access and then kept. It stores the property objects, whose values are
     * still read live, in DamageType declaration order, with null for each damage type the charge
     * lacks.
     */
    val damagePropertyByType: ValueByEnum<DamageType, AttributeProperty<Double>?> by lazy {
        ValueByEnum(
            enumValues<DamageType>().map {
                propertyOrNull(attributes.damage[it])
            }.toTypedArray()
        )
    }

    /**
     * Built the same way as damagePropertyByType, with one entry per SensorType and null where the
     * charge has no ECM strength for that sensor.
     */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?> by lazy {
        ValueByEnum(
            enumValues<SensorType>().map {
                propertyOrNull(attributes.ecmStrength[it])
            }.toTypedArray()
        )
    }

    /**
     * The damage pattern of this charge, or `null` if it has none of the damage attributes.
     * Missing damage attributes count as 0.
     */
    val damagePattern: DamagePattern? get() {
        // A charge with no damage attribute at all gets no pattern, which is different from a
        // pattern of all zeros.
        if (damagePropertyByType.values.all { it == null }) {
            return null
        }

        // Values are filled in DamageType.entries order and passed as varargs. A charge with only
        // two damage attributes gets 0.0 for every other type.
        return DamagePattern( *DoubleArray(
            DamageType.entries.count(),
            init = {
                damagePropertyByType[DamageType.entries[it]]?.doubleValue ?: 0.0
            }
        ) )
    }

    val mass get() = propertyOrNull(attributes.mass)

    val inertiaModifier get() = propertyOrNull(attributes.inertiaModifier)

    val missileVelocity get() = propertyOrNull(attributes.maxVelocity)

    val missileFlightTime get() = propertyOrNull(attributes.missileFlightTime)

    /** `null` if any of the values needed to compute the range is missing. */
    val missileRange: MissileRange? get() = run {
        // Because run is inline, each return null exits the getter itself, so the first missing
        // value ends the computation.
        val missileVelocity = missileVelocity?.doubleValue ?: return null
        val missileFlightTime = missileFlightTime?.doubleValue ?: return null
        val missileMass = mass?.doubleValue ?: return null
        val inertiaModifier = inertiaModifier?.doubleValue ?: return null

        missileRange(
            missileVelocity,
            missileFlightTime,
            missileMass,
            inertiaModifier,
            module.fit.ship.radius.doubleValue,
        )
    }

    val missileExplosionRadius get() = propertyOrNull(attributes.aoeCloudSize)

    val missileExplosionVelocity get() = propertyOrNull(attributes.aoeVelocity)

    val missileDamageReductionFactor get() = propertyOrNull(attributes.aoeDamageReductionFactor)

    val explosionRange get() = propertyOrNull(attributes.explosionRange)

    val warpDisruptionRange get() = propertyOrNull(attributes.warpScrambleRange)

    /**
     * Webification range reuses the general area-of-effect range attribute.
     */
    val stasisWebificationRange get() = aoeRange
    val stasisWebificationStrength get() = propertyOrNull(attributes.speedFactor)

    // Region: Probe properties
    val baseMaxScanDeviation get() = propertyOrNull(attributes.baseMaxScanDeviation)
    val baseScanRange get() = propertyOrNull(attributes.baseScanRange)
    val baseScanSensorStrength get() = propertyOrNull(attributes.baseScanSensorStrength)

    val energyNeutralized get() = propertyOrNull(attributes.energyNeutralizerAmount)

    /**
     * The damage-over-time values per tick are given both as a maximum amount and as a maximum
     * percentage of hit points.
     */
    val dotMaxDamagePerTick get() = propertyOrNull(attributes.dotMaxDamagePerTick)
    val dotMaxHpPctDamagePerTick get() = propertyOrNull(attributes.dotMaxHpPctDamagePerTick)
    val dotDuration get() = propertyOrNull(attributes.dotDuration)

    val aoeRange get() = propertyOrNull(attributes.aoeRange)

    val capacitorBonus get() = propertyOrNull(attributes.capacitorBonus)
}
