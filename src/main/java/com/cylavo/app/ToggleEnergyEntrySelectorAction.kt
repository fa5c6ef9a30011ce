package com.cylavo.app

/**
 * Wraps toggleEnergyEntrySelector as a no-argument callback bound to one station.
 */
internal class ToggleEnergyEntrySelectorAction(private val receiver: SmartDjStation) : () -> Unit {
    override fun invoke() = receiver.toggleEnergyEntrySelector()
}
