/*
 * Delegates to the given engine's removeFriendlyEffect as a one-argument function.
 */
package ixlavik.fitting

private class RemoveFriendlyEffectFunction(receiver: FittingEngine) :
    Function1<RemoteEffect, Unit> by receiver::removeFriendlyEffect
