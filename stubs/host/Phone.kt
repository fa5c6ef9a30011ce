// Stand-in for the phone: runs the app inside Robolectric (the app's host here) against the server
// stand-in, draws its Compose content with an ImageComposeScene and plays the device: taps a node
// found by its text, types into a field, lets time pass on the main looper, answers a system
// request with a result, hands on each Toast, reads and presses the media notification, sends the
// form of the page the app opened in the browser and writes PNG screenshots.
package com.cylavo.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.app.Service
import android.media.MediaFormat
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.cylavo.server.StandInServer
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale

@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class Phone(width: Int = 720, private val height: Int = 1560, private val onToast: (String) -> Unit = {}) : AutoCloseable {
    val server: String = StandInServer.start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    private val scene: ImageComposeScene
    private var clockNanos = 0L

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private val speechEngines = mutableSetOf<TextToSpeech>()
    private var toastsShown = ShadowToast.shownToastCount()

    init {
        // The device plays any source it is given for three minutes, and the catalog's own audio
        // for its real length; it decodes raw PCM, which is what it fetched from each WAV.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(180_000, 0) }
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        val catalog = JSONObject(URL("$server/api/catalog").readText()).getJSONArray("tracks")
        (0 until catalog.length()).map { catalog.getJSONObject(it).getString("streamUrl") }.forEach(::feed)
        PhoneStorage.install()
        activity = controller.setup().get()
        scene = ImageComposeScene(
            width = width, height = height, density = Density(2f),
            coroutineContext = Dispatchers.Main, content = checkNotNull(activity.composeContent)
        )
        pass(100)
        until { demoTracks.isNotEmpty() }
    }

    /** Fetches a WAV as a phone's network would and hands its PCM to the media shadows. */
    fun feed(url: String) = feed(DataSource.toDataSource(url), URL(url).readBytes())

    /** Gives the media shadows a WAV's PCM for [source]. */
    fun feed(source: DataSource, bytes: ByteArray) {
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val channels = wav.getShort(22).toInt()
        val rate = wav.getInt(24)
        val bits = wav.getShort(34).toInt()
        val data = wav.array().copyOfRange(44, 44 + wav.getInt(40))
        val pcm = if (bits == 16) data else ByteBuffer.allocate(data.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { data.forEach { putShort((((it.toInt() and 0xFF) - 128) shl 8).toShort()) } }.array()
        val durationMs = pcm.size / 2 / channels * 1000L / rate
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", rate, channels).apply {
            setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
        }, pcm)
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        // Only what is placed on screen: a lazy list keeps the items it may reuse, unplaced.
        return scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    private fun SemanticsNode.strings(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on screen, in drawing order. */
    fun texts(): List<String> = nodes().flatMap { it.strings() }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { node -> node.strings().any { it == text } }
            ?: nodes().firstOrNull { node -> node.strings().any { it.contains(text) } }
            ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    /** Presses and releases at the centre of the first node showing [text], scrolled into view first. */
    fun tap(text: String) {
        var node = find(text)
        val visible = 60f..(height - 220f)
        repeat(10) {
            // positionInRoot is not clipped: it tells how far off screen the node lies.
            val middle = node.positionInRoot.y + node.size.height / 2f
            if (middle in visible) return@repeat
            var scrollable: SemanticsNode? = node
            while (scrollable != null && scrollable.config.getOrNull(SemanticsActions.ScrollBy) == null) scrollable = scrollable.parent
            scrollable?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, middle - height / 2f) ?: return@repeat
            pass(600)
            node = find(text)
        }
        val centre: Offset = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, centre)
        scene.sendPointerEvent(PointerEventType.Release, centre)
        pass(50)
    }

    /** Types [value] into the field that shows [field] (its placeholder or its current text). */
    fun type(field: String, value: String) {
        var node: SemanticsNode? = find(field)
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        val setText = node?.config?.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("\"$field\" is not a text field")
        setText(AnnotatedString(value))
        pass(50)
    }

    /** Lets [millis] pass on the main looper in steps of [step] ms, drawing a frame after each. */
    fun pass(millis: Long, step: Long = 16) {
        var left = millis
        while (left > 0) {
            val now = minOf(step, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now))
            runServices()
            startSpeechEngine()
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount()
                onToast(ShadowToast.getTextOfLatestToast())
            }
            clockNanos += now * 1_000_000
            scene.render(clockNanos)
            left -= now
        }
    }

    /** Lets time pass until [done] holds, giving the app's background threads real time too (at most 40 s). */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 40_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Still waiting; on screen: ${texts()}" }
            Thread.sleep(10)
            pass(16)
        }
    }

    /** The phone's speech engine, with two Spanish voices installed, answers each new TextToSpeech once. */
    private fun startSpeechEngine() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        if (!speechEngines.add(tts)) return
        listOf(Locale("es", "ES"), Locale("es", "MX")).forEachIndexed { i, locale ->
            ShadowTextToSpeech.addVoice(Voice("es-voice-$i", locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
    }

    /** Runs the services the app starts and stops, as Android would. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    /** Moves the first slider on screen to [fraction] of its range. */
    fun slide(fraction: Float) {
        val slider = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            ?: throw AssertionError("No slider on screen")
        val range = slider.config[SemanticsProperties.ProgressBarRangeInfo].range
        slider.config[SemanticsActions.SetProgress].action!!(range.start + (range.endInclusive - range.start) * fraction)
        pass(50)
    }

    /**
     * Puts audio files in a folder of the phone's storage, ready to be picked: the tree URI to
     * answer the folder picker with. Each WAV is also fed to the media shadows.
     */
    fun storeFolder(name: String, files: Map<String, ByteArray>): Uri {
        val tree = PhoneStorage.folder(name, files)
        files.keys.filter { it.endsWith(".wav") }.forEach { path ->
            val document = DocumentsContract.buildDocumentUriUsingTree(tree, "$name/$path")
            feed(DataSource.toDataSource(activity, document, null), PhoneStorage.file("$name/$path").readBytes())
        }
        return tree
    }

    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    /** The media notification now shown: its title, text and the titles of its controls. */
    fun notification(): String = notifications.singleOrNull()?.let { shown ->
        "${shown.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)} · " +
            shown.actions.orEmpty().joinToString(" | ") { it.title }
    } ?: "no media notification"

    /** Presses the control titled [control] of the media notification, as the system's notification does. */
    fun press(control: String) {
        notifications.single().actions.first { it.title == control }.actionIntent.send()
        pass(100)
    }

    /**
     * The phone's browser: opens the page the app last opened, sends its form with [email] in its
     * field as a person would, and answers the text of the page that comes back.
     */
    fun browse(email: String): String {
        val page = generateSequence { shadowOf(activity.application).nextStartedActivity }
            .lastOrNull { it.action == Intent.ACTION_VIEW }?.dataString ?: throw AssertionError("The app opened no page")
        val html = URL(page).readText()
        val action = Regex("<form[^>]*action=\"([^\"]*)\"").find(html)?.groupValues?.get(1)
        val field = Regex("<input[^>]*name=\"([^\"]+)\"").find(html)?.groupValues?.get(1) ?: throw AssertionError("No form on $page")
        val connection = URL(URL(page), action ?: page).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("$field=${URLEncoder.encode(email, "UTF-8")}".toByteArray()) }
        val answer = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
        return answer.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
    }

    /** Answers the last request the app started for a result (a picker, the speech recogniser). */
    fun answer(resultCode: Int = Activity.RESULT_OK, data: Intent? = null) {
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "The app asked for nothing" }
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        pass(100)
    }

    fun screenshot(file: File) {
        file.parentFile?.mkdirs()
        file.writeBytes(checkNotNull(scene.render(clockNanos).encodeToData(EncodedImageFormat.PNG)).bytes)
    }

    /** Closes the app and ends its process: the runtimes' players are released and forgotten. */
    override fun close() {
        scene.close()
        controller.pause().stop().destroy()
        listOf(DemoPlayerRuntime, AutoMixRuntime, LiveRadioRuntime).forEach { runtime ->
            runtime::class.java.declaredFields.filter { it.name == "player" || it.name == "station" }.forEach { field ->
                field.isAccessible = true
                field.get(runtime)?.let { it::class.java.getMethod("release").invoke(it) }
                field.set(runtime, null)
            }
        }
        demoTracks.clear()
        currentAccountSession = null
        shadowOf(Looper.getMainLooper()).idle()
    }
}
