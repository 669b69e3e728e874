package task

import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import la.anniekaiydee.annie_pos_next.MainActivity

// Answers true once the bytes are written to the built-in printer, else false.
class SendBytesTask(
    private val activity: MainActivity, private val bytes: ByteArray, private val result: MethodChannel.Result, private val id: Int
) : Runnable {
    override fun run() {
        val sent = try {
            activity.printer?.run { write(bytes); flush() } != null
        } catch (e: IOException) {
            false
        }
        activity.runOnUiThread { result.success(sent) }
    }
}
