// Stand-in for androidx.activity.ComponentActivity, which only Google's Maven serves. It keeps the
// Compose content that setContent gives it (a host draws it) and hands activity results and
// permission answers to the launchers that rememberLauncherForActivityResult registers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    /**
     * Request codes count up from 1 in this stub, while the real activity's result registry picks
     * them at random, at or above 0x10000.
     */
    private var nextRequestCode = 1

    internal fun registerResultCallback(callback: (Int, Intent?) -> Unit): Int =
        nextRequestCode++.also { resultCallbacks[it] = callback }

    internal fun unregisterResultCallback(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = resultCallbacks[requestCode] ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callback(
            RESULT_OK,
            Intent(ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions.map { it }.toTypedArray())
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        )
    }
}
