/*
 * Invocable action that toggles the bound track's selection on the given station.
 */
package com.cylavo.app

internal class ToggleTrackSelectionAction(private val station: SmartDjStation,private val track: Track) {
      operator fun invoke(): Unit = station.toggleSelection(track)
}
