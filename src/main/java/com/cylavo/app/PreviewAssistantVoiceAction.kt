/*
 * Invocable action that forwards to the station's previewAssistantVoice method.
 */
package com.cylavo.app

internal class PreviewAssistantVoiceAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.previewAssistantVoice()
}
