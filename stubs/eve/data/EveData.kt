/*
 * A stand-in for the game's static-data library eve.data, which no registry serves: a small
 * working replacement with only the members that the fitting engine calls, and constructors to
 * build a small data set in code. It holds no game data of its own.
 */
package eve.data

import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.CharacterType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.types.WarfareBuffsType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

/**
 * An attribute of item types; [toValue] turns a computed Double into the attribute's own kind of
 * value. Stacking penalties apply to an attribute that is not stackable.
 */
class Attribute<T>(
    val id: Int,
    val name: String,
    val defaultValue: Double = 0.0,
    val isStackable: Boolean = true,
    val maxAttributeId: Int? = null,
    val minAttributeId: Int? = null,
    val toValue: (Double) -> T,
) {
    override fun toString() = name
}

class AttributeValue(val attributeId: Int, val value: Double)

class AttributeValues(private val values: List<AttributeValue>) : Iterable<AttributeValue> by values {
    val size get() = values.size
    private val attributeIds = values.mapTo(HashSet()) { it.attributeId }
    operator fun contains(attributeId: Int) = attributeId in attributeIds
}

/**
 * All attributes of the data set. A named attribute is found by its name in the data set; a name
 * that the data set lacks gives an attribute that no item type has.
 */
class Attributes(attributes: List<Attribute<*>>) {
    private val byId = attributes.associateBy { it.id }
    private val byName = attributes.associateBy { it.name }
    private var missingAttributeCount = 0

    operator fun get(id: Int): Attribute<*> = byId[id] ?: throw IllegalArgumentException("No attribute with id $id")

    fun getConditionAttribute(condition: Effect.Condition) = get(condition.attributeId)

    @Suppress("UNCHECKED_CAST")
    private fun <T> attribute(name: String, toValue: (Double) -> T): Attribute<T> =
        byName[name] as Attribute<T>? ?: Attribute(-(++missingAttributeCount), name, toValue = toValue)

    private fun <T> named(prefix: String, toValue: (Double) -> T) =
        PropertyDelegateProvider<Any, ReadOnlyProperty<Any, Attribute<T>>> { _, property ->
            val found = attribute(if (prefix.isEmpty()) property.name else prefix + property.name.replaceFirstChar(Char::uppercase), toValue)
            ReadOnlyProperty { _, _ -> found }
        }

    private val double = named("") { it }
    private val int = named("") { it.toInt() }

    // Read by the engine itself
    val radius by double
    val skillLevel by int
    val hiSlots by int
    val medSlots by int
    val lowSlots by int
    val rigSlots by int

    val maxLockedTargets by int
    val missileDamageMultiplier by double
    val maxActiveDrones by int
    val mass by double
    val inertiaModifier by double
    val maxVelocity by double
    val missileFlightTime by double
    val aoeCloudSize by double
    val aoeVelocity by double
    val aoeDamageReductionFactor by double
    val explosionRange by double
    val warpScrambleRange by double
    val speedFactor by double
    val baseMaxScanDeviation by double
    val baseScanRange by double
    val baseScanSensorStrength by double
    val energyNeutralizerAmount by double
    val dotMaxDamagePerTick by double
    val dotMaxHpPctDamagePerTick by double
    val dotDuration by double
    val aoeRange by double
    val capacitorBonus by double
    val boosterDuration by double
    val boosterLastInjectionDatetime by double
    val boosterSideEffectChance = List(5) { attribute("boosterEffectChance${it + 1}") { value: Double -> value } }

    val damage = valueByEnum { type: DamageType -> attribute("${type.attributeName.lowercase()}Damage") { it } }
    val ecmStrength = valueByEnum { type: SensorType -> attribute("scan${type.attributeName}StrengthBonus") { it } }
    val shieldResistanceBonus = damageTypeTable("shield", "ResistanceBonus")
    val armorResistanceBonus = damageTypeTable("armor", "ResistanceBonus")

    private fun damageTypeTable(prefix: String, suffix: String) =
        valueByEnum { type: DamageType -> attribute(prefix + type.attributeName + suffix) { it } }

    // Environment
    val shieldHitpointsMultiplier by double
    val armorHpMultiplier by double
    val signatureRadiusMultiplier by double
    val rechargeRateMultiplier by double
    val energyWarfareStrengthMultiplier by double
    val agilityMultiplier by double
    val maxTargetRangeMultiplier by double
    val missileVelocityMultiplier by double
    val maxVelocityMultiplier by double
    val explosionVelocityMultiplier by double
    val explosionRadiusMultiplier by double
    val stasisWebStrengthMultiplier by double
    val armorRepairAmountMultiplier by double
    val armorRemoteRepairAmountMultiplier by double
    val shieldBoostAmountMultiplier by double
    val shieldRemoteBoostAmountMultiplier by double
    val capacitorCapacityMultiplier by double
    val energyTransferAmountMultiplier by double
    val trackingSpeedMultiplier by double
    val damageMultiplierMultiplier by double
    val targetPainterEffectivenessMultiplier by double
    val heatDamageMultiplier by double
    val overloadBonusMultiplier by double
    val smartbombRangeMultiplier by double
    val bombEffectivenessMultiplier by double
    val smallWeaponDamageMultiplier by double
    val virusCoherenceBonus by double
    val scanProbeStrengthBonus by double
    val disallowCloaking by named("") { it != 0.0 }
    val scanResolutionBonus by double
    val miningDurationMultiplier by double
    val warpSpeedBonus by double
    val shieldBoosterDurationBonus by double
    val armorRepairerDurationBonus by double
    val optimalRangeBonus by double
    val falloffBonus by double
    val maxVelocityBonus by double
    val capRechargeBonus by double
    val armorHpBonus by double
    val shieldHpBonus by double
    val systemHeatDamageBonus by double
    val systemCryostormOverloadBonus by double

