// Stand-in for Flutter's method channel (not served by any registry here): a call sent to a channel's
// name reaches the handler registered under it, in the same process, with no encoding.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** As Flutter's channel does, an exception thrown by the handler becomes an error reply. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // This stub throws here; in Flutter the Dart caller gets a MissingPluginException.
        val handler = handlers[channel] ?: throw IllegalStateException("No handler for $channel")
        try {
            handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.toString(), null)
        }
    }
}

class MethodCall(val method: String, val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setHandler(name, handler)
}
