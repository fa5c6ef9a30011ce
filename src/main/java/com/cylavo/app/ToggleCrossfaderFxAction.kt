/*
 * Wraps the station's crossfader FX toggle as a callback with no arguments.
 */
package com.cylavo.app

internal class ToggleCrossfaderFxAction(private val station: SmartDjStation) : () -> Unit {
    override fun invoke() = station.toggleCrossfaderFx()
}
