/*
 * Wraps the station's harmonic-random toggle as a callback with no arguments.
 */
package com.cylavo.app

internal class ToggleHarmonicRandomAction(private val station: SmartDjStation) : () -> Unit {
    override fun invoke() = station.toggleHarmonicRandom()
}
