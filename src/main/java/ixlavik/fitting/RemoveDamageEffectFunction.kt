/*
 * Delegates to the given engine's removeDamageEffect as a one-argument function.
 */
package ixlavik.fitting

private class RemoveDamageEffectFunction(receiver: FittingEngine) :
    Function1<DamageEffect, Unit> by receiver::removeDamageEffect
