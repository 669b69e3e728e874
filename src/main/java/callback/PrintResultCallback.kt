package callback

import android.app.Activity
import io.flutter.plugin.common.MethodChannel

// Answers a USB print call with its status, on the main thread.
class PrintResultCallback(private val id: Int, private val activity: Activity, private val result: MethodChannel.Result) {
    fun finish(status: String) = activity.runOnUiThread { result.success(status) }
}
