/*
 * Wraps the station's energy-entry selector toggle as a callback with no arguments.
 */
package com.cylavo.app

internal class ToggleEnergyEntrySelectorAction(private val station: SmartDjStation) : () -> Unit {
    override fun invoke() = station.toggleEnergyEntrySelector()
}
