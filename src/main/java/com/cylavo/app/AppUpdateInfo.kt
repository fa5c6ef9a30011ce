/*
 * Carries an update's version code and name, APK URL, SHA-256 hash string and release notes.
 */
package com.cylavo.app

internal data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val notes: String
)
