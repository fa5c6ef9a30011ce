package com.cylavo.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class AutoMixPlaybackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(
            context: Context,
            status: String,
            source: String = "automix",
            artist: String = "",
            coverUrl: String = "",
            playing: Boolean = true,
            durationMs: Long = 0L,
            positionMs: Long = 0L
        ): Unit = TODO("The media notification and system controls")

        fun stopIfIdle(context: Context): Unit = TODO("The media notification and system controls")
    }
}
