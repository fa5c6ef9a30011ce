/*
 * Invocable action that forwards directly to the station's clearSelection method.
 */
package com.cylavo.app

internal class ClearSelectionAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.clearSelection()
}
