/*
 * Invocable action that forwards directly to the station's toggleCompleteTrackMix method.
 */
package com.cylavo.app

internal class ToggleCompleteTrackMixAction(private val station: SmartDjStation) {
      operator fun invoke(): Unit = station.toggleCompleteTrackMix()
}
