/*
 * Keeps a single MediaSession and a single notification in companion-object state shared across
 * the process. start(), called by whichever source plays, refreshes both, posts the notification
 * and asks the system to start this service. onStartCommand then promotes the service to the
 * foreground using that stored notification, so start() has to run first. Notification buttons and
 * session callbacks both reach control(), which routes by the current source to the radio, AutoMix
 * or library runtime; only the library gets previous, next and seek. stopIfIdle ends the service
 * and cancels the notification once none of the three runtimes is active.
 */
package com.cylavo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder

/**
 * Foreground service of type media playback for whichever source plays: a media-style
 * notification and a MediaSession with the title, artist, state, duration and position, whose
 * controls reach that source's runtime.
 */
class AutoMixPlaybackService : Service() {
    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Handles both the plain start from start(), which has no action, and the notification
     * buttons' intents, which carry one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is forwarded to the current source first, so that the idle check after it can see
        // that source as inactive; stopSelf runs even if another source keeps the notification up.
        if (intent?.action == ACTION_STOP) {
            control(ACTION_STOP)
            stopIfIdle(this)
            stopSelf()
            return START_NOT_STICKY
        }
        // Every other action goes to control(); the plain start intent has a null action and is
        // skipped.
        intent?.action?.let(::control)
        // Promotes the service to the foreground with the latest notification on each command; if
        // start() has not built one yet, nothing is promoted.
        notification?.let { startForeground(NOTIFICATION_ID, it, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) }
        // The service is not recreated by the system after its process is killed.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "playback"
        /**
         * The same ID is used by notify, startForeground and cancel, so all three address one
         * notification.
         */
        private const val NOTIFICATION_ID = 7
        const val ACTION_TOGGLE = "com.cylavo.app.action.TOGGLE"
        const val ACTION_NEXT = "com.cylavo.app.action.NEXT"
        const val ACTION_PREVIOUS = "com.cylavo.app.action.PREVIOUS"
        const val ACTION_STOP = "com.cylavo.app.action.STOP"

        /**
         * Held in the companion so one session is created on the first start() and reused by every
         * later call and service instance.
         */
        private var session: MediaSession? = null
        private var notification: Notification? = null

        /** "radio", "automix" or "library": whose controls the notification shows. */
        internal var source = ""
            /**
             * Only start() changes it, and control() reads it when each command arrives.
             */
            private set

