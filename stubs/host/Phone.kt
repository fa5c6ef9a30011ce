// Stand-in for the phone: runs the app inside Robolectric (the app's host here) against the server
// stand-in, draws its Compose content with an ImageComposeScene and plays the device: taps a node
// found by its text, types into a field, lets time pass on the main looper, answers a system
// request with a result and writes PNG screenshots.
package com.cylavo.app

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class Phone(width: Int = 720, height: Int = 1560) : AutoCloseable {
    val server: String = StandInServer.start()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    private val scene: ImageComposeScene
    private var clockNanos = 0L

    init {
        // The device plays any source it is given for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(180_000, 0) }
        activity = controller.setup().get()
        scene = ImageComposeScene(
            width = width, height = height, density = Density(2f),
            coroutineContext = Dispatchers.Main, content = checkNotNull(activity.composeContent)
        )
        pass(100)
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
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

    /** Presses and releases at the centre of the first node showing [text]. */
    fun tap(text: String) {
        val centre: Offset = find(text).boundsInRoot.center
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

    /** Lets [millis] pass on the main looper, drawing a frame every 16 ms. */
    fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(16L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            clockNanos += step * 1_000_000
            scene.render(clockNanos)
            left -= step
        }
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

    override fun close() {
        scene.close()
        controller.pause().stop().destroy()
    }
}
