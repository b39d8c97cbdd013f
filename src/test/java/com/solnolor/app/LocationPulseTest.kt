/*
 * Drives the boot path end to end. BOOT_COMPLETED is broadcast to the manifest's
 * LocationPulseReceiver, and the test watches its async PendingResult. With a saved session, one
 * simulated fix must be uploaded once, with the session's token, and the PendingResult must finish
 * afterwards. Without a session, the PendingResult must finish at once, with no service started
 * and no request sent.
 */
package com.solnolor.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(RobolectricTestRunner::class)
class LocationPulseTest {
  private val application: Application = RuntimeEnvironment.getApplication()
  private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
  /**
   * The https loopback server from httpsServer; its certificate is trusted by the default
   * HttpsURLConnection factory.
   */
  private val server = httpsServer()

  @Before
  fun setUp() {
    // Foreground and background location are granted so that the pulse can register for fixes
    // after boot.
    shadowOf(application).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )
  }

  @After
  fun tearDown() = server.shutdown()

  /** Delivers BOOT_COMPLETED to the manifest's receiver and answers its PendingResult. */
  private fun bootPendingResult(): ShadowBroadcastPendingResult {
    application.sendBroadcast(boot)
    shadowOf(Looper.getMainLooper()).idle()
    // Exactly one receiver must match BOOT_COMPLETED, and it must be LocationPulseReceiver.
    val receiver = shadowOf(application).getReceiversForIntent(boot).single()
    assertTrue(receiver is LocationPulseReceiver)
    // originalPendingResult is what goAsync handed out; its future completes when finish is
    // called.
    return shadowOf(shadowOf(receiver).originalPendingResult)
  }

  @Test
  fun bootUploadsOneFreshFixAndFinishesTheReceiver() {
    server.enqueue(MockResponse().setResponseCode(200))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The channel's start call saves the session the pulse reads; the test holds no reference to
    // the activity itself.
    activity.call("location", "start", "endpoint" to server.https("/api/v1/location"), "token" to "b00t", "role" to "passenger")
    val pending = bootPendingResult()
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
      // The fix is stamped with the current wall clock so that it counts as fresh.
      latitude = -12.05; longitude = -77.04; accuracy = 20f; time = System.currentTimeMillis()
    }
    shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    shadowOf(Looper.getMainLooper()).idle()
    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("Bearer b00t", request.getHeader("Authorization"))
    assertEquals(-12.05, JSONObject(request.body.readUtf8()).getDouble("lat"), 1e-9)
    // The upload runs off the main looper, so the test polls until the receiver's PendingResult
    // has been finished.
    waitUntil { pending.future.isDone }
    // Exactly one upload confirms that the pulse sent a single fix.
    assertEquals(1, server.requestCount)
  }

  @Test
  fun withoutASessionTheReceiverFinishesAtOnceAndSendsNothing() {
    // No session was written in this test, so the receiver must finish by the time the broadcast
    // has been delivered.
    assertTrue(bootPendingResult().future.isDone)
    assertNull(shadowOf(application).nextStartedService)
    assertEquals(0, server.requestCount)
  }
}