    // Subsystem
    val powerEngineeringOutputBonus by double
    val cpuOutputBonus2 by double
    val powerOutput by double
    val cpuOutput by double
    val capacitorCapacity by double
    val maxLockedTargetsBonus by int
    val shieldHp by double
    val armorHpBonusAdd by double
    val structureHpBonusAdd by double
    val signatureRadius by double
    val subsystemBonusMassAddition by double
    val subsystemEnergyNeutFittingReduction by double
    val subsystemMedMissileFittingReduction by double
    val subsystemMedEnergyTurretFittingReduction by double
    val subsystemMedHybridTurretFittingReduction by double
    val subsystemMedProjectibeTurretFittingReduction by double
    val subsystemMedRemoteShieldBoosterFittingReduction by double
    val subsystemMedRemoteArmorRepairerFittingReduction by double
    val subsystemCommandBurstFittingReduction by double
    val cloakingCpuNeedBonus by double
    val covertOpsAndReconOpsCloakModuleDelay by double
    val cargoCapacityAdd by double
    val droneCapacity by double
    val droneBandwidth by double
    val remoteArmorRepairerOptimalBonus by double
    val remoteArmorRepairerFalloffBonus by double
    val remoteShieldBoosterFalloffBonus by double
    val roleBonusCommandBurstAoERange by double
    val targetingRange by double
    val agilityBonusAdd by double
    val shipBonusRole1 by double
    val shipBonusRole2 by double

    val subsystems = Subsystems()
    val tacticalMode = TacticalMode()
    val warfare = Warfare()

    /** Each list holds a race's bonuses of one kind: subsystemBonusAmarrCore, subsystemBonusAmarrCore2, ... */
    inner class Subsystems {
        private fun bonuses(raceAndKind: String) =
            List(3) { attribute("subsystemBonus$raceAndKind${if (it == 0) "" else it + 1}") { value: Double -> value } }

        val bonusAmarrCore = bonuses("AmarrCore")
        val bonusCaldariCore = bonuses("CaldariCore")
        val bonusGallenteCore = bonuses("GallenteCore")
        val bonusMinmatarCore = bonuses("MinmatarCore")
        val bonusAmarrDefensive = bonuses("AmarrDefensive")
        val bonusCaldariDefensive = bonuses("CaldariDefensive")
        val bonusGallenteDefensive = bonuses("GallenteDefensive")
        val bonusMinmatarDefensive = bonuses("MinmatarDefensive")
        val bonusAmarrOffensive = bonuses("AmarrOffensive")
        val bonusCaldariOffensive = bonuses("CaldariOffensive")
        val bonusGallenteOffensive = bonuses("GallenteOffensive")
        val bonusMinmatarOffensive = bonuses("MinmatarOffensive")
        val bonusAmarrPropulsion = bonuses("AmarrPropulsion")
        val bonusCaldariPropulsion = bonuses("CaldariPropulsion")
        val bonusGallentePropulsion = bonuses("GallentePropulsion")
        val bonusMinmatarPropulsion = bonuses("MinmatarPropulsion")
    }

    /** Named with the prefix "mode": modeVelocityBonusDiv, modeEmResonanceBonusDiv, ... */
    inner class TacticalMode {
        private val double = named("mode") { it }

        val resonanceBonusDiv = damageTypeTable("mode", "ResonanceBonusDiv")
        val sensorStrengthBonusDiv = valueByEnum { type: SensorType -> attribute("mode${type.attributeName}StrengthBonusDiv") { it } }
        val velocityBonusDiv by double
        val mwdVelocityPostDiv by double
        val signatureRadiusBonusDiv by double
        val agilityBonusDiv by double
        val maxRangeBonusDiv by double
        val trackingBonusDiv by double
        val targetRangeBonusDiv by double
        val damageBonusDiv by double
        val ewarResistanceBonusDiv by double
        val mwdSigPenaltyBonusDiv by double
        val mwdCapBonusDiv by double
        val armorRepDurationBonusDiv by double
        val remoteRepairCapacitorCostPostDiv by double
        val remoteRepairBonusPostDiv by double
        val shieldRechargePostDiv by double
        val rookieLightMissileVelocity by double
        val rookieRocketVelocity by double
        val shipBonus2CB by double
        val shipBonusCB3 by double
        val shipBonusRole7 by double
        val shipBonusRole8 by double
        val roleBonusMarauder by double
        val shipBonusCI2 by double
    }

