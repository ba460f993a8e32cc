/*
 * Wraps an environment type as an item attached to a Fit and exposes its attributes as nullable
 * properties for the rest of the fitting engine to read. It also carries an enabled state so the
 * environment can be switched on or off. The two resistance-bonus maps are built once, on first
 * access, and then cached. Every other accessor is a plain getter that looks its attribute up
 * again on each read. Any accessor may yield null, so callers must handle environment types that
 * lack a given attribute.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.DamageType
import eve.data.types.EnvironmentType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EnabledState
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItemWithEnabledState
import ixlavik.fitting.FittingEngine

/**
 * Marked Stable for Compose. The engine and type go to EveItem, while fit binds this environment
 * to a single fitting.
 */
@Stable
class Environment(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: EnvironmentType

) : EveItem<EnvironmentType>(fittingEngine, type), FitItemWithEnabledState {
    /**
     * Created once per instance from the inherited stateFactory, so an on or off toggle lasts as
     * long as this object does.
     */
    override val enabledState: EnabledState = EnabledState(stateFactory)

    /**
     * Built lazily on first read and reused afterwards. Each damage type maps to its own property
     * or to null. For example, a type with only an EM shield bonus yields a map where every other
     * damage type's entry is null.
     */
    val shieldResistanceBonus: ValueByEnum<DamageType, AttributeProperty<Double>?> by lazy {
        valueByEnum { damageType: DamageType ->
            propertyOrNull(attributes.shieldResistanceBonus[damageType])
        }
    }
    /**
     * Uses the same lazy, per-damage-type construction as the shield map, but reads the armor
     * resistance attributes.
     */
    val armorResistanceBonus: ValueByEnum<DamageType, AttributeProperty<Double>?> by lazy {
        valueByEnum { damageType: DamageType ->
            propertyOrNull(attributes.armorResistanceBonus[damageType])
        }
    }

    /**
     * From here on the accessors have no backing field, so propertyOrNull runs on every read. Some
     * names differ from the attribute they read, such as armorHpMultiplier here and
     * smallWeaponDamageMultiplier further down.
     */
    val shieldHitpointsMultiplier get() = propertyOrNull(attributes.shieldHitpointsMultiplier)
    val armorHitpointsMultiplier get() = propertyOrNull(attributes.armorHpMultiplier)
    val signatureRadiusMultiplier get() = propertyOrNull(attributes.signatureRadiusMultiplier)
    val rechargeRateMultiplier get() = propertyOrNull(attributes.rechargeRateMultiplier)
    val energyWarfareStrengthMultiplier get() = propertyOrNull(attributes.energyWarfareStrengthMultiplier)
    val agilityMultiplier get() = propertyOrNull(attributes.agilityMultiplier)
    val maxTargetRangeMultiplier get() = propertyOrNull(attributes.maxTargetRangeMultiplier)
    val missileVelocityMultiplier get() = propertyOrNull(attributes.missileVelocityMultiplier)
    val maxVelocityMultiplier get() = propertyOrNull(attributes.maxVelocityMultiplier)
    val explosionVelocityMultiplier get() = propertyOrNull(attributes.explosionVelocityMultiplier)
    val explosionRadiusMultiplier get() = propertyOrNull(attributes.explosionRadiusMultiplier)
    val stasisWebStrengthMultiplier get() = propertyOrNull(attributes.stasisWebStrengthMultiplier)
    val armorRepairAmountMultiplier get() = propertyOrNull(attributes.armorRepairAmountMultiplier)
    val armorRemoteRepairAmountMultiplier get() = propertyOrNull(attributes.armorRemoteRepairAmountMultiplier)
    val shieldBoostAmountMultiplier get() = propertyOrNull(attributes.shieldBoostAmountMultiplier)
    val shieldRemoteBoostAmountMultiplier get() = propertyOrNull(attributes.shieldRemoteBoostAmountMultiplier)
    val capacitorCapacityMultiplier get() = propertyOrNull(attributes.capacitorCapacityMultiplier)
    val energyTransferAmountMultiplier get() = propertyOrNull(attributes.energyTransferAmountMultiplier)
    val trackingSpeedMultiplier get() = propertyOrNull(attributes.trackingSpeedMultiplier)
    val damageMultiplierMultiplier get() = propertyOrNull(attributes.damageMultiplierMultiplier)
    val targetPainterEffectivenessMultiplier get() = propertyOrNull(attributes.targetPainterEffectivenessMultiplier)
    val heatDamageMultiplier get() = propertyOrNull(attributes.heatDamageMultiplier)
    val overloadBonusMultiplier get() = propertyOrNull(attributes.overloadBonusMultiplier)
    val smartbombRangeMultiplier get() = propertyOrNull(attributes.smartbombRangeMultiplier)
    val bombEffectivenessMultiplier get() = propertyOrNull(attributes.bombEffectivenessMultiplier)
    val smallWeaponsDamageMultiplier get() = propertyOrNull(attributes.smallWeaponDamageMultiplier)

    val virusCoherenceBonus get() = propertyOrNull(attributes.virusCoherenceBonus)
    val scanProbeStrengthBonus get() = propertyOrNull(attributes.scanProbeStrengthBonus)
    /**
     * This is the only accessor folded to a plain Boolean. A missing attribute reads as false, so
     * cloaking counts as allowed unless the type carries this attribute set to true.
     */
    val isCloakingDisallowed get() = propertyOrNull(attributes.disallowCloaking)?.value ?: false
    val scanResolutionBonus get() = propertyOrNull(attributes.scanResolutionBonus)
    val miningDurationMultiplier get() = propertyOrNull(attributes.miningDurationMultiplier)
    val warpSpeedBonus get() = propertyOrNull(attributes.warpSpeedBonus)


    /**
     * Like the multipliers, these bonuses are nullable. Several read attributes under other names:
     * optimalRangeBonus, falloffBonus, armorHpBonus, shieldHpBonus, systemHeatDamageBonus and
     * systemCryostormOverloadBonus.
     */
    val shieldBoosterDurationBonus get() = propertyOrNull(attributes.shieldBoosterDurationBonus)
    val armorRepairerDurationBonus get() = propertyOrNull(attributes.armorRepairerDurationBonus)
    val turretOptimalRangeBonus get() = propertyOrNull(attributes.optimalRangeBonus)
    val turretFalloffBonus get() = propertyOrNull(attributes.falloffBonus)
    val maxVelocityBonus get() = propertyOrNull(attributes.maxVelocityBonus)
    val capRechargeBonus get() = propertyOrNull(attributes.capRechargeBonus)
    val armorHitpointsBonus get() = propertyOrNull(attributes.armorHpBonus)
    val shieldHitpointsBonus get() = propertyOrNull(attributes.shieldHpBonus)
    val heatDamageBonus get() = propertyOrNull(attributes.systemHeatDamageBonus)
    val cryonicOverloadBonus get() = propertyOrNull(attributes.systemCryostormOverloadBonus)

}
