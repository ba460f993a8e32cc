/*
 * A small data set built in code through the eve.data stand-in, shared by the tests: a ship, the
 * character's skills, and one or two item types of each kind, with the effects that join them.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind.CHARGES_DRONES
import eve.data.AttributeModifier.AffectedItemKind.IMPLANTS_BOOSTERS
import eve.data.AttributeModifier.AffectedItemKind.MODULES
import eve.data.AttributeModifier.AffectedItemKind.SHIP
import eve.data.AttributeModifier.AffectedItemKind.WARFARE_BUFFS
import eve.data.AttributeModifier.Operation
import eve.data.AttributeModifier.Operation.ADD
import eve.data.AttributeModifier.Operation.ADD_PERCENT
import eve.data.AttributeModifier.Operation.POST_DIVIDE
import eve.data.AttributeModifier.Operation.POST_MULTIPLY
import eve.data.AttributeModifier.Operation.SET
import eve.data.AttributeModifier.Operation.SET_MAX_ABS
import eve.data.AttributeValue
import eve.data.Attributes
import eve.data.Effect
import eve.data.Effect.Category.ACTIVE
import eve.data.Effect.Category.ALWAYS
import eve.data.Effect.Category.ONLINE
import eve.data.Effects
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.CharacterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.EnvironmentType
import eve.data.types.ImplantType
import eve.data.types.ModuleType
import eve.data.types.ModuleType.SlotType.HIGH
import eve.data.types.ModuleType.SlotType.LOW
import eve.data.types.ModuleType.SlotType.RIG
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.SubsystemType
import eve.data.types.TacticalModeType
import eve.data.types.WarfareBuffsType

object TestData {
    /**
     * Every attribute and effect made below is added to these lists, and eveData takes them whole.
     * They must stay declared above the first attribute or effect, because an object's properties
     * initialize top down.
     */
    private val attributeList = ArrayList<Attribute<*>>()
    private val effectList = ArrayList<Effect>()
    /**
     * Each type() call takes the next item id, starting at 1. This includes the character,
     * auxiliary ship and warfare buffs types made inside eveData.
     */
    private var typeCount = 0

    /**
     * Ids run from 1 in order of declaration, so an attribute's id is its place in attributeList
     * plus 1; toValue passes the Double through unchanged.
     */
    private fun attribute(name: String, defaultValue: Double = 0.0, isStackable: Boolean = true, max: Attribute<*>? = null, min: Attribute<*>? = null) =
        Attribute(attributeList.size + 1, name, defaultValue, isStackable, max?.id, min?.id) { it }.also { attributeList += it }

    /**
     * Effect ids follow the same rule as attribute ids; the flags mark an effect as reaching
     * another fit and say which kind of link carries it.
     */
    private fun effect(category: Effect.Category, vararg modifiers: AttributeModifier, condition: Effect.Condition? = null, isProjected: Boolean = false, isOffensive: Boolean = false, isAssistive: Boolean = false, isDamage: Boolean = false) =
        Effect(effectList.size + 1, category, modifiers.toList(), condition, isProjected, isOffensive, isAssistive, isDamage).also { effectList += it }

    /**
     * Values are turned into Doubles, effects are passed by id, and every type gets volume 2.5,
     * which the cargo test relies on.
     */
    private fun type(name: String, vararg values: Pair<Attribute<*>, Number>, effects: List<Effect> = emptyList(), groupId: Int = 0) =
        EveItemType(++typeCount, name, groupId, values.map { AttributeValue(it.first.id, it.second.toDouble()) }, effects.map { it.id }, volume = 2.5)

    /**
     * With a groupId, the modifier reaches only affected items of that group.
     */
    private fun modifier(kind: AttributeModifier.AffectedItemKind, modified: Attribute<*>, modifying: Attribute<*>, operation: Operation, groupId: Int? = null) =
        AttributeModifier(kind, modified, modifying, operation, groupId)

    /**
     * The stub's Attributes finds the attributes the engine reads by name, so names here must
     * match those it asks for.
     */
    val radius = attribute("radius")
    /**
     * Not stackable, so stacking penalties apply to modifiers of speed.
     */
    val maxVelocity = attribute("maxVelocity", isStackable = false)
    val hiSlots = attribute("hiSlots")
    val lowSlots = attribute("lowSlots")
    val rigSlots = attribute("rigSlots")
    val skillLevel = attribute("skillLevel")
    val velocityBonus = attribute("velocityBonus")
    val speedFactor = attribute("speedFactor")
    val speedFactorBonus = attribute("speedFactorBonus")
    val signatureRadius = attribute("signatureRadius")
    val signatureRadiusBonus = attribute("signatureRadiusBonus")
    val emDamage = attribute("emDamage")
    val kineticDamage = attribute("kineticDamage")
    val damageBonus = attribute("damageBonus")
    val mass = attribute("mass")
    val inertiaModifier = attribute("inertiaModifier")
    val missileFlightTime = attribute("missileFlightTime")
    val shieldCapacityLimit = attribute("shieldCapacityLimit", defaultValue = 50.0)
    /**
     * The limit has only a default and is left off the ship, so the ship's shield capacity of 80
     * is bounded by 50.
     */
    val shieldCapacity = attribute("shieldCapacity", max = shieldCapacityLimit)
    val capacitorFloor = attribute("capacitorFloor")
    /**
     * The floor is put on the ship at 20, above its capacitor of 5.
     */
    val capacitor = attribute("capacitor", min = capacitorFloor)
    val isActiveMode = attribute("isActiveMode")
    val boosterSignaturePenalty = attribute("boosterSignaturePenalty")
    val boosterDuration = attribute("boosterDuration")
    /**
     * Built by hand because its toValue gives a Boolean: any non-zero value is true.
     */
    val disallowCloaking = Attribute(attributeList.size + 1, "disallowCloaking") { it != 0.0 }.also { attributeList += it }
    val maxVelocityMultiplier = attribute("maxVelocityMultiplier")
    /**
     * Named to match the stub's subsystem bonus lists, with no suffix at index 0 and a 2 at index
     * 1.
     */
    val caldariCoreBonus = attribute("subsystemBonusCaldariCore")
    val gallenteCoreBonus2 = attribute("subsystemBonusGallenteCore2")
    /**
     * Matches the stub's tacticalMode.mwdVelocityPostDiv, which is the mode prefix plus the
     * property name.
     */
    val modeVelocityPostDiv = attribute("modeMwdVelocityPostDiv")
    /**
     * Matches warfare.speedFactorBonus in the stub, which is the warfare prefix plus the name.
     */
    val warfareSpeedFactorBonus = attribute("warfareSpeedFactorBonus")
    val burstStrength = attribute("burstStrength")

    /**
     * Group ids that the skill modifiers below select on.
     */
    private const val AFTERBURNER_GROUP = 20
    private const val MISSILE_GROUP = 30

    /**
     * Navigation's 5 per level gives 25% at level 5, so the ship's 300 reads 375 in the tests.
     */
    val navigation = SkillType(type("Navigation", velocityBonus to 5, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, velocityBonus, ADD_PERCENT)))))
    /**
     * Reaches only modules of AFTERBURNER_GROUP, so webs and remote boosters, in group 0, keep
     * their speedFactor.
     */
    val afterburnerSkill = SkillType(type("Afterburner", speedFactorBonus to 5, effects = listOf(effect(ALWAYS, modifier(MODULES, speedFactor, speedFactorBonus, ADD_PERCENT, AFTERBURNER_GROUP)))))
    val missileSkill = SkillType(type("Missiles", damageBonus to 10, effects = listOf(effect(ALWAYS, modifier(CHARGES_DRONES, emDamage, damageBonus, ADD_PERCENT, MISSILE_GROUP)))))
    /**
     * Raises the velocityBonus of implants and boosters, not of the ship: 1 a level, so 5 at level
     * 5.
     */
    val cyberneticsSkill = SkillType(type("Cybernetics", velocityBonus to 1, effects = listOf(effect(ALWAYS, modifier(IMPLANTS_BOOSTERS, velocityBonus, velocityBonus, ADD)))))
    val skillTypes = listOf(navigation, afterburnerSkill, missileSkill, cyberneticsSkill)
    /**
     * Every skill at level 5, used for every fit in the tests.
     */
    val allSkillsAt5 = SkillSet(skillTypes.associateWith { 5 })

    /**
     * shieldCapacity 80 sits above its limit and capacitor 5 below its floor of 20, so both get
     * clamped.
     */
    val ship = ShipType(type("Rifter", radius to 40, maxVelocity to 300, hiSlots to 2, lowSlots to 1, signatureRadius to 35, shieldCapacity to 80, capacitor to 5, capacitorFloor to 20))

    /** Its ACTIVE effect raises the ship's speed by speedFactor percent. */
    val afterburner = ModuleType(type("Afterburner", speedFactor to 100, effects = listOf(effect(ACTIVE, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT))), groupId = AFTERBURNER_GROUP), HIGH)
    /**
     * The same 10% speed bonus as other modules, but under ONLINE for this low-slot module and
     * under ALWAYS for the rig below.
     */
    val overdrive = ModuleType(type("Overdrive", speedFactor to 10, effects = listOf(effect(ONLINE, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT)))), LOW)
    val speedRig = ModuleType(type("Speed rig", speedFactor to 10, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT)))), RIG)
    /**
     * Shared by both signal modules; its Condition lets it act only while its item's isActiveMode
     * is 1.
     */
    private val modeEffect = effect(ALWAYS, modifier(SHIP, signatureRadius, signatureRadiusBonus, ADD), condition = Effect.Condition(isActiveMode.id, 1.0))
    val signalModule = ModuleType(type("Signal module", signatureRadiusBonus to 10, isActiveMode to 1, effects = listOf(modeEffect)), LOW)
    /**
     * Like signalModule but with isActiveMode 0, so the shared effect stays off.
     */
    val idleSignalModule = ModuleType(type("Idle signal module", signatureRadiusBonus to 10, isActiveMode to 0, effects = listOf(modeEffect)), LOW)
    /**
     * Has no attributes or effects; it only takes a high slot.
     */
    val launcher = ModuleType(type("Launcher"), HIGH)
    /**
     * A projected, offensive ACTIVE effect, so a hostile link applies its −50% to the target.
     */
    val web = ModuleType(type("Web", speedFactor to -50, effects = listOf(effect(ACTIVE, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT), isProjected = true, isOffensive = true))), HIGH)
    /**
     * The assistive counterpart of the web: +20% to a target through a friendly link.
     */
    val remoteBooster = ModuleType(type("Remote booster", speedFactor to 20, effects = listOf(effect(ACTIVE, modifier(SHIP, maxVelocity, speedFactor, ADD_PERCENT), isProjected = true, isAssistive = true))), HIGH)
    /**
     * Sets the warfare buffs' warfareSpeedFactorBonus, by SET_MAX_ABS, to its burstStrength of 20.
     */
    val commandBurst = ModuleType(type("Command burst", burstStrength to 20, effects = listOf(effect(ACTIVE, modifier(WARFARE_BUFFS, warfareSpeedFactorBonus, burstStrength, SET_MAX_ABS)))), HIGH)
    /**
     * An ACTIVE damage effect with no modifiers; a damage link only lists it on the target.
     */
    val gun = ModuleType(type("Gun", effects = listOf(effect(ACTIVE, isDamage = true))), HIGH)

    /** 1 000 kg × 1 000 / 10^6: the missile accelerates with a time constant of 1 s. */
    val missile = ChargeType(type("Missile", emDamage to 100, maxVelocity to 1000, missileFlightTime to 2.25, mass to 1000, inertiaModifier to 1000, groupId = MISSILE_GROUP))
    /**
     * In MISSILE_GROUP but carrying only kinetic damage, so the missile skill's em damage bonus
     * finds nothing to raise on it.
     */
    val kineticMissile = ChargeType(type("Kinetic missile", kineticDamage to 80, groupId = MISSILE_GROUP))
    /**
     * Group 0, so the missile skill does not reach it.
     */
    val probe = ChargeType(type("Probe"))

    /** Each drone adds signatureRadiusBonus to the ship's signature radius while the group is active. */
    val drone = DroneType(type("Drone", signatureRadiusBonus to 1, effects = listOf(effect(ACTIVE, modifier(SHIP, signatureRadius, signatureRadiusBonus, ADD)))))
    /**
     * Its 5% is raised to 10% by Cybernetics.
     */
    val implant = ImplantType(type("Implant", velocityBonus to 5, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, velocityBonus, ADD_PERCENT)))))
    /**
     * Ties the booster's second effect, on signatureRadius by boosterSignaturePenalty, to a side
     * effect that the tests switch on and off.
     */
    val sideEffect = BoosterType.SideEffect(signatureRadius, boosterSignaturePenalty)
    val booster = BoosterType(
        type("Booster", velocityBonus to 10, boosterSignaturePenalty to 20, boosterDuration to 3600, effects = listOf(
            effect(ALWAYS, modifier(SHIP, maxVelocity, velocityBonus, ADD_PERCENT)),
            effect(ALWAYS, modifier(SHIP, signatureRadius, boosterSignaturePenalty, ADD_PERCENT)),
        )),
        listOf(sideEffect),
    )
    /**
     * Halves the ship's speed with a POST_MULTIPLY; disallowCloaking of 1 forbids cloaking.
     */
    val environment = EnvironmentType(type("Nebula", disallowCloaking to 1, maxVelocityMultiplier to 0.5, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, maxVelocityMultiplier, POST_MULTIPLY)))))

    /** A Caldari bonus at index 0 and a Gallente one at index 1; its effect gives the ship another high slot. */
    val subsystem = SubsystemType(type("Subsystem", caldariCoreBonus to 5, gallenteCoreBonus2 to 7, hiSlots to 1, effects = listOf(effect(ALWAYS, modifier(SHIP, hiSlots, hiSlots, ADD)))))
    /**
     * Dividing by 0.5 doubles the ship's speed.
     */
    val speedMode = TacticalModeType(type("Speed mode", modeVelocityPostDiv to 0.5, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, modeVelocityPostDiv, POST_DIVIDE)))))
    /**
     * SET puts the mode's own maxVelocity of 0 on the ship, overwriting the speed the other
     * modifiers built.
     */
    val anchoredMode = TacticalModeType(type("Anchored mode", maxVelocity to 0, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, maxVelocity, SET)))))

    /**
     * Starts at 0, so its ALWAYS ship effect adds nothing until a command link sets the bonus.
     */
    private val warfareBuffs = WarfareBuffsType(type("Warfare buffs", warfareSpeedFactorBonus to 0, effects = listOf(effect(ALWAYS, modifier(SHIP, maxVelocity, warfareSpeedFactorBonus, ADD_PERCENT)))))

    /**
     * Declared last so that it takes every attribute and effect made above; the type lists name
     * what the data set offers.
     */
    val eveData = EveData(
        Attributes(attributeList),
        Effects(effectList),
        CharacterType(type("Character")),
        warfareBuffs,
        ShipType(type("Auxiliary ship")),
        skillTypes = skillTypes,
        shipTypes = listOf(ship),
        moduleTypes = listOf(afterburner, overdrive, speedRig, signalModule, idleSignalModule, launcher, web, remoteBooster, commandBurst, gun),
        chargeTypes = listOf(missile, kineticMissile, probe),
        droneTypes = listOf(drone),
        implantTypes = listOf(implant),
        boosterTypes = listOf(booster),
        subsystemTypes = listOf(subsystem),
        tacticalModeTypes = listOf(speedMode, anchoredMode),
        environmentTypes = listOf(environment),
    )

    /**
     * Each call makes a new engine over the same shared eveData, so fits from different engines
     * share only the immutable types.
     */
    fun engine(data: FittingEngineData = FittingEngineData.Lazy(eveData)) = FittingEngine(data)
}
