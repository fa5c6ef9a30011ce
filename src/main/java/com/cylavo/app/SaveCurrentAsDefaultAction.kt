/*
 * Invocable action that forwards directly to the station's saveCurrentAsDefault method.
 */
package com.cylavo.app

internal class SaveCurrentAsDefaultAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.saveCurrentAsDefault()
}
