package io.flutter.plugin.editing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

// Android 13+: the receiver is not exported, as the permission intent is for this package only.
object j_2 {
    fun y(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) =
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
}
