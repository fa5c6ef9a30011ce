package com.cylavo.app

/**
 * Calling it forwards to the station; no history is held here.
 */
internal class ResetPlayedHistoryAction(private val receiver: SmartDjStation) {
    operator fun invoke(): Unit = receiver.resetPlayedHistory()
}
