/*
 * Invocable action that forwards directly to the station's restoreRecommendedDefaults method.
 */
package com.cylavo.app

internal class RestoreRecommendedDefaultsAction(private val station: SmartDjStation) {
    operator fun invoke(): Unit = station.restoreRecommendedDefaults()
}
