/*
 * Base for every item the fitting engine tracks, pairing an item type with the engine that owns
 * it. Its properties start from the type's attribute values. The fitting-legality reason and
 * applied effects live in state objects from the engine's factory, and only code in this module
 * can write them.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Attributes
import eve.data.EveItemType

abstract class EveItem<out T : EveItemType>(internal val fittingEngine: FittingEngine, val type: T) {
    protected val attributes: Attributes get() = fittingEngine.eveData.attributes
    internal val stateFactory get() = fittingEngine.stateFactory

    val name get() = type.name
    internal val effectReferences get() = type.effectReferences

    fun <T : Any> property(attribute: Attribute<T>) = properties[attribute]
    fun <T : Any> propertyOrNull(attribute: Attribute<T>) = properties.getOrNull(attribute)
    internal val properties = Properties(this, attributes, type.attributeValues)

    private val illegalFittingReasonState = stateFactory.mutableStateOf<String?>(null)
    var illegalFittingReason by illegalFittingReasonState
        internal set
    /**
     * Any non-null reason, even an empty one, marks the item as illegally fitted.
     */
    val isFittedLegally get() = illegalFittingReason == null

    private val appliedEffectsState = stateFactory.mutableStateOf(emptyList<AppliedEffect>())
    var appliedEffects by appliedEffectsState
        internal set

    internal val removalInfo = ItemRemovalInfo()

    override fun toString() = "$name (${this::class.simpleName})"
}
