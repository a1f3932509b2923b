// Stand-in for Flutter's FlutterEngine: no Dart runs; its messenger is where the channels' handlers
// are kept.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context and starts no Dart VM, unlike Flutter's FlutterEngine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
