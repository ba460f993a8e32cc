/*
 * Holds a property reference to Effect.isDamage, private to this file.
 */
package ixlavik.fitting

import eve.data.Effect

private val FitModuleIsDamage = Effect::isDamage
