/*
 * Builds one AttributeProperty for each attribute value of an item, keyed by attribute id, then in
 * a second pass links every property to its max and min bounding properties. A bounding attribute
 * the item has no value for is added with that attribute's default value. Each bounding property
 * records the bounded one among the properties it affects. After construction, the typed and
 * id-based lookups and forEach all read this one map.
 */
package ixlavik.fitting

import androidx.collection.MutableIntObjectMap
import eve.data.Attribute
import eve.data.AttributeValues
import eve.data.Attributes

class Properties(
    item: EveItem<*>,
    attributes: Attributes,
    attributeValues: AttributeValues,
) {

    private val propertyByAttributeId: MutableIntObjectMap<AttributeProperty<out Any?>>

    init {
        propertyByAttributeId = MutableIntObjectMap(attributeValues.size)

        for (attributeValue in attributeValues) {
            val attribute = attributes[attributeValue.attributeId]
            propertyByAttributeId[attributeValue.attributeId] =
                AttributeProperty(item, attribute, attributeValue.value)
        }

        // Linking waits until every value property exists, so getOrPut finds a bound the item
        // carries. Linking in the first loop could make a default-valued bound that a later value
        // then overwrites in the map, leaving the link on a dropped instance.
        for (attributeValue in attributeValues) {
            val attribute = attributes[attributeValue.attributeId]
            val property = propertyByAttributeId[attribute.id]!!

            attribute.maxAttributeId?.let { maxAttributeId ->
                property.maxValueProperty =
                    linkBoundingProperty(attributes, item, maxAttributeId, property)
            }

            // A property can have both bounds. Each bounding property collects every property it
            // bounds, so one max attribute shared by several attributes affects all of them.
            attribute.minAttributeId?.let { minAttributeId ->
                property.minValueProperty =
                    linkBoundingProperty(attributes, item, minAttributeId, property)
            }
        }
    }

    // Returns the bounding property (creating it with the attribute's default value if missing)
    // and registers the bounded property as affected by it.
    private fun linkBoundingProperty(
        attributes: Attributes,
        item: EveItem<*>,
        boundingAttributeId: Int,
        boundedProperty: AttributeProperty<*>,
    ): AttributeProperty<*> {
        val boundingProperty =
            propertyByAttributeId.getOrPut(boundingAttributeId) {
                val boundingAttribute = attributes[boundingAttributeId]
                AttributeProperty(item, boundingAttribute, boundingAttribute.defaultValue)
            }
        boundingProperty.propertiesAffectedByThisOrCreate().add(boundedProperty)
        return boundingProperty
    }

    internal operator fun <T : Any> get(attribute: Attribute<T>): AttributeProperty<T> {
        // The unchecked cast relies on each entry having been built from the attribute with the
        // same id. It throws IllegalArgumentException when the item has neither a value nor a
        // bounding link for the attribute.
        @Suppress("UNCHECKED_CAST")
        return propertyByAttributeId[attribute.id] as AttributeProperty<T>?
            ?: throw IllegalArgumentException("No property found for attribute $attribute")
    }

    internal fun <T : Any> getOrNull(attribute: Attribute<T>): AttributeProperty<T>? {
        @Suppress("UNCHECKED_CAST")
        return propertyByAttributeId[attribute.id] as AttributeProperty<T>?
    }

    internal fun getOrNull(attributeId: Int): AttributeProperty<*>? {
        return propertyByAttributeId[attributeId]
    }

    /**
     * Visits bounding properties created with default values as well as those taken from the
     * item's values.
     */
    internal fun forEach(block: (AttributeProperty<*>) -> Unit) {
        propertyByAttributeId.forEachValue(block)
    }
}
