// Stand-in for Flutter's method channels: the messenger keeps each channel's handler, and
// invokeMethod plays the Dart side, calling a method on a channel and returning the reply.
package io.flutter.plugin.common

class BinaryMessenger {

    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** The reply of a call that the handler answered with notImplemented(). */
    object NotImplemented

    fun invokeMethod(channel: String, method: String): Any? {
        var reply: Any? = null
        handlers.getValue(channel).onMethodCall(MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NotImplemented }
        })
        return reply
    }
}

class MethodCall(@JvmField val method: String)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Has no error(), unlike Flutter's MethodChannel.Result, so a handler here can only succeed or
     * report notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
