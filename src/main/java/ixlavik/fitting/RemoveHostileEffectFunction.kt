/*
 * Delegates to the given engine's removeHostileEffect as a one-argument function.
 */
package ixlavik.fitting

private class RemoveHostileEffectFunction(receiver: FittingEngine) :
    Function1<RemoteEffect, Unit> by receiver::removeHostileEffect
