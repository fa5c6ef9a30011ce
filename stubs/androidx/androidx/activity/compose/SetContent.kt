// Stand-in for androidx.activity.compose.setContent: stores the content on the activity, with
// LocalContext provided, for the host to compose and draw.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val activity = this
    composeContent = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}
