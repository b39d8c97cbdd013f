/*
 * Hears, for one texture, when its surface becomes available and when it is about to be withdrawn.
 * The native caller implements it and hands it to MaplibreNativeApi.createSurfaceTexture.
 */
package org.maplibre.maplibre_native

interface SurfaceListener {
    fun onSurfaceAvailable()

    fun onSurfaceCleanup()
}
