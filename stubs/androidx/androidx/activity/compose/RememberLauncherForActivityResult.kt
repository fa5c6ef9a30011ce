// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: a launcher that asks
// for permissions with Activity.requestPermissions and starts any other request with
// startActivityForResult; the activity's answer comes back to onResult through the contract.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ActivityResultLauncher<I> {
    val activity = LocalContext.current.componentActivity()
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity, contract) {
        val requestCode = activity.registerResultCallback { resultCode, data ->
            currentOnResult.value(contract.parseResult(resultCode, data))
        }
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val intent = contract.createIntent(activity, input)
                // Permissions are always requested here, because this stub's contracts have no
                // synchronous result. The real launcher answers at once, with no dialog, when
                // every permission asked for is already granted.
                if (intent.action == ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
                    val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS).orEmpty()
                    activity.requestPermissions(permissions, requestCode)
                } else {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(intent, requestCode)
                }
            }

            override fun unregister() = activity.unregisterResultCallback(requestCode)
        }
    }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}

private tailrec fun Context.componentActivity(): ComponentActivity = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.componentActivity()
    else -> error("rememberLauncherForActivityResult needs a ComponentActivity")
}