        /**
         * Shows what plays. A blank [source] means the library player when it holds a track, else
         * the DJ (one source sounds at a time, so the other one holds none).
         */
        fun start(
            context: Context,
            status: String,
            source: String = "",
            artist: String = "",
            coverUrl: String = "",
            playing: Boolean = true,
            durationMs: Long = 0L,
            positionMs: Long = 0L
        ) {
            val app = context.applicationContext
            // A blank source resolves at call time: library if DemoPlayerRuntime holds a track,
            // otherwise automix.
            this.source = source.ifBlank { if (DemoPlayerRuntime.hasTrack()) "library" else "automix" }
            // The callback is installed only once, but it routes through control(), which reads
            // source on each call, so it follows later source changes.
            val session = session ?: MediaSession(app, "CylaVo").also { created ->
                created.setCallback(object : MediaSession.Callback() {
                    override fun onPlay() = control(ACTION_TOGGLE)
                    override fun onPause() = control(ACTION_TOGGLE)
                    override fun onSkipToNext() = control(ACTION_NEXT)
                    override fun onSkipToPrevious() = control(ACTION_PREVIOUS)
                    override fun onStop() = control(ACTION_STOP)
                    override fun onSeekTo(pos: Long) {
                        // Seeking is honoured only for the library, which is also the only source
                        // that advertises ACTION_SEEK_TO below.
                        if (this@Companion.source == "library") DemoPlayerRuntime.seekToMillis(pos)
                    }
                })
                session = created
            }
            val library = this.source == "library"
            session.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, status)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, coverUrl)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                    .build()
            )
            // Skip and seek actions are offered only for the library. Paused uses speed 0 so the
            // system stops advancing the position shown, while playing uses speed 1.
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or
                            (if (library) PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO else 0L)
                    )
                    .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, if (playing) 1f else 0f)
                    .build()
            )
            // An inactive session (as left by stopIfIdle) is turned back on here.
            session.isActive = true

            val manager = app.getSystemService(NotificationManager::class.java)!!
            // Called on every start(); creating a channel that already exists with the same ID
            // does not create a second one.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Reproducción", NotificationManager.IMPORTANCE_LOW))
            // Each button is a service PendingIntent with its own request code, and carries its
            // action back into onStartCommand.
            fun action(label: String, action: String, code: Int) = Notification.Action.Builder(
                null, label,
                PendingIntent.getService(app, code, Intent(app, AutoMixPlaybackService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)
            ).build()
            // listOfNotNull drops the library-only buttons, so radio or automix get [toggle, stop]
            // and the library gets [previous, toggle, next, stop].
            val actions = listOfNotNull(
                if (library) action("Anterior", ACTION_PREVIOUS, 1) else null,
                action(if (playing) "Pausar" else "Reproducir", ACTION_TOGGLE, 2),
                if (library) action("Siguiente", ACTION_NEXT, 3) else null,
                action("Detener", ACTION_STOP, 4),
            )
            // Compact view shows at most the first three buttons: previous, toggle and next for
            // the library, or toggle and stop otherwise. The notification is ongoing only while
            // playing, so a paused one can be swiped away.
            notification = Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(status)
                .setContentText(artist)
                .setOngoing(playing)
                .setContentIntent(PendingIntent.getActivity(app, 0, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(*actions.indices.take(3).toIntArray()))
                .apply { actions.forEach(::addAction) }
                .build()
            // Posted directly, so the notification updates even when the service is already in the
            // foreground.
            manager.notify(NOTIFICATION_ID, notification)
            // startForegroundService can throw, for example when the app may not start a
            // foreground service from the background; the failure is swallowed and the
            // notification posted above stays.
            runCatching { app.startForegroundService(Intent(app, AutoMixPlaybackService::class.java)) }
        }

        /** Ends the service and its notification when no source is playing or loading. */
        fun stopIfIdle(context: Context) {
            // Any active or loading source keeps the service and notification alive.
            if (DemoPlayerRuntime.isActive() || AutoMixRuntime.isActive() || LiveRadioRuntime.isActive()) return
            val app = context.applicationContext
            app.stopService(Intent(app, AutoMixPlaybackService::class.java))
            app.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
            // The session is kept but deactivated, so the next start() reuses it; the notification
            // is cleared so a later command cannot promote the service with stale content.
            session?.isActive = false
            notification = null
        }

        /**
         * Radio and automix handle only toggle and stop, so next and previous do nothing for them;
         * "library" and a still-blank source fall to the library player.
         */
        private fun control(action: String) {
            when (source) {
                "radio" -> when (action) {
                    ACTION_TOGGLE -> LiveRadioRuntime.toggleFromSystemPlayer()
                    ACTION_STOP -> LiveRadioRuntime.stopFromService()
                }
                "automix" -> when (action) {
                    ACTION_TOGGLE -> AutoMixRuntime.toggleFromSystemPlayer()
                    ACTION_STOP -> AutoMixRuntime.stopFromService()
                }
                else -> when (action) {
                    ACTION_TOGGLE -> DemoPlayerRuntime.toggleFromSystemPlayer()
                    ACTION_NEXT -> DemoPlayerRuntime.nextFromSystemPlayer()
                    ACTION_PREVIOUS -> DemoPlayerRuntime.previousFromSystemPlayer()
                    ACTION_STOP -> DemoPlayerRuntime.stopFromService()
                }
            }
        }
    }
}
