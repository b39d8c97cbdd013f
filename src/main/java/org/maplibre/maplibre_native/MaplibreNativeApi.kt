/*
 * Keeps, for each Flutter engine id, that engine's texture registry and the surface producers made
 * through it, and exposes static entry points to callers outside Kotlin. Attach must run for an
 * engine id before any other call that uses that id, or lookups throw. A producer stays registered
 * until disposeTexture removes it or its engine detaches.
 */
package org.maplibre.maplibre_native

import android.content.Context
import android.view.Surface
import io.flutter.view.TextureRegistry
import io.flutter.view.TextureRegistry.SurfaceProducer

object MaplibreNativeApi {
    /**
     * Pairs one engine's registry with the producers it created, so detaching can release them all
     * together.
     */
    private class Engine(val textures: TextureRegistry) {
        val producers = mutableMapOf<Long, SurfaceProducer>()
    }

    /**
     * All engines share this field: each attach overwrites it, and detach leaves it set.
     */
    private var context: Context? = null
    private val engines = mutableMapOf<Long, Engine>()

    internal fun attach(
        engineId: Long,
        context: Context,
        textures: TextureRegistry,
    ) {
        this.context = context
        engines[engineId] = Engine(textures)
    }

    internal fun detach(engineId: Long) {
        val engine = engines.remove(engineId) ?: return
        // Every producer is released before the engine is dropped; an unknown engine id returns
        // early and does nothing.
        engine.producers.values.forEach { it.release() }
        engine.producers.clear()
    }

    private fun engine(engineId: Long): Engine = engines[engineId] ?: error("maplibre_native is not attached to engine $engineId.")

    private fun producer(
        engineId: Long,
        textureId: Long,
    ): SurfaceProducer = engine(engineId).producers[textureId] ?: error("No texture $textureId.")

    @JvmStatic
    fun applicationContext(): Context = context ?: error("maplibre_native is not attached to an engine.")

    @JvmStatic
    fun createSurfaceTexture(
        engineId: Long,
        width: Int,
        height: Int,
        listener: SurfaceListener,
    ): Long {
        val engine = engine(engineId)
        // The producer's id is returned as the texture id and is the key for later lookups.
        val producer = engine.textures.createSurfaceProducer()
        producer.setSize(width, height)
        val textureId = producer.id()
        engine.producers[textureId] = producer
        producer.setCallback(
            object : SurfaceProducer.Callback {
                override fun onSurfaceAvailable() = listener.onSurfaceAvailable()

                override fun onSurfaceCleanup() = listener.onSurfaceCleanup()
            },
        )
        return textureId
    }

    @JvmStatic
    fun surface(
        engineId: Long,
        textureId: Long,
    ): Surface = producer(engineId, textureId).surface

    /** Resizes the texture and reports whether the producer handed out a new surface. */
    @JvmStatic
    fun resizeSurfaceTexture(
        engineId: Long,
        textureId: Long,
        width: Int,
        height: Int,
    ): Boolean {
        val producer = producer(engineId, textureId)
        // The check compares by reference, so only a different Surface object counts as new.
        val previousSurface = producer.surface
        producer.setSize(width, height)
        return producer.surface !== previousSurface
    }

    @JvmStatic
    fun disposeTexture(
        engineId: Long,
        textureId: Long,
    ) {
        // Unlike the lookups above, this ignores an unknown engine or texture id without error.
        engines[engineId]?.producers?.remove(textureId)?.release()
    }
}
