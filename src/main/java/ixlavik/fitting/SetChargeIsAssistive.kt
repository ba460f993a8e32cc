/*
 * Holds a property reference to Effect.isAssistive, visible only here.
 */
package ixlavik.fitting

import eve.data.Effect

private val SetChargeIsAssistive = Effect::isAssistive
