/*
 * Invocable action that stops the station by calling its stop method.
 */
package com.cylavo.app

internal class StopStationAction(private val station: SmartDjStation) {
      operator fun invoke(): Unit = station.stop()
}
