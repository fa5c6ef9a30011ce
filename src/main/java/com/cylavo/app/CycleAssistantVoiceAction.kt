/*
 * Invocable action that forwards to the station's cycleAssistantSystemVoice method.
 */
package com.cylavo.app

internal class CycleAssistantVoiceAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.cycleAssistantSystemVoice()
}
