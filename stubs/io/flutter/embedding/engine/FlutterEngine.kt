// Stand-in for the Flutter engine: only the messenger; no Dart runs.
package io.flutter.embedding.engine

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = io.flutter.plugin.common.BinaryMessenger()
    }
}
