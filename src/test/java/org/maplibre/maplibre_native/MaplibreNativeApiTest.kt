/*
 * Robolectric tests of MaplibreNativeApi's texture calls, run against the stubbed Flutter engine
 * that MainActivity's activity creates. Each test makes textures on that engine's id, takes their
 * Surfaces, and checks what a resize, a dispose or the engine's destruction does to them and to
 * the listener. JUnit builds a new instance, and so a new activity and engine, for each test.
 */
package org.maplibre.maplibre_native

import com.solnolor.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaplibreNativeApiTest {
  /**
   * setup() runs onCreate, which makes the engine that the next line reads.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val engine = activity.get().flutterEngine.engineId

  /** The native caller's listener: counts what it hears. */
  private class Heard : SurfaceListener {
    var available = 0
    var cleanup = 0

    override fun onSurfaceAvailable() { available++ }

    override fun onSurfaceCleanup() { cleanup++ }
  }

  @Test
  fun twoTexturesCreateSurfaceResizeAndDispose() {
    val heard = Heard()
    val first = MaplibreNativeApi.createSurfaceTexture(engine, 256, 256, heard)
    val second = MaplibreNativeApi.createSurfaceTexture(engine, 128, 64, Heard())
    assertNotEquals(first, second)
    val surface = MaplibreNativeApi.surface(engine, first)
    assertTrue(surface.isValid)
    // Going from 256 by 256 to 512 by 256 changes the size, so the producer withdraws the old
    // surface (one cleanup), makes a new one (one available) and leaves the old Surface invalid.
    assertTrue(MaplibreNativeApi.resizeSurfaceTexture(engine, first, 512, 256))
    assertEquals(1, heard.cleanup)
    assertEquals(1, heard.available)
    assertFalse(surface.isValid)
    assertTrue(MaplibreNativeApi.surface(engine, first).isValid)
    // The same size again changes nothing, so the call is expected to report false.
    assertFalse(MaplibreNativeApi.resizeSurfaceTexture(engine, first, 512, 256))
    MaplibreNativeApi.disposeTexture(engine, first)
    assertThrows(IllegalStateException::class.java) { MaplibreNativeApi.surface(engine, first) }
    assertTrue(MaplibreNativeApi.surface(engine, second).isValid)
  }

  @Test
  fun destroyingTheEngineDetachesAndReleasesWhatIsLeft() {
    val texture = MaplibreNativeApi.createSurfaceTexture(engine, 64, 64, Heard())
    val surface = MaplibreNativeApi.surface(engine, texture)
    // Destroying the activity destroys the engine, which detaches its plug-ins; the texture still
    // open must be released by that.
    activity.destroy()
    assertFalse(surface.isValid)
    assertThrows(IllegalStateException::class.java) { MaplibreNativeApi.surface(engine, texture) }
  }

  @Test
  fun anUnknownTextureThrowsOnLookupWhileDisposeDoesNothing() {
    assertThrows(IllegalStateException::class.java) { MaplibreNativeApi.surface(engine, 9_999) }
    assertThrows(IllegalStateException::class.java) { MaplibreNativeApi.resizeSurfaceTexture(engine, 9_999, 1, 1) }
    // Disposing an unknown id passes as long as it does not throw.
    MaplibreNativeApi.disposeTexture(engine, 9_999)
  }
}
