/*
 * Holds a warfare buffs item and exposes each of its bonus attributes as a property that the
 * fitting engine reads when it applies buffs to a fit. Unlike a tactical mode, this item doesn't
 * get its owning fit at construction; the fit is attached afterwards.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.WarfareBuffsType
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine

@Stable
class WarfareBuffs(
    fittingEngine: FittingEngine,
    type: WarfareBuffsType
) : EveItem<WarfareBuffsType>(fittingEngine, type), FitItem {
    /**
     * Must be assigned from within the module before fit is first read, because reading it earlier
     * throws UninitializedPropertyAccessException. Code outside the module can read it but can't
     * reassign it.
     */
    override lateinit var fit: Fit
        internal set

    /**
     * Every getter uses property rather than propertyOrNull, so each of these attributes is
     * expected on every warfare buffs type. The lookup is repeated on every read and never cached.
     */
    val warfareShieldResonanceBonus get() = property(attributes.warfare.shieldResonanceBonus)
    val warfareShieldBoostersBonus get() = property(attributes.warfare.shieldBoostersBonus)
    val warfareShieldHitpointsBonus get() = property(attributes.warfare.shieldHitpointsBonus)
    val warfareArmorResonanceBonus get() = property(attributes.warfare.armorResonanceBonus)
    val warfareArmorRepairersBonus get() = property(attributes.warfare.armorRepairersBonus)
    val warfareArmorHitpointsBonus get() = property(attributes.warfare.armorHitpointsBonus)
    val warfareScanResolutionBonus get() = property(attributes.warfare.scanResolutionBonus)
    val warfareElectronicSuperiorityBonus get() = property(attributes.warfare.electronicSuperiorityBonus)
    val warfareSensorStrengthBonus get() = property(attributes.warfare.sensorStrengthBonus)
    val warfareEwarResistance get() = property(attributes.warfare.ewarResistance)
    val warfareSignatureRadiusBonus get() = property(attributes.warfare.signatureRadiusBonus)
    val warfareTackleRangeBonus get() = property(attributes.warfare.tackleRangeBonus)
    val warfareSpeedFactorBonus get() = property(attributes.warfare.speedFactorBonus)
    val warfareTargetingRangeBonus get() = property(attributes.warfare.targetingRangeBonus)
    val warfareAgilityBonus get() = property(attributes.warfare.agilityBonus)
}
