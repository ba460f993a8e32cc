/*
 * Tests the four kinds of link one fit can put on another: hostile, friendly, command and damage.
 * Each test fits modules on the source and links it to the target through the engine. It checks
 * the target ship's speed (375 with no link) or its listed applied effects, then removes the link
 * and checks that everything returns. The source's own ship is checked too, to show that these
 * effects land on the target only.
 */
package ixlavik.fitting

import ixlavik.fitting.TestData.allSkillsAt5
import ixlavik.fitting.TestData.maxVelocity
import ixlavik.fitting.items.Module.State
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RemoteEffectsTest {
    private val engine = TestData.engine()
    private val source = engine.newFit(TestData.ship, allSkillsAt5)
    private val target = engine.newFit(TestData.ship, allSkillsAt5)
    private val targetVelocity get() = target.ship.property(maxVelocity)

    @Test
    fun `a hostile effect applies the source's active offensive effects until it is removed`() {
        val web = engine.fitModule(source, TestData.web)
        val effect = engine.addHostileEffect(source, target)
        assertEquals(listOf(effect), target.hostileEffects)
        assertEquals(375.0, targetVelocity.value)
        // An inactive web does nothing through the link; activating it halves the target's speed,
        // −50%.
        engine.setModuleState(web, State.ACTIVE)
        assertEquals(187.5, targetVelocity.value)
        // The web's modifier on the target carries the hostile effect as its context, tying it to
        // this link.
        assertEquals(listOf(effect), targetVelocity.incomingModifiers.filter { it.modifyingProperty.item == web }.map { it.contextEffect })
        assertEquals(375.0, source.ship.property(maxVelocity).value)
        // The link follows the source's modules: a removed web stops acting, and a web fitted
        // after the link was made acts at once.
        engine.remove(web)
        assertEquals(375.0, targetVelocity.value)
        engine.setModuleState(engine.fitModule(source, TestData.web), State.ACTIVE)
        assertEquals(187.5, targetVelocity.value)
        // Removing the link ends the slowdown even with the web still active, and drops the link
        // from the target's list.
        engine.removeHostileEffect(effect)
        assertEquals(375.0, targetVelocity.value)
        assertEquals(emptyList(), target.hostileEffects)
    }

    @Test
    fun `a friendly effect applies the source's assistive effects`() {
        engine.fitModule(source, TestData.remoteBooster, State.ACTIVE)
        engine.fitModule(source, TestData.web, State.ACTIVE)
        val effect = engine.addFriendlyEffect(source, target)
        // Only the assistive remote booster applies, giving 375 × 1.2; the web is active but
        // offensive, so it is left out.
        assertEquals(450.0, targetVelocity.value)
        engine.removeFriendlyEffect(effect)
        assertEquals(375.0, targetVelocity.value)
    }

    @Test
    fun `a command effect sets the target's warfare buffs, whose effects reach its ship`() {
        engine.fitModule(source, TestData.commandBurst, State.ACTIVE)
        val effect = engine.addCommandEffect(source, target)
        // The burst's SET_MAX_ABS puts its burstStrength of 20 into the target's warfare buffs.
        // Their own ALWAYS effect then raises ship speed 20%: 375 × 1.2 = 450.
        assertEquals(20.0, target.warfareBuffs.warfareSpeedFactorBonus.value)
        assertEquals(450.0, targetVelocity.value)
        // The burst does not reach the source's own ship.
        assertEquals(375.0, source.ship.property(maxVelocity).value)
        engine.removeCommandEffect(effect)
        // The bonus drops back to the warfare buffs type's 0.
        assertEquals(0.0, target.warfareBuffs.warfareSpeedFactorBonus.value)
        assertEquals(375.0, targetVelocity.value)
    }

    @Test
    fun `a damage effect lists the source's damage effects on the target while it stands`() {
        val gun = engine.fitModule(source, TestData.gun, State.ACTIVE)
        val effect = engine.addDamageEffect(source, target)
        // Built afresh from the gun's first effect, so the checks below find it by equality with
        // the listed one.
        val applied = AppliedEffect(TestData.eveData.effects[TestData.gun.effectReferences[0]], gun)
        assertEquals(listOf(applied), effect.appliedEffects)
        assertTrue(applied in target.ship.appliedEffects)
        engine.removeDamageEffect(effect)
        assertTrue(applied !in target.ship.appliedEffects)
        assertEquals(emptyList(), target.damageEffects)
    }
}
