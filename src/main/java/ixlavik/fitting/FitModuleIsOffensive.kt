/*
 * Holds a property reference to Effect.isOffensive, private to this file.
 */
package ixlavik.fitting

import eve.data.Effect

private val FitModuleIsOffensive = Effect::isOffensive
