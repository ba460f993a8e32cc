/*
 * Tests the engine on whole fits: the values of a new fit with and without skills, and whether the
 * lazy, precomputed and combined forms of FittingEngineData agree. It also checks that precomputed
 * data alone fails on a type it lacks, and that changes to the skill set or to a modifying
 * property reach the ship's velocity. Each test works on the engine that its own test class
 * instance builds.
 */
package ixlavik.fitting

import ixlavik.fitting.TestData.afterburner
import ixlavik.fitting.TestData.afterburnerSkill
import ixlavik.fitting.TestData.allSkillsAt5
import ixlavik.fitting.TestData.eveData
import ixlavik.fitting.TestData.maxVelocity
import ixlavik.fitting.TestData.navigation
import ixlavik.fitting.TestData.speedFactor
import ixlavik.fitting.items.Module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EngineTest {
    private val engine = TestData.engine()

    @Test
    fun `a new fit starts from its types' values with the skills' bonuses`() {
        val fit = engine.newFit(TestData.ship, SkillSet(mapOf(navigation to 5)))
        assertSame(fit, fit.character.fit)
        assertSame(fit, fit.warfareBuffs.fit)
        // With no skills the velocity is 300, so Navigation at level 5 adds 25%: 300 × 1.25 = 375.
        assertEquals(375.0, fit.ship.property(maxVelocity).value)
        assertEquals(300.0, engine.newFit(TestData.ship, SkillSet(emptyMap())).ship.property(maxVelocity).value)
    }

    @Test
    fun `the three forms of FittingEngineData give the same fits`() {
        val forms = listOf(
            FittingEngineData.Lazy(eveData),
            FittingEngineData.Precomputed(eveData),
            FittingEngineData.Precomputed(eveData) withFallback FittingEngineData.Lazy(eveData),
        )
        val values = forms.map { data ->
            val engine = FittingEngine(data)
            val fit = engine.newFit(TestData.ship, allSkillsAt5)
            engine.fitModule(fit, afterburner, Module.State.ACTIVE)
            val charge = engine.setCharge(engine.fitModule(fit, TestData.launcher), TestData.missile)!!
            val implant = engine.addImplant(fit, TestData.implant)
            listOf(fit.ship.property(maxVelocity).value, charge.property(TestData.emDamage).value, implant.property(TestData.velocityBonus).value)
        }
        // With all skills at 5, the afterburner's speedFactor of 125 gives × 2.25, and the
        // implant's velocityBonus of 10 gives a further × 1.1.
        assertEquals(listOf(375 * 2.25 * 1.1, 150.0, 10.0), values[0])
        assertEquals(values[0], values[1])
        assertEquals(values[0], values[2])
    }

    @Test
    fun `data without modifiers for a type fails with missingEngineData`() {
        val engine = FittingEngine(FittingEngineData.Precomputed(eveData))
        val fit = engine.newFit(TestData.ship, allSkillsAt5)
        val error = assertFailsWith<IllegalStateException> { engine.addDroneGroup(fit, TestData.drone, 1) }
        // Only the message is checked, so it must keep naming the lazy fallback.
        assertTrue("Precomputed data should be combined with a lazy fallback" in error.message!!)
    }

    @Test
    fun `changing the skill set changes the values`() {
        val fit = engine.newFit(TestData.ship, allSkillsAt5)
        engine.setSkillSet(fit.character, SkillSet(mapOf(navigation to 1)))
        // At level 1, Navigation adds 5%: 300 × 1.05 = 315. The tolerance covers floating-point
        // rounding.
        assertEquals(315.0, fit.ship.property(maxVelocity).value, 1e-9)
        engine.setSkillSet(fit.character, SkillSet(emptyMap()))
        assertEquals(300.0, fit.ship.property(maxVelocity).value)
    }

    @Test
    fun `a modifier whose modifying property is itself modified applies its current value`() {
        val fit = engine.newFit(TestData.ship, allSkillsAt5)
        val module = engine.fitModule(fit, afterburner, Module.State.ACTIVE)
        assertEquals(125.0, module.property(speedFactor).value)
        assertEquals(375 * 2.25, fit.ship.property(maxVelocity).value)
        engine.setSkillSet(fit.character, SkillSet(mapOf(navigation to 5, afterburnerSkill to 1)))
        // With the afterburner skill at level 1, the module's speedFactor drops from 125 to 105.
        // The ship's velocity follows with × 2.05, though the module itself is not touched.
        assertEquals(105.0, module.property(speedFactor).value)
        assertEquals(375 * 2.05, fit.ship.property(maxVelocity).value, 1e-9)
    }
}
