// Stand-in for androidx.activity.result.contract.ActivityResultContract: turns an input into the
// Intent that asks for it, and the activity's answer into the output.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
