/*
 * Supplies the engine id that keys per-engine texture state.
 */
package org.maplibre.maplibre_native

import io.flutter.embedding.engine.plugins.FlutterPlugin

internal val FlutterPlugin.FlutterPluginBinding.engineId: Long
    get() = flutterEngine.engineId
