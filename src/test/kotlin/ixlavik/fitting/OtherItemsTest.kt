/*
 * Checks how implants, boosters, environments, subsystems, tactical modes and cargo change a
 * fitted ship. Each test adds an item through the engine and reads the ship's computed properties.
 * It then disables, replaces or removes the item and checks that the values return. Each test gets
 * a new class instance, so it starts from a fresh engine and a fit with all skills at 5. That
 * fit's speed reads 375: the ship's 300 raised 25% by Navigation's 5 per level.
 */
package ixlavik.fitting

import ixlavik.fitting.TestData.allSkillsAt5
import ixlavik.fitting.TestData.maxVelocity
import ixlavik.fitting.TestData.signatureRadius
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OtherItemsTest {
    private val engine = TestData.engine()
    private val fit = engine.newFit(TestData.ship, allSkillsAt5)
    /**
     * A getter, so each read gives the speed as computed after the latest change to the fit.
     */
    private val velocity get() = fit.ship.property(maxVelocity).value

    @Test
    fun `an implant applies its effects while it is enabled`() {
        val implant = engine.addImplant(fit, TestData.implant)
        // Cybernetics adds 1 a level to the implant's bonus; an implant's bonus is not penalized.
        assertEquals(10.0, implant.property(TestData.velocityBonus).value)
        engine.fitModule(fit, TestData.overdrive)
        // The overdrive's ONLINE effect counts here, so it is online once fitted: it gives one
        // factor of 1.1 and the implant's 10% gives the other.
        assertEquals(375 * 1.1 * 1.1, velocity, 1e-9)
        // Disabling drops only the implant's 10% and leaves the overdrive's.
        engine.setEnabled(implant, false)
        assertEquals(375 * 1.1, velocity, 1e-9)
        engine.setEnabled(implant, true)
        // Removing an item that was re-enabled just before must still take its bonus away.
        engine.remove(implant)
        assertEquals(375 * 1.1, velocity, 1e-9)
    }

    @Test
    fun `a booster's side effect applies only while it is on`() {
        val booster = engine.addBooster(fit, TestData.booster)
        // The booster's velocityBonus of 10 plus Cybernetics' 5 makes 15%.
        assertEquals(375 * 1.15, velocity, 1e-9)
        assertFalse(booster.isSideEffectActive(TestData.sideEffect))
        // The side effect, the booster's second ALWAYS effect, starts off, so the signature radius
        // keeps the ship's 35.
        assertEquals(35.0, fit.ship.property(signatureRadius).value)
        engine.setSideEffectActive(booster, TestData.sideEffect, true)
        assertEquals(20.0, booster.sideEffectMagnitude(TestData.sideEffect))
        // 35 raised by the 20% penalty gives 42.
        assertEquals(42.0, fit.ship.property(signatureRadius).value, 1e-9)
        engine.setSideEffectActive(booster, TestData.sideEffect, false)
        assertEquals(35.0, fit.ship.property(signatureRadius).value)
        // Duration is the type's boosterDuration. The data set defines neither a last-injection
        // attribute nor a side-effect-chance attribute, and both read as null.
        assertEquals(3600.0, booster.duration.value)
        assertNull(booster.lastInjectionDateTime)
        assertNull(booster.sideEffectChance)
    }

    @Test
    fun `an environment applies its multipliers while it is enabled`() {
        val environment = engine.addEnvironment(fit, TestData.environment)
        // The nebula's disallowCloaking of 1 becomes true through that attribute's non-zero test.
        assertTrue(environment.isCloakingDisallowed)
        // 375 times the POST_MULTIPLY multiplier of 0.5.
        assertEquals(187.5, velocity)
        engine.setEnabled(environment, false)
        assertEquals(375.0, velocity)
        engine.setEnabled(environment, true)
        engine.remove(environment)
        assertEquals(375.0, velocity)
    }

    @Test
    fun `a subsystem's bonuses fall back through the races and its effects reach the ship`() {
        // The ship has 2 high slots, so the third launcher is legal only with the subsystem's
        // extra slot.
        val launchers = List(3) { engine.fitModule(fit, TestData.launcher) }
        val subsystem = engine.fitSubsystem(fit, TestData.subsystem)
        // The type carries only subsystemBonusCaldariCore and subsystemBonusGallenteCore2. Index 0
        // can therefore come only from the Caldari list and index 1 only from the Gallente one,
        // and there is no third core bonus and no offensive bonus.
        assertEquals(5.0, subsystem.coreBonusProperty(0)!!.value)
        assertEquals(7.0, subsystem.coreBonusProperty(1)!!.value)
        assertNull(subsystem.coreBonusProperty(2))
        assertNull(subsystem.offensiveBonusProperty(0))
        // The ship's 2 high slots plus the subsystem's 1, added by its ADD effect.
        assertEquals(3.0, fit.ship.property(TestData.hiSlots).value)
        assertTrue(launchers.all { it.isFittedLegally })
        engine.remove(subsystem)
        // Back at 2 slots, the third launcher is no longer legal.
        assertFalse(launchers[2].isFittedLegally)
    }

    @Test
    fun `a tactical mode applies its effects until another replaces it`() {
        val speedMode = engine.setTacticalMode(fit, TestData.speedMode)!!
        assertEquals(0.5, speedMode.velocityBonusDiv!!.value)
        // 375 divided by the mode's 0.5 (POST_DIVIDE).
        assertEquals(750.0, velocity)
        // SET overwrites whatever came before it.
        engine.setTacticalMode(fit, TestData.anchoredMode)
        assertEquals(0.0, velocity)
        // Null clears the mode and all of its effects.
        engine.setTacticalMode(fit, null)
        assertEquals(375.0, velocity)
        assertNull(fit.tacticalMode)
    }

    @Test
    fun `cargo holds an amount of an item type`() {
        val cargoItem = engine.addCargo(fit, TestData.missile, 10)
        // Every test type has a volume of 2.5, so 10 missiles take 25 and 4 take 10.
        assertEquals(25.0, cargoItem.volume)
        engine.setCargoAmount(cargoItem, 4)
        assertEquals(10.0, cargoItem.volume)
        // Cargo puts no effects on the ship.
        assertEquals(375.0, velocity)
        engine.remove(cargoItem)
        assertEquals(emptyList(), fit.cargo)
    }
}
