// Stand-in for Flutter's method channels: BinaryMessenger keeps each channel's handler, and send is the
// one entry by which the Dart side (the start, the tests) makes a call and gets the reply.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart's side: calls [method] on [channel] and returns what the handler answered. */
    fun send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        var reply = Reply("notImplemented")
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        }
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
        // The reply is read as soon as onMethodCall returns, so an answer given later is lost,
        // unlike in Flutter.
        return reply
    }

    class Reply(val kind: String, val value: Any? = null, val message: String? = null) {
        override fun toString() = when (kind) {
            "success" -> "success $value"
            "error" -> "error $value $message"
            else -> kind
        }
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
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
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
