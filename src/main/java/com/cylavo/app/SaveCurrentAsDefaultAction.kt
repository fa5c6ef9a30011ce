package com.cylavo.app

/**
 * Holds only the station, so repeated calls simply repeat the save.
 */
internal class SaveCurrentAsDefaultAction(private val receiver: SmartDjStation) {
    operator fun invoke(): Unit = receiver.saveCurrentAsDefault()
}
