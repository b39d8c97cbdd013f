/*
 * Stand-in for the Flutter engine, which no registry here serves and which is not rebuilt: it has
 * an id, a messenger for method channels, a texture registry and its plug-ins, and destroy
 * detaches those plug-ins. No Dart code runs.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    private static final AtomicLong nextId = new AtomicLong(1);
    private final long engineId = nextId.getAndIncrement();
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
            new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, new FlutterRenderer()));
    }

    public long getEngineId() { return engineId; }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public void destroy() { plugins.removeAll(); }
}
