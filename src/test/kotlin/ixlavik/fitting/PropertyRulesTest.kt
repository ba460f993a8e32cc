/*
 * Tests the rules for computing a property: clamping to bounding properties, the result of each
 * modifier operation, stacking penalties, and drone groups that apply a modifier once per drone.
 * Most tests build PropertyModifier objects directly on the ship's maxVelocity and set the
 * modifying property's computedValue by hand. They then call apply on a base of 200 with a
 * stacking index. They read the returned newValue, overwrites flag and stackingIndexIncrease
 * rather than going through the engine.
 */
package ixlavik.fitting

import eve.data.AttributeModifier.Operation
import ixlavik.fitting.TestData.allSkillsAt5
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PropertyRulesTest {
    private val engine = TestData.engine()
    private val fit = engine.newFit(TestData.ship, allSkillsAt5)

    @Test
    fun `properties are held within their max and min bounding properties`() {
        // shieldCapacityLimit is not on the ship: it comes in at its default value, 50.
        assertEquals(50.0, fit.ship.property(TestData.shieldCapacity).value)
        assertEquals(50.0, fit.ship.property(TestData.shieldCapacityLimit).value)
        // The ship's capacitor of 5 is raised to its capacitorFloor of 20, a min bound the ship
        // does carry. The shield's 80 above was cut to its limit of 50.
        assertEquals(20.0, fit.ship.property(TestData.capacitor).value)
    }

    /**
     * Builds an always-active modifier of the ship's maxVelocity by the given property. In the
     * drone test, group 0 leaves MULTIPLY_PERCENT unpenalized, while group 1 penalizes
     * ADD_PERCENT.
     */
    private fun modifier(operation: Operation, modifying: AttributeProperty<*>, stackingPenaltyGroup: Int = 0) =
        PropertyModifier(operation, modifying, fit.ship.property(TestData.maxVelocity), null, AlwaysActiveActivator, stackingPenaltyGroup, null)

    @Test
    fun `apply gives each operation's result`() {
        // hiSlots only holds a value of 10, set straight into computedValue.
        val ten = fit.ship.property(TestData.hiSlots).also { it.computedValue = 10.0 }
        val expected = mapOf(
            Operation.PRE_MULTIPLY to 2000.0, Operation.POST_MULTIPLY to 2000.0, Operation.ADD to 210.0,
            Operation.SUBTRACT to 190.0, Operation.ADD_PERCENT to 220.0, Operation.MULTIPLY_PERCENT to 20.0,
            Operation.POST_DIVIDE to 20.0, Operation.SET to 10.0, Operation.SET_MAX_ABS to 200.0,
            Operation.COERCE_AT_LEAST to 200.0, Operation.COERCE_AT_MOST to 10.0, Operation.NONE to 200.0, Operation.UNHANDLED to 200.0,
        )
        assertEquals(Operation.entries.toSet(), expected.keys)
        // Starting from 200 with a modifier of 10: PRE_MULTIPLY and POST_MULTIPLY give 200 × 10,
        // ADD_PERCENT gives 200 × 1.1 and MULTIPLY_PERCENT gives 200 × 10 / 100. POST_DIVIDE gives
        // 200 / 10, and SET_MAX_ABS keeps 200 because |200| > |10|. NONE and UNHANDLED leave the
        // value alone.
        for ((operation, value) in expected) assertEquals(value, modifier(operation, ten).apply(200.0, 0).newValue, 1e-9, "$operation")
        // SET always overwrites; SET_MAX_ABS overwrites only when the modifier's 10 wins, as it
        // does over −3.
        assertTrue(modifier(Operation.SET, ten).apply(200.0, 0).overwrites)
        assertFalse(modifier(Operation.SET_MAX_ABS, ten).apply(200.0, 0).overwrites)
        assertTrue(modifier(Operation.SET_MAX_ABS, ten).apply(-3.0, 0).overwrites)
    }

    @Test
    fun `stacking penalties reduce each further modifier`() {
        val ten = fit.ship.property(TestData.hiSlots).also { it.computedValue = 10.0 }
        // The first modifier in a group is unpenalized; the second keeps about 86.91% of its
        // strength.
        assertEquals(1.0, stackingPenaltyFactor(0))
        assertEquals(0.8691, stackingPenaltyFactor(1), 1e-4)
        // The penalty scales the percentage: 0.1 × factor.
        assertEquals(200 * (1 + 0.1 * stackingPenaltyFactor(1)), modifier(Operation.ADD_PERCENT, ten, 1).apply(200.0, 1).newValue, 1e-9)
        val multiplier = fit.ship.property(TestData.lowSlots).also { it.computedValue = 1.2 }
        // For a multiplier, only the part above 1 (here 0.2) is scaled, at stacking index 2.
        assertEquals(200 * (1 + 0.2 * stackingPenaltyFactor(2)), modifier(Operation.POST_MULTIPLY, multiplier, 1).apply(200.0, 2).newValue, 1e-9)
        // MULTIPLY_PERCENT of 10 takes 90% off, and it is that 0.9 reduction that gets scaled.
        assertEquals(200 * (1 - 0.9 * stackingPenaltyFactor(1)), modifier(Operation.MULTIPLY_PERCENT, ten, 1).apply(200.0, 1).newValue, 1e-9)
    }

    @Test
    fun `a drone group applies its modifiers once for each drone`() {
        // A group of 3 drones whose bonus is set by hand to 10.
        val droneGroup = engine.addDroneGroup(fit, TestData.drone, 3)
        val bonus = droneGroup.property(TestData.signatureRadiusBonus).also { it.computedValue = 10.0 }
        val add = modifier(Operation.ADD, bonus)
        // 3 × 10 is added, and the stacking index moves on by 3, one per drone.
        assertEquals(230.0, add.apply(200.0, 0).newValue)
        assertEquals(3, add.apply(200.0, 0).stackingIndexIncrease)
        // Starting at index 0, the first drone's 10% is unpenalized and the next two take factors
        // 1 and 2.
        assertEquals(200 * 1.1 * (1 + 0.1 * stackingPenaltyFactor(1)) * (1 + 0.1 * stackingPenaltyFactor(2)), modifier(Operation.ADD_PERCENT, bonus, 1).apply(200.0, 0).newValue, 1e-9)
        // In group 0 the three applications of 10% are not penalized.
        assertEquals(200 * 0.1 * 0.1 * 0.1, modifier(Operation.MULTIPLY_PERCENT, bonus).apply(200.0, 0).newValue, 1e-9)
        // Resizing returns true for a modifier from the group that acts on another item; 5 drones
        // then add 50.
        assertTrue(add.setDroneGroupSize(5))
        assertEquals(250.0, add.apply(200.0, 0).newValue)
        // A modifier acting on the group's own property is not multiplied: resizing returns false
        // and it applies once.
        val onItself = PropertyModifier(Operation.ADD, bonus, droneGroup.property(TestData.signatureRadiusBonus), null, AlwaysActiveActivator, 0, null)
        assertFalse(onItself.setDroneGroupSize(5))
        assertEquals(210.0, onItself.apply(200.0, 0).newValue)
    }
}
