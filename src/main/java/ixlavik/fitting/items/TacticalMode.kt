/*
 * Exposes a tactical mode's bonus attributes as properties of an item attached to one fit, for the
 * fitting engine to read when it applies the mode's effects. Each bonus is looked up with
 * propertyOrNull, so a mode that lacks an attribute gives null instead of a value. Bonuses that
 * vary by damage type or sensor type are grouped into enum-keyed tables, which are built once on
 * first access. The single bonuses are looked up again on every read, except velocity, which is
 * fixed when the item is constructed.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.DamageType
import eve.data.SensorType
import eve.data.types.TacticalModeType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class TacticalMode(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: TacticalModeType
) : EveItem<TacticalModeType>(fittingEngine, type), FitItem {
    /**
     * Built on first access and then cached. The array follows DamageType.entries order, so each
     * slot lines up with the enum constant that ValueByEnum is keyed by. A damage type that the
     * mode doesn't modify holds null in its slot.
     */
    val resonanceBonusDiv: ValueByEnum<DamageType, AttributeProperty<Double>?> by lazy {
        ValueByEnum(DamageType.entries.map { propertyOrNull(attributes.tacticalMode.resonanceBonusDiv[it]) }
            .toTypedArray())
    }
    /**
     * Same layout as resonanceBonusDiv, with one slot per SensorType constant in entries order.
     */
    val sensorStrengthBonusDiv: ValueByEnum<SensorType, AttributeProperty<Double>?> by lazy {
        ValueByEnum(SensorType.entries.map { propertyOrNull(attributes.tacticalMode.sensorStrengthBonusDiv[it]) }
            .toTypedArray())
    }

    // Falls back to the MWD velocity divisor when the mode has no plain velocity bonus
    val velocityBonusDiv: AttributeProperty<Double>? =
        propertyOrNull(attributes.tacticalMode.velocityBonusDiv) ?: propertyOrNull(attributes.tacticalMode.mwdVelocityPostDiv)

    /**
     * Unlike velocityBonusDiv, these getters have no backing field, so each read repeats the
     * attribute lookup.
     */
    val signatureRadiusBonusDiv get() = propertyOrNull(attributes.tacticalMode.signatureRadiusBonusDiv)
    val agilityBonusDiv get() = propertyOrNull(attributes.tacticalMode.agilityBonusDiv)
    val maxRangeBonusDiv get() = propertyOrNull(attributes.tacticalMode.maxRangeBonusDiv)
    val trackingBonusDiv get() = propertyOrNull(attributes.tacticalMode.trackingBonusDiv)
    val targetingRangeBonusDiv get() = propertyOrNull(attributes.tacticalMode.targetRangeBonusDiv)
    val damageBonusDiv get() = propertyOrNull(attributes.tacticalMode.damageBonusDiv)
    val ewarResistanceBonusDiv get() = propertyOrNull(attributes.tacticalMode.ewarResistanceBonusDiv)
    val microwarpdriveSignaturePenaltyBonusDiv get() = propertyOrNull(attributes.tacticalMode.mwdSigPenaltyBonusDiv)
    val microwarpdriveCapacitorBonusDiv get() = propertyOrNull(attributes.tacticalMode.mwdCapBonusDiv)
    val armorRepairerDurationBonusDiv get() = propertyOrNull(attributes.tacticalMode.armorRepDurationBonusDiv)
    val remoteRepairCapacitorCostDiv get() = propertyOrNull(attributes.tacticalMode.remoteRepairCapacitorCostPostDiv)
    val remoteRepairAmountDiv get() = propertyOrNull(attributes.tacticalMode.remoteRepairBonusPostDiv)
    val shieldRechargeBonusDiv get() = propertyOrNull(attributes.tacticalMode.shieldRechargePostDiv)

    /**
     * These velocity bonuses are stored under rookie-ship attribute names rather than
     * tactical-mode-specific ones.
     */
    val skuaLightMissileVelocityBonus get() = propertyOrNull(attributes.tacticalMode.rookieLightMissileVelocity)
    val skuaRocketVelocityBonus get() = propertyOrNull(attributes.tacticalMode.rookieRocketVelocity)

    /**
     * These are read from generic ship-bonus and role-bonus attributes, so the attribute names
     * don't match the property names. Changing either side means checking the mapping by hand.
     */
    val anhingaMissileRoFBonus get() = propertyOrNull(attributes.tacticalMode.shipBonus2CB)
    val anhingaMissileVelocityBonus get() = propertyOrNull(attributes.tacticalMode.shipBonusCB3)
    val anhingaMissileVelocityReduction get() = propertyOrNull(attributes.tacticalMode.shipBonusRole7)
    val anhingaMissileFlightTimeBonus get() = propertyOrNull(attributes.tacticalMode.shipBonusRole8)
    val anhingaMjdReactivationDelayBonus get() = propertyOrNull(attributes.tacticalMode.roleBonusMarauder)
    val anhingaShipInertiaBonus get() = propertyOrNull(attributes.tacticalMode.shipBonusCI2)
}
