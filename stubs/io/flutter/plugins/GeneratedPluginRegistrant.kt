// Stand-in for the class that Flutter's tool generates from the Dart side's plugin list. There is no
// such list here, so it registers no plugin.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
