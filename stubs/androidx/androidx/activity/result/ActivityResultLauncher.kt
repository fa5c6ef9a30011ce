// Stand-in for androidx.activity.result.ActivityResultLauncher: starts a request registered with the activity.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}
