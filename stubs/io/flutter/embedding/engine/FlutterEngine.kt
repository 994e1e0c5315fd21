// Stand-in for the Flutter engine: its dartExecutor is the BinaryMessenger the channels talk over.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's engine needs a Context; this one takes none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
