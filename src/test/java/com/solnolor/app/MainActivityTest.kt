/*
 * Launches MainActivity once and checks the wiring from configureFlutterEngine. The recordings
 * root must exist under noBackupFilesDir, the location channel must answer false before any
 * sharing, and the map plug-in must hold the application context.
 */
package com.solnolor.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.maplibre_native.MaplibreNativeApi
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchJoinsTheChannelsAndTheMapPlugin() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // RecordingFiles keeps its recordings in a trip-recordings directory under noBackupFilesDir,
    // and creates it when the activity is set up.
    val root = File(activity.noBackupFilesDir, "trip-recordings")
    assertEquals(root.path, activity.call("recordings", "root").value)
    assertTrue(root.isDirectory)
    assertEquals(false, activity.call("location", "isPublishing").value)
    // Adding the map plug-in to the engine gives MaplibreNativeApi the application context.
    assertSame(activity.applicationContext, MaplibreNativeApi.applicationContext())
  }
}
