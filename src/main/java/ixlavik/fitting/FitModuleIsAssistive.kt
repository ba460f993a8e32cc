/*
 * Holds a property reference to Effect.isAssistive, private to this file.
 */
package ixlavik.fitting

import eve.data.Effect

private val FitModuleIsAssistive = Effect::isAssistive
