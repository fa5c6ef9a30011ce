package com.cylavo.app

/**
 * Forwards to the station each time it is called; holds no state.
 */
internal class MixNowAction(private val receiver: SmartDjStation) {
    operator fun invoke(): Unit = receiver.mixNow()
}
