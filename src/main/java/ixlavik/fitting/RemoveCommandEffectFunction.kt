/*
 * Delegates to the given engine's removeCommandEffect as a one-argument function.
 */
package ixlavik.fitting

private class RemoveCommandEffectFunction(receiver: FittingEngine) :
    Function1<RemoteEffect, Unit> by receiver::removeCommandEffect
