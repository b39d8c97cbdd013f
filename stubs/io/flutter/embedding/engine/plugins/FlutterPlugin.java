/*
 * Stand-in for the Flutter embedding's FlutterPlugin, which no registry here serves: a plug-in is
 * told when it joins and leaves an engine, and the binding hands it what the engine offers.
 */
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;
        private final TextureRegistry textureRegistry;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine, TextureRegistry textureRegistry) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
            this.textureRegistry = textureRegistry;
        }

        public Context getApplicationContext() { return applicationContext; }

        public FlutterEngine getFlutterEngine() { return flutterEngine; }

        public TextureRegistry getTextureRegistry() { return textureRegistry; }
    }
}
