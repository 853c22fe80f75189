// Stand-in for Flutter's engine: its Dart executor keeps each channel's handler and lets the Dart side call it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}
