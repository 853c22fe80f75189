// Stand-in for Flutter's MethodChannel: sets a channel's handler on the Dart executor.
package io.flutter.plugin.common

import io.flutter.embedding.engine.DartExecutor

class MethodChannel(private val messenger: DartExecutor, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /**
     * Takes no null, unlike Flutter, where passing null removes the channel's handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?)
