/*
 * Holds a property reference to Effect.isOffensive, visible only here.
 */
package ixlavik.fitting

import eve.data.Effect

private val SetChargeIsOffensive = Effect::isOffensive
