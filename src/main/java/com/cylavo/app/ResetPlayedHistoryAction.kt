/*
 * Invocable action that forwards directly to the station's resetPlayedHistory method.
 */
package com.cylavo.app

internal class ResetPlayedHistoryAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.resetPlayedHistory()
}
