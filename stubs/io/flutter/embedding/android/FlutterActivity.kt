// Stand-in for Flutter's embedding (not served by any registry here): only what MainActivity and the
// example host call. It draws no Flutter UI; the Dart side is played by the example host.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getBackgroundMode() == BackgroundMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    /**
     * Fixed here; Flutter's reads this from the launch intent.
     */
    open fun getBackgroundMode(): BackgroundMode = BackgroundMode.opaque

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}
