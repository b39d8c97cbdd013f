/*
 * Ties the shared texture API to the Flutter engine lifecycle by registering each engine's context
 * and texture registry when it attaches.
 */
package org.maplibre.maplibre_native

import io.flutter.embedding.engine.plugins.FlutterPlugin

class MaplibreNativePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MaplibreNativeApi.attach(
            binding.engineId,
            binding.applicationContext,
            binding.textureRegistry,
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Releases all producers for that engine.
        MaplibreNativeApi.detach(binding.engineId)
    }
}
