/*
 * Wraps the station's assistant-interaction toggle as a callback with no arguments.
 */
package com.cylavo.app

internal class ToggleAssistantInteractionAction(private val station: SmartDjStation) : () -> Unit {
    override fun invoke() = station.toggleAssistantInteraction()
}
