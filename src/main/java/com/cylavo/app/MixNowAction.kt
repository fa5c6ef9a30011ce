/*
 * Invocable action that asks the station to mix immediately through mixNow.
 */
package com.cylavo.app

internal class MixNowAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.mixNow()
}
