/*
 * Tests how modules, charges and drone groups change a fit. Effects come and go with fitting,
 * module state, conditions and drone activity; slots limit legal fitting; and charges get a damage
 * pattern and a missile range. Each test's steps share one fit with all skills at 5, whose base
 * velocity is 375, and the velocity getter rereads it on each access.
 */
package ixlavik.fitting

import ixlavik.fitting.TestData.afterburner
import ixlavik.fitting.TestData.allSkillsAt5
import ixlavik.fitting.TestData.maxVelocity
import ixlavik.fitting.TestData.signatureRadius
import ixlavik.fitting.items.Module.State
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ModulesChargesDronesTest {
    private val engine = TestData.engine()
    private val fit = engine.newFit(TestData.ship, allSkillsAt5)
    private val velocity get() = fit.ship.property(maxVelocity).value

    @Test
    fun `fitting and removing a module adds and takes off its effects`() {
        // Fitted in its default state, the overdrive already raises the velocity by 10%.
        val overdrive = engine.fitModule(fit, TestData.overdrive)
        assertEquals(375 * 1.1, velocity, 1e-9)
        engine.remove(overdrive)
        assertEquals(375.0, velocity)
        assertEquals(emptyList(), fit.modules)
    }

    @Test
    fun `an effect applies from the module state that its category names`() {
        val module = engine.fitModule(fit, afterburner, State.OFFLINE)
        // mapOf keeps this order, so the states are set from lowest to highest. The ACTIVE effect
        // appears at ACTIVE and stays at OVERLOADED.
        val expected = mapOf(State.OFFLINE to 375.0, State.ONLINE to 375.0, State.ACTIVE to 375 * 2.25, State.OVERLOADED to 375 * 2.25)
        for ((state, value) in expected) {
            engine.setModuleState(module, state)
            assertEquals(value, velocity, "$state")
        }
        val rig = engine.fitModule(fit, TestData.speedRig, State.OFFLINE)
        assertEquals(375 * 2.25, velocity)
        engine.setModuleState(rig, State.ONLINE)
        // The afterburner's 125% moves a value of 1 further than the rig's 10%, so the afterburner
        // takes stacking slot 0 and the rig takes slot 1, with factor 0.869.
        assertEquals(375 * 2.25 * (1 + 0.1 * stackingPenaltyFactor(1)), velocity, 1e-9)
    }

    @Test
    fun `an effect with a condition applies only while the item's property has its value`() {
        engine.fitModule(fit, TestData.idleSignalModule)
        assertEquals(35.0, fit.ship.property(signatureRadius).value)
        engine.fitModule(fit, TestData.signalModule)
        assertEquals(45.0, fit.ship.property(signatureRadius).value)
    }

    @Test
    fun `a module beyond the ship's slots of its kind is fitted illegally`() {
        val modules = List(3) { engine.fitModule(fit, TestData.launcher) }
        // The third launcher exceeds the ship's slots of its kind; removing the first makes it
        // legal, with no reason left.
        assertEquals(listOf(true, true, false), modules.map { it.isFittedLegally })
        engine.remove(modules[0])
        assertNull(modules[2].illegalFittingReason)
    }

    @Test
    fun `a charge follows its module and gets its skill modifiers`() {
        val launcher = engine.fitModule(fit, TestData.launcher)
        val missile = engine.setCharge(launcher, TestData.missile)!!
        assertSame(fit, missile.fit)
        assertEquals(listOf(150.0, 0.0, 0.0, 0.0), missile.damagePattern!!.values.toList())
        // The time constant is 1 s, so in t s the missile flies 1000 × (t − 1 + e^−t) m.
        val range = missile.missileRange!!
        // A chance of 0.25 with whole times of 2 s and 3 s means a flight time of 2.25 s, and each
        // range adds the ship's radius of 40.
        assertEquals(1000 * (1 + exp(-2.0)) + 40, range.shorterRange, 1e-9)
        assertEquals(1000 * (2 + exp(-3.0)) + 40, range.longerRange, 1e-9)
        assertEquals(0.25, range.longerRangeChance, 1e-9)

        val kineticMissile = engine.setCharge(launcher, TestData.kineticMissile)!!
        assertSame(kineticMissile, launcher.loadedCharge)
        assertEquals(listOf(0.0, 0.0, 80.0, 0.0), kineticMissile.damagePattern!!.values.toList())
        assertNull(kineticMissile.missileRange)
        assertNull(engine.setCharge(launcher, TestData.probe)!!.damagePattern)
        // Loading null unloads the launcher.
        engine.setCharge(launcher, null)
        assertNull(launcher.loadedCharge)
    }

    @Test
    fun `a drone group applies its effects once for each drone while it is active`() {
        val drones = engine.addDroneGroup(fit, TestData.drone, 5)
        // Each drone adds 1: 35 + 5 = 40, and with 2 drones the radius is 37.
        assertEquals(40.0, fit.ship.property(signatureRadius).value)
        engine.setDroneGroupSize(drones, 2)
        assertEquals(37.0, fit.ship.property(signatureRadius).value)
        engine.setDroneGroupActive(drones, false)
        assertEquals(35.0, fit.ship.property(signatureRadius).value)
        // The group is made active again before removal, so removing it must take off its
        // modifiers by itself.
        engine.setDroneGroupActive(drones, true)
        engine.remove(drones)
        assertEquals(35.0, fit.ship.property(signatureRadius).value)
        assertEquals(emptyList(), fit.droneGroups)
    }

    @Test
    fun `applied effects list what applies to an item now`() {
        val module = engine.fitModule(fit, afterburner)
        // AppliedEffect is a data class, so this new instance equals the one the engine lists for
        // the same effect and module.
        val applied = AppliedEffect(TestData.eveData.effects[afterburner.effectReferences[0]], module)
        assertFalse(applied in fit.ship.appliedEffects)
        engine.setModuleState(module, State.ACTIVE)
        assertTrue(applied in fit.ship.appliedEffects)
        engine.remove(module)
        assertFalse(applied in fit.ship.appliedEffects)
    }
}
