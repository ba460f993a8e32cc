/*
 * Represents one subsystem fitted to a strategic-cruiser-style fit and exposes its attributes as
 * nullable properties. The skill-dependent bonus lists come in four races across four categories:
 * core, defensive, offensive and propulsion. Each category is read by index through a lookup that
 * takes the first race list holding a non-null entry at that index. All other members are
 * single-attribute getters grouped by the same categories.
 */
package ixlavik.fitting.items

import androidx.compose.runtime.Stable
import eve.data.types.SubsystemType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.utils.memoize

/**
 * The owning fit is a constructor val, so a Subsystem stays bound to one Fit for its whole life;
 * the type and engine go to EveItem, which supplies attributes and propertyOrNull.
 */
@Stable
class Subsystem(
    fittingEngine: FittingEngine,
    override val fit: Fit,
    type: SubsystemType,
) : EveItem<SubsystemType>(fittingEngine, type), FitItem {

    // ----------- skill dependant bonuses 

    private val bonusAmarrCore = attributes.subsystems.bonusAmarrCore.map(::propertyOrNull)
    /**
     * Each race list is built once, at construction, by applying propertyOrNull to every attribute
     * in the matching list. Positions are kept, so index i below means the i-th bonus of that race
     * and category, and an entry can be null.
     */
    private val bonusCaldariCore = attributes.subsystems.bonusCaldariCore.map(::propertyOrNull)
    private val bonusMinmatarCore = attributes.subsystems.bonusMinmatarCore.map(::propertyOrNull)
    private val bonusGallenteCore = attributes.subsystems.bonusGallenteCore.map(::propertyOrNull)

    private val bonusAmarrDefensive = attributes.subsystems.bonusAmarrDefensive.map(::propertyOrNull)
    private val bonusCaldariDefensive = attributes.subsystems.bonusCaldariDefensive.map(::propertyOrNull)
    private val bonusMinmatarDefensive = attributes.subsystems.bonusMinmatarDefensive.map(::propertyOrNull)
    private val bonusGallenteDefensive = attributes.subsystems.bonusGallenteDefensive.map(::propertyOrNull)

    private val bonusAmarrOffensive = attributes.subsystems.bonusAmarrOffensive.map(::propertyOrNull)
    private val bonusCaldariOffensive =
        attributes.subsystems.bonusCaldariOffensive.map(::propertyOrNull)
    private val bonusMinmatarOffensive = attributes.subsystems.bonusMinmatarOffensive.map(::propertyOrNull)
    private val bonusGallenteOffensive = attributes.subsystems.bonusGallenteOffensive.map(::propertyOrNull)

    private val bonusAmarrPropulsion = attributes.subsystems.bonusAmarrPropulsion.map(::propertyOrNull)
    private val bonusCaldariPropulsion = attributes.subsystems.bonusCaldariPropulsion.map(::propertyOrNull)
    private val bonusMinmatarPropulsion = attributes.subsystems.bonusMinmatarPropulsion.map(::propertyOrNull)
    private val bonusGallentePropulsion = attributes.subsystems.bonusGallentePropulsion.map(::propertyOrNull)

    /**
     * Races are tried in the order Amarr, Caldari, Gallente, Minmatar. getOrNull yields null past
     * a list's end, and a null entry also falls through, so the first non-null hit wins and an
     * index no race covers gives null. For example, with an empty Amarr list and a two-entry
     * Caldari list, index 1 returns Caldari entry 1, while index 2 is null unless the Gallente or
     * Minmatar list has a third non-null entry.
     */
    val coreBonusProperty: (Int) -> AttributeProperty<Double>? =
        memoize { i: Int ->
            bonusAmarrCore.getOrNull(i)
                ?: bonusCaldariCore.getOrNull(i)
                ?: bonusGallenteCore.getOrNull(i)
                ?: bonusMinmatarCore.getOrNull(i)
        }

    /**
     * This uses the same race order and fallback as the core lookup, over the defensive lists.
     */
    val defensiveBonusProperty: (Int) -> AttributeProperty<Double>? =
        memoize { i: Int ->
            bonusAmarrDefensive.getOrNull(i)
                ?: bonusCaldariDefensive.getOrNull(i)
                ?: bonusGallenteDefensive.getOrNull(i)
                ?: bonusMinmatarDefensive.getOrNull(i)
        }

    /**
     * This uses the same race order and fallback as the core lookup, over the offensive lists.
     */
    val offensiveBonusProperty: (Int) -> AttributeProperty<Double>? =
        memoize { i: Int ->
            bonusAmarrOffensive.getOrNull(i)
                ?: bonusCaldariOffensive.getOrNull(i)
                ?: bonusGallenteOffensive.getOrNull(i)
                ?: bonusMinmatarOffensive.getOrNull(i)
        }

    /**
     * This uses the same race order and fallback as the core lookup, over the propulsion lists.
     */
    val propulsionBonusProperty: (Int) -> AttributeProperty<Double>? =
        memoize { i: Int ->
            bonusAmarrPropulsion.getOrNull(i)
                ?: bonusCaldariPropulsion.getOrNull(i)
                ?: bonusGallentePropulsion.getOrNull(i)
                ?: bonusMinmatarPropulsion.getOrNull(i)
        }

    // ----------- core modules

    val powerOutputPercentageBonus
        get() = propertyOrNull(attributes.powerEngineeringOutputBonus)

    /**
     * Unlike the bonus lists, these getters call propertyOrNull again on every access instead of
     * storing the result.
     */
    val cpuOutputPercentageBonus
        get() = propertyOrNull(attributes.cpuOutputBonus2)

    /**
     * The flat power and CPU bonuses read the subsystem's own powerOutput and cpuOutput
     * attributes, not attributes named as bonuses.
     */
    val powerOutputFlatBonus
        get() = propertyOrNull(attributes.powerOutput)

    val cpuOutputFlatBonus
        get() = propertyOrNull(attributes.cpuOutput)

    val capacitorCapacityFlatBonus
        get() = propertyOrNull(attributes.capacitorCapacity)

    val maxLockedTargetsBonus
        get() = propertyOrNull(attributes.maxLockedTargetsBonus)

    val shieldFlatHpBonus
        get() = propertyOrNull(attributes.shieldHp)

    /**
     * Armor and structure read their dedicated add attributes, while the shield bonus reads the
     * plain shieldHp attribute.
     */
    val armorHpFlatBonus
        get() = propertyOrNull(attributes.armorHpBonusAdd)

    val structureHpFlatBonus
        get() = propertyOrNull(attributes.structureHpBonusAdd)

    val signatureRadius
        get() = propertyOrNull(attributes.signatureRadius)


    // ----------- defensive modules


    val bonusMassAddition
        get() = propertyOrNull(attributes.subsystemBonusMassAddition)

    // ----------- offensive subsystems stuff


    val energyNeutFittingReduction
        get() = propertyOrNull(attributes.subsystemEnergyNeutFittingReduction)

    val medMissileFittingReduction
        get() = propertyOrNull(attributes.subsystemMedMissileFittingReduction)

    val medEnergyTurretFittingReduction
        get() = propertyOrNull(attributes.subsystemMedEnergyTurretFittingReduction)

    val medHybridTurretFittingReduction
        get() = propertyOrNull(attributes.subsystemMedHybridTurretFittingReduction)

    val medProjectileTurretFittingReduction
        get() = propertyOrNull(attributes.subsystemMedProjectibeTurretFittingReduction)

    val medRsbFittingReduction
        get() = propertyOrNull(attributes.subsystemMedRemoteShieldBoosterFittingReduction)

    val medRarFittingReduction
        get() = propertyOrNull(attributes.subsystemMedRemoteArmorRepairerFittingReduction)

    val commandBurstFittingReduction
        get() = propertyOrNull(attributes.subsystemCommandBurstFittingReduction)

    // ----------- propulsion stuff

    val cloakingCpuNeedBonus
        get() = propertyOrNull(attributes.cloakingCpuNeedBonus)

    val covertOpsAndReconOpsCloakModuleDelay
        get() = propertyOrNull(attributes.covertOpsAndReconOpsCloakModuleDelay)

    // ---------- othr stuff

    val cargoCapacityAdd
        get() = propertyOrNull(attributes.cargoCapacityAdd)

    /**
     * Drone capacity and bandwidth bonuses reuse the ship-level droneCapacity and droneBandwidth
     * attributes as carried by the subsystem.
     */
    val droneCapacityBonus
        get() = propertyOrNull(attributes.droneCapacity)

    val droneBandwidthBonus
        get() = propertyOrNull(attributes.droneBandwidth)

    val remoteArmorRepairerOptimalBonus
        get() = propertyOrNull(attributes.remoteArmorRepairerOptimalBonus)

    val remoteArmorRepairerFalloffBonus
        get() = propertyOrNull(attributes.remoteArmorRepairerFalloffBonus)

    val remoteShieldBoosterFalloffBonus
        get() = propertyOrNull(attributes.remoteShieldBoosterFalloffBonus)

    val commandBurstRange
        get() = propertyOrNull(attributes.roleBonusCommandBurstAoERange)

    /**
     * This is the plain targetingRange attribute, exposed under a bonus name.
     */
    val maxTargetRangeBonus
        get() = propertyOrNull(attributes.targetingRange)

    val agilityBonusAdd
        get() = propertyOrNull(attributes.agilityBonusAdd)


    /**
     * Both role bonuses are looked up directly rather than through an index, so each one is null
     * when the subsystem lacks it.
     */
    val shipBonusRole1
        get() = propertyOrNull(attributes.shipBonusRole1)

    val shipBonusRole2
        get() = propertyOrNull(attributes.shipBonusRole2)
}
