/*
 * The README's example: builds a small data set in code through the eve.data stand-in, fits a ship
 * and prints what the engine computes after each step.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.AttributeModifier
import eve.data.AttributeModifier.AffectedItemKind.SHIP
import eve.data.AttributeModifier.Operation.ADD
import eve.data.AttributeModifier.Operation.ADD_PERCENT
import eve.data.AttributeValue
import eve.data.Attributes
import eve.data.Effect
import eve.data.Effect.Category.ACTIVE
import eve.data.Effect.Category.ALWAYS
import eve.data.Effects
import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.CharacterType
import eve.data.types.ChargeType
import eve.data.types.DroneType
import eve.data.types.ModuleType
import eve.data.types.ShipType
import eve.data.types.SkillType
import eve.data.types.WarfareBuffsType
import ixlavik.fitting.items.Module

fun main() {
    val attributes = listOf("radius", "maxVelocity", "hiSlots", "velocityBonus", "speedFactor", "signatureRadius", "droneSignature",
        "emDamage", "kineticDamage", "mass", "inertiaModifier", "missileFlightTime", "signaturePenalty", "boosterDuration")
        .mapIndexed { index, name -> Attribute(index + 1, name, isStackable = name != "maxVelocity") { it } }
    // Kotlin lists destructure into at most five components, so the fourteen attributes are taken
    // in slices of five with drop.
    val (radius, maxVelocity, hiSlots, velocityBonus, speedFactor) = attributes
    val (signatureRadius, droneSignature, emDamage, kineticDamage, mass) = attributes.drop(5)
    val (inertiaModifier, missileFlightTime, signaturePenalty, boosterDuration) = attributes.drop(10)
    val effects = ArrayList<Effect>()
    // Each effect gets the next id from 1 in call order and is recorded before its id is returned,
    // so the ids that types reference match the Effects built from this list. An offensive effect
    // is also projected, and affectingLocally skips projected effects.
    fun effect(category: Effect.Category, modified: Attribute<*>, modifying: Attribute<*>, operation: AttributeModifier.Operation = ADD_PERCENT, isOffensive: Boolean = false) =
        Effect(effects.size + 1, category, listOf(AttributeModifier(SHIP, modified, modifying, operation)), isProjected = isOffensive, isOffensive = isOffensive)
            .also { effects += it }.id
    var typeCount = 0
    // Type ids also count up from 1 in call order, and each value is stored under its attribute's
    // id.
    fun type(name: String, vararg values: Pair<Attribute<*>, Double>, effects: List<Int> = emptyList()) =
        EveItemType(++typeCount, name, attributeValues = values.map { AttributeValue(it.first.id, it.second) }, effectReferences = effects)

    val navigation = SkillType(type("Navigation", velocityBonus to 5.0, effects = listOf(effect(ALWAYS, maxVelocity, velocityBonus))))
    val shipType = ShipType(type("Frigate", radius to 40.0, maxVelocity to 300.0, hiSlots to 3.0, signatureRadius to 35.0))
    // The ACTIVE category applies speedFactor as a percentage only once the module is ACTIVE or
    // OVERLOADED, so fitting the afterburner alone leaves the velocity unchanged.
    val afterburner = ModuleType(type("Afterburner", speedFactor to 100.0, effects = listOf(effect(ACTIVE, maxVelocity, speedFactor))), ModuleType.SlotType.HIGH)
    val launcher = ModuleType(type("Missile launcher"), ModuleType.SlotType.HIGH)
    // Because the web is offensive, its effect reaches a ship only through a hostile effect from
    // another fit.
    val web = ModuleType(type("Stasis web", speedFactor to -60.0, effects = listOf(effect(ACTIVE, maxVelocity, speedFactor, isOffensive = true))), ModuleType.SlotType.HIGH)
    // Fed to missileRange as they stand, mass 700 and inertiaModifier 3000 give a time constant of
    // 2.1 s. A flight time of 4.5 then gives the ranges for 4 s and 5 s, with a 0.5 chance of the
    // longer.
    val missile = ChargeType(type("Missile", emDamage to 90.0, kineticDamage to 30.0, maxVelocity to 3750.0, missileFlightTime to 4.5, mass to 700.0, inertiaModifier to 3000.0))
    // ADD makes each drone of a group add its 2 to the ship's signature radius.
    val drone = DroneType(type("Drone", droneSignature to 2.0, effects = listOf(effect(ACTIVE, signatureRadius, droneSignature, ADD))))
    val sideEffect = BoosterType.SideEffect(signatureRadius, signaturePenalty)
    val booster = BoosterType(
        type("Booster", velocityBonus to 10.0, signaturePenalty to 25.0, boosterDuration to 1800.0,
            effects = listOf(effect(ALWAYS, maxVelocity, velocityBonus), effect(ALWAYS, signatureRadius, signaturePenalty))),
        listOf(sideEffect),
    )
    val eveData = EveData(
        Attributes(attributes), Effects(effects), CharacterType(type("Character")), WarfareBuffsType(type("Warfare buffs")),
        ShipType(type("Auxiliary ship")), skillTypes = listOf(navigation), shipTypes = listOf(shipType),
        moduleTypes = listOf(afterburner, launcher, web), chargeTypes = listOf(missile), droneTypes = listOf(drone), boosterTypes = listOf(booster),
    )

    // Precomputed data alone fails on a type it has no modifiers for, such as a drone's, so it is
    // combined with the lazy form to fall back on.
    val engine = FittingEngine(FittingEngineData.Precomputed(eveData) withFallback FittingEngineData.Lazy(eveData))
    val fit = engine.newFit(shipType, SkillSet(mapOf(navigation to 5)))
    // The values are read afresh at each call, so each printed line shows the state after the
    // engine's last change.
    fun ship() = "max velocity ${fit.ship.property(maxVelocity).value} m/s, signature radius ${fit.ship.property(signatureRadius).value} m"
    println("New fit with Navigation at level 5: ${ship()}")

    val module = engine.fitModule(fit, afterburner)
    engine.setModuleState(module, Module.State.ACTIVE)
    println("Afterburner active: ${ship()}")

    // setCharge's result is nullable, so !! insists that the launcher now holds the missile.
    val charge = engine.setCharge(engine.fitModule(fit, launcher), missile)!!
    println("Missile loaded: ${charge.damagePattern}, ${charge.missileRange}")

    val droneGroup = engine.addDroneGroup(fit, drone, 5)
    println("5 drones launched: ${ship()}")
    engine.setDroneGroupSize(droneGroup, 2)
    println("3 drones recalled: ${ship()}")

    val injected = engine.addBooster(fit, booster)
    println("Booster injected: ${ship()}")
    engine.setSideEffectActive(injected, sideEffect, true)
    println("Booster side effect on (${injected.sideEffectMagnitude(sideEffect)} %): ${ship()}")

    // The enemy has no skills and its web is fitted active; addHostileEffect takes the source fit
    // first and the target second.
    val enemy = engine.newFit(shipType, SkillSet(emptyMap()))
    engine.fitModule(enemy, web, Module.State.ACTIVE)
    val hostileEffect = engine.addHostileEffect(enemy, fit)
    println("Webbed by a second fit: ${ship()}")
    engine.removeHostileEffect(hostileEffect)
    println("Web removed: ${ship()}")
}