    /** Named with the prefix "warfare": warfareShieldResonanceBonus, ... */
    inner class Warfare {
        private val double = named("warfare") { it }

        val shieldResonanceBonus by double
        val shieldBoostersBonus by double
        val shieldHitpointsBonus by double
        val armorResonanceBonus by double
        val armorRepairersBonus by double
        val armorHitpointsBonus by double
        val scanResolutionBonus by double
        val electronicSuperiorityBonus by double
        val sensorStrengthBonus by double
        val ewarResistance by double
        val signatureRadiusBonus by double
        val tackleRangeBonus by double
        val speedFactorBonus by double
        val targetingRangeBonus by double
        val agilityBonus by double
    }
}

/**
 * One modification that an effect makes: [modifyingAttribute] of the effect's item changes
 * [modifiedAttribute] of the items of [affectedItemKind], optionally only those of [groupId] or
 * those requiring [skillTypeId].
 */
class AttributeModifier(
    val affectedItemKind: AffectedItemKind,
    val modifiedAttribute: Attribute<*>?,
    val modifyingAttribute: Attribute<*>?,
    val operation: Operation,
    val groupId: Int? = null,
    val skillTypeId: Int? = null,
) {
    enum class AffectedItemKind { SELF, SHIP, CHARACTER, MODULES, CHARGES_DRONES, IMPLANTS_BOOSTERS, WARFARE_BUFFS }

    /** Declared in the order they apply to a value. */
    enum class Operation {
        PRE_MULTIPLY, ADD, SUBTRACT, POST_MULTIPLY, POST_DIVIDE, ADD_PERCENT, MULTIPLY_PERCENT,
        SET, SET_MAX_ABS, COERCE_AT_LEAST, COERCE_AT_MOST, NONE, UNHANDLED,
    }
}

class Effect(
    val id: Int,
    val category: Category,
    val modifiers: List<AttributeModifier> = emptyList(),
    val condition: Condition? = null,
    val isProjected: Boolean = false,
    val isOffensive: Boolean = false,
    val isAssistive: Boolean = false,
    val isDamage: Boolean = false,
) {
    enum class Category { ALWAYS, ONLINE, ACTIVE, OVERLOAD }

    /** The effect applies only while its item's attribute [attributeId] has [attributeValue]. */
    class Condition(val attributeId: Int, val attributeValue: Double)

    override fun toString() = "Effect $id"
}

class Effects(effects: List<Effect>) {
    private val byId = effects.associateBy { it.id }
    operator fun get(id: Int): Effect = byId[id] ?: throw IllegalArgumentException("No effect with id $id")
}

/**
 * An item type, with the attribute values and effects of its items. [effectReferences] are effect
 * ids.
 */
open class EveItemType(
    val itemId: Int,
    val name: String,
    val groupId: Int = 0,
    attributeValues: List<AttributeValue> = emptyList(),
    val effectReferences: List<Int> = emptyList(),
    val volume: Double = 0.0,
    private val requiredSkillIds: Set<Int> = emptySet(),
) {
    /** Makes a type of a more specific kind from [type]. */
    protected constructor(type: EveItemType) : this(type.itemId, type.name, type.groupId, type.attributeValues.toList(), type.effectReferences, type.volume, type.requiredSkillIds)

    val attributeValues = AttributeValues(attributeValues)

    fun hasAttribute(attribute: Attribute<*>) = attribute.id in attributeValues

    fun isSkillRequired(skillTypeId: Int) = skillTypeId in requiredSkillIds

    override fun toString() = name
}

class EveData(
    val attributes: Attributes,
    val effects: Effects,
    val characterType: CharacterType,
    val warfareBuffsType: WarfareBuffsType,
    val auxiliaryShipType: ShipType,
    val skillTypes: List<SkillType> = emptyList(),
    val shipTypes: List<ShipType> = emptyList(),
    val moduleTypes: List<ModuleType> = emptyList(),
    val chargeTypes: List<ChargeType> = emptyList(),
    val droneTypes: List<DroneType> = emptyList(),
    val implantTypes: List<ImplantType> = emptyList(),
    val boosterTypes: List<BoosterType> = emptyList(),
    val subsystemTypes: List<SubsystemType> = emptyList(),
    val tacticalModeTypes: List<TacticalModeType> = emptyList(),
    val environmentTypes: List<EnvironmentType> = emptyList(),
)

enum class DamageType(internal val attributeName: String) { EM("Em"), THERMAL("Thermal"), KINETIC("Kinetic"), EXPLOSIVE("Explosive") }

enum class SensorType(internal val attributeName: String) { RADAR("Radar"), LADAR("Ladar"), MAGNETOMETRIC("Magnetometric"), GRAVIMETRIC("Gravimetric") }

/** Damage by [DamageType], in the order of its entries. */
class DamagePattern(vararg val values: Double) {
    operator fun get(type: DamageType) = values[type.ordinal]

    override fun toString() = DamageType.entries.joinToString(prefix = "DamagePattern(", postfix = ")") { "$it=${this[it]}" }
}
