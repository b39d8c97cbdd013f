/*
 * Exercises location sharing through MainActivity's location channel and a Robolectric-built
 * AppkiLocationService, with fixes fed by the shadow LocationManager. Each test starts sharing
 * through start, which writes the session and builds the service from the Intent the activity
 * started. The tests then deliver fixes and read what reached the https server: notifications and
 * providers, the upload body and its token, a 401 clearing the session, heartbeat recovery from
 * stale fixes, stop, and the refusal of a plain http endpoint.
 */
package com.solnolor.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationSharingTest {
  private val application: Application = RuntimeEnvironment.getApplication()
  private val locations = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
  private lateinit var server: MockWebServer
  private lateinit var activity: MainActivity
  /**
   * This is null until start runs, so tearDown destroys a service only if one was built.
   */
  private var service: ServiceController<AppkiLocationService>? = null

  @Before
  fun setUp() {
    server = httpsServer()
    shadowOf(application).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  @After
  fun tearDown() {
    service?.destroy()
    server.shutdown()
  }

  /** Starts sharing through the location channel and starts the service as the system would. */
  private fun start(role: String, endpoint: String = server.https("/api/v1/location")): AppkiLocationService {
    // A null error means the channel accepted the start call.
    assertNull(activity.call("location", "start", "endpoint" to endpoint, "token" to "t0k3n", "role" to role).error)
    val intent = shadowOf(application).nextStartedService
    assertEquals(AppkiLocationService::class.java.name, intent.component!!.className)
    // The service is created from the exact Intent the activity queued, and then sent
    // onStartCommand with flags 0 and start id 1.
    service = Robolectric.buildService(AppkiLocationService::class.java, intent).create().startCommand(0, 1)
    return service!!.get()
  }

  private fun fix(ageMillis: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = 40.4168; longitude = -3.7038; accuracy = 12f; bearing = 90f; speed = 8.5f
    // Wall time and elapsedRealtimeNanos are both set back by the same age, so the fix is equally
    // old whichever clock the code reads.
    time = System.currentTimeMillis() - ageMillis
    elapsedRealtimeNanos = (SystemClock.elapsedRealtime() - ageMillis) * 1_000_000
  }

  private fun deliver(location: Location) {
    locations.simulateLocation(location)
    // Idling the main looper runs the listener callbacks that simulateLocation queued.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun publishing() = activity.call("location", "isPublishing").value == true

  @Test
  fun startRunsInTheForegroundWithTheRoleTextsAndBothProviders() {
    // Each role gets its own notification title.
    for ((role, title) in listOf("passenger" to "Ubicación compartida con tus grupos", "driver" to "Turno de SolnoLor activo")) {
      val shadow = shadowOf(start(role))
      assertEquals(title, shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
      assertFalse(shadow.isForegroundStopped)
      // The service must ask both the GPS and the network provider for fixes.
      assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty())
      assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isNotEmpty())
      // The service is destroyed inside the loop, so the next role starts a fresh one.
      service!!.destroy()
    }
  }

  @Test
  fun aUsableFixIsPostedWithTheBearerTokenAndThenPublishing() {
    // A 204 with no body counts as a successful upload.
    server.enqueue(MockResponse().setResponseCode(204))
    start("driver")
    val location = fix()
    deliver(location)
    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("POST", request.method)
    assertEquals("Bearer t0k3n", request.getHeader("Authorization"))
    val body = JSONObject(request.body.readUtf8())
    assertEquals(40.4168, body.getDouble("lat"), 1e-9)
    assertEquals(-3.7038, body.getDouble("lng"), 1e-9)
    assertEquals(12.0, body.getDouble("accuracy"), 1e-6)
    // measuredAt is the fix time as an ISO-8601 UTC Instant string.
    assertEquals(Instant.ofEpochMilli(location.time).toString(), body.getString("measuredAt"))
    assertEquals(90.0, body.getDouble("heading"), 1e-6)
    assertEquals(8.5, body.getDouble("speed"), 1e-6)
    // The request is sent on a worker thread, so publishing only turns true after the response is
    // handled.
    waitUntil(::publishing)
  }

  @Test
  fun aRejectedTokenClearsTheSessionAndStopsTheService() {
    // A 401 is taken as a rejected token.
    server.enqueue(MockResponse().setResponseCode(401))
    val running = start("passenger")
    deliver(fix())
    assertEquals("Bearer t0k3n", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    waitUntil { LocationSessionStore.read(application) == null }
    // The service stops itself after clearing the session, and isPublishing falls back to false.
    assertTrue(shadowOf(running).isStoppedBySelf)
    assertFalse(publishing())
  }

  @Test
  fun staleFixesMakeTheHeartbeatAskForAFreshFixThatIsUploaded() {
    server.enqueue(MockResponse().setResponseCode(200))
    server.enqueue(MockResponse().setResponseCode(200))
    start("driver")
    // A driver's fix is stale after 9 s. This one is uploaded; the start's fresh-fix request, which
    // it also answered, blocks another until its 9 s timeout, so the next heartbeat asks again.
    deliver(fix(ageMillis = 10_000))
    server.takeRequest(5, TimeUnit.SECONDS)!!
    waitUntil(::publishing)
    // This is the count of GPS requests before the heartbeat fires.
    val requests = locations.getLocationRequests(LocationManager.GPS_PROVIDER).size
    // Advancing 10 s passes the 9 s timeout of the earlier request, so the heartbeat can ask
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    // Exactly one new GPS request must be registered.
    assertEquals(requests + 1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    val fresh = fix()
    deliver(fresh)
    val body = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
    // The second upload carries the fresh fix's time, not the stale one's.
    assertEquals(Instant.ofEpochMilli(fresh.time).toString(), body.getString("measuredAt"))
  }

  @Test
  fun stopClearsTheSessionAndStopsTheService() {
    start("passenger")
    assertNull(activity.call("location", "stop").error)
    assertNull(LocationSessionStore.read(application))
    // Stop must issue stopService for AppkiLocationService, besides clearing the session.
    assertEquals(AppkiLocationService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
    assertFalse(publishing())
  }

  @Test
  fun anHttpEndpointSendsNothing() {
    // This is the same server and port over plain http; no request may arrive within 500 ms.
    start("passenger", endpoint = "http://localhost:${server.port}/api/v1/location")
    deliver(fix())
    assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
  }
}
