package com.cylavo.app

/**
 * Wraps toggleHarmonicRandom as a no-argument callback bound to one station.
 */
internal class ToggleHarmonicRandomAction(private val receiver: SmartDjStation) : () -> Unit {
    override fun invoke() = receiver.toggleHarmonicRandom()
}
