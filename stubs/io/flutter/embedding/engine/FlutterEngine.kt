// Stand-in for Flutter's engine (not served by any registry here): it holds the messenger that the
// Dart side's calls come through, and runs no Dart code.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
