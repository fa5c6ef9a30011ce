/*
 * Sends a download format to the remote account and ignores any failure.
 */
package com.cylavo.app

internal class AccountFormatSaveJob(private val format: String) {
    suspend fun saveFormat() {
                runCatching { updateRemoteDownloadFormat(format) }
    }
}
