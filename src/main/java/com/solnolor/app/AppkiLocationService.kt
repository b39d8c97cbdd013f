/*
 * Runs a foreground location service that listens to the GPS and network providers, filters each
 * fix through LocationFixPolicy, and POSTs accepted fixes as JSON with a bearer token to the
 * endpoint in the session from LocationSessionStore. The companion also provides a one-shot pulse
 * path for broadcast receivers: it wakes briefly, asks each provider for a current fix, and
 * uploads a single fix synchronously on a shared worker thread. Both paths share the static
 * running flag and publishedMeasurement, and isPublishing reads these to report whether a fix was
 * published recently. In the service instance, a generation counter makes in-flight uploads and
 * fresh-fix requests stale whenever the session changes or the service is destroyed. Provider
 * callbacks and timers run on the main looper, while network I/O runs on single-thread executors.
 */
package com.solnolor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The service is its own LocationListener for continuous updates registered on the main looper.
 * Both the continuous updates and the fixes from requestFreshFix end in onLocationChanged, which
 * decides whether to start an upload on worker.
 */
class AppkiLocationService : Service(), LocationListener {
  companion object {
    /**
     * Set true by onStartCommand after it resets per-session state. Set false by stop,
     * detachForegroundAndStop and onDestroy. pulseOnce reads it to decide whether to start the
     * service, and the fresh-fix and heartbeat code read it to stop working.
     */
    @Volatile
    var running = false
    /**
     * Two things must both hold: the service flag is set, and LocationFixPolicy judges the newest
     * accepted measurement recent against the current wall-clock time.
     */
    val isPublishing: Boolean
      get() = running && LocationFixPolicy.isRecentPublication(publishedMeasurement, System.currentTimeMillis())

    /**
     * Holds the Location.time (epoch ms) of the newest fix accepted by either upload path. It is
     * written with maxOf under the companion's lock so that uploads finishing out of order, or at
     * once on the pulse and service threads, never move it backwards.
     * onStartCommand resets it to 0 for a new session.
     */
    @Volatile
    private var publishedMeasurement = 0L
    fun hasFineLocation(context: Context): Boolean =
      context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    fun hasLocation(context: Context): Boolean =
      hasFineLocation(context) ||
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    /**
     * Before Android Q there is no separate background-location permission, so it counts as
     * granted.
     */
    fun hasBackgroundLocation(context: Context): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
      context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
    fun start(context: Context, fromBackground: Boolean = false) {
      val intent = Intent(context, AppkiLocationService::class.java)
      // Background callers start it as a foreground service; a refused plain start falls back to that too.
      if (fromBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      else try { context.startService(intent) } catch (_: IllegalStateException) {
        // Before Android O, a refused plain start is dropped without a retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      }
    }
    /**
     * The flag and the stored session are cleared before the service stops. A pulse or an upload
     * that checks the session afterwards finds none and aborts. Any exception from stopService is
     * ignored.
     */
    fun stop(context: Context) {
      running = false
      LocationSessionStore.clear(context)
      runCatching { context.stopService(Intent(context, AppkiLocationService::class.java)) }
    }

    /**
     * Returns true only while location and background permissions still hold, the caller's
     * mayUpload gate is open, and the stored session token equals the token captured when the work
     * began. A cleared or replaced session returns false.
     */
    private fun sessionIsCurrent(context: Context, mayUpload: () -> Boolean, session: JSONObject): Boolean {
      if (!hasLocation(context) || !hasBackgroundLocation(context) || !mayUpload()) return false
      val current = LocationSessionStore.read(context) ?: return false
      return current.optString("token") == session.optString("token")
    }

    /**
     * Blocks on the network and runs on pulseWorker. Returns true only for a 2xx response while
     * the session is still current after the response; in that case publishedMeasurement is
     * advanced. Every other outcome, including any exception, returns false.
     */
    private fun uploadFixSync(
      context: Context,
      session: JSONObject,
      fix: android.location.Location,
      mayUpload: () -> Boolean,
    ): Boolean {
      if (!sessionIsCurrent(context, mayUpload, session)) return false
      val now = System.currentTimeMillis()
      if (!fix.hasAccuracy() || !LocationFixPolicy.isUsable(
          fix.latitude, fix.longitude, fix.accuracy, fix.time, now
        )) return false
      var connection: HttpsURLConnection? = null
      try {
        val url = URL(session.getString("endpoint"))
        // Only https endpoints are used; any other scheme returns before a request is made.
        if (url.protocol != "https") return false
        val body = JSONObject()
          .put("lat", fix.latitude).put("lng", fix.longitude).put("accuracy", fix.accuracy)
          .put("measuredAt", Instant.ofEpochMilli(fix.time).toString())
        // Drivers also send heading and speed. Missing values are sent as the integer 0, and
        // negative values are clamped to 0.
        if (session.optString("role") == "driver") {
          body.put("heading", if (fix.hasBearing()) fix.bearing.coerceAtLeast(0f) else 0)
          body.put("speed", if (fix.hasSpeed()) fix.speed.coerceAtLeast(0f) else 0)
        }
        connection = url.openConnection() as HttpsURLConnection
        // Redirects are not followed, so a 3xx response counts as a failure and the bearer token
        // goes only to the configured endpoint.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        // The pulse path uses 7-second connect and read timeouts, shorter than the service's 10
        // seconds.
        connection.connectTimeout = 7000
        connection.readTimeout = 7000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
        connection.setRequestProperty("Content-Type", "application/json")
        // Checked again just before the body is written. Building the request can run past the
        // pulse deadline or overlap a session change, and nothing has been sent yet at this point.
        if (!sessionIsCurrent(context, mayUpload, session)) return false
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // A 401 or 403 stops tracking on the main thread, but only if the stored token is still
        // the rejected one. A newer session saved in the meantime is left alone.
        if (status == 401 || status == 403) Handler(Looper.getMainLooper()).post {
          val current = LocationSessionStore.read(context)
          if (current?.optString("token") == session.optString("token")) stop(context)
        }
        // Even a 2xx response is not counted as published if the session changed or the deadline
        // passed during the request.
        val accepted = status in 200..299 && sessionIsCurrent(context, mayUpload, session)
        if (accepted) synchronized(Companion) { publishedMeasurement = maxOf(publishedMeasurement, fix.time) }
        return accepted
      } catch (_: Exception) {
        return false
      } finally {
        connection?.disconnect()
      }
    }

    /**
     * One thread is shared by all pulses, so pulse uploads run one at a time in submission order.
     */
    private val pulseWorker = Executors.newSingleThreadExecutor()
    @Volatile
    private var lastPulseElapsed = 0L
    /**
     * Every exit must finish pendingResult. Early exits call it directly, and later exits go
     * through the local finish, which the done flag guards so it runs once.
     */
    fun pulseOnce(context: Context, pendingResult: BroadcastReceiver.PendingResult? = null) {
      // `.let {}` turns the Result into Unit so it can be returned from this Unit function.
      val session = LocationSessionStore.read(context) ?: return runCatching { pendingResult?.finish() }.let {}
      if (!hasLocation(context) || !hasBackgroundLocation(context)) return runCatching { pendingResult?.finish() }.let {}
      val now = SystemClock.elapsedRealtime()
      if (lastPulseElapsed != 0L && now - lastPulseElapsed < 15_000) {
        runCatching { pendingResult?.finish() }
        return
      }
      lastPulseElapsed = now

      // If the service is not running, it is started as a foreground service; any failure is
      // ignored and the pulse continues.
      if (!running) runCatching { start(context, fromBackground = true) }
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        ?: return runCatching { pendingResult?.finish() }.let {}
      // The wake lock times out after 9 seconds, one second past the 8-second deadline, so it lets
      // go even if finish never runs. Because it is not reference-counted, a single release drops
      // it.
      val wakeLock = runCatching {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Solnolor:location-pulse").apply {
            setReferenceCounted(false); acquire(9_000)
          }
      }.getOrNull()
      val main = Handler(Looper.getMainLooper())
      val done = AtomicBoolean(false)
      // The timeline runs from now: precise-fix waiting ends at 5 seconds, and everything ends at
      // 8 seconds.
      val deadline = SystemClock.elapsedRealtime() + 8_000L
      val preciseDeadline = deadline - 3_000L
      // Becomes false once finish has run or the deadline has passed. The upload thread checks it
      // too.
      fun mayUpload(): Boolean = !done.get() && SystemClock.elapsedRealtime() < deadline
      // All provider callbacks, timers and the local state below run on the main looper, so these
      // local variables are only touched from that thread.
      main.post {
        val cancellations = mutableListOf<android.os.CancellationSignal>()
        var listener: LocationListener? = null
        var uploadStarted = false
        var fallbackFix: android.location.Location? = null
        // Cancels the getCurrentLocation requests on R and later, and removes the single-update
        // listener on older versions.
        fun stopProviders() {
          cancellations.forEach { it.cancel() }
          cancellations.clear()
          listener?.let { runCatching { manager.removeUpdates(it) } }
          listener = null
        }
        // compareAndSet lets only the first caller through, whether that is the deadline timer,
        // the end of an upload, or the no-provider path.
        fun finish() {
          if (!done.compareAndSet(false, true)) return
          stopProviders()
          runCatching { if (wakeLock?.isHeld == true) wakeLock.release() }
          runCatching { pendingResult?.finish() }
        }
        main.postDelayed(::finish, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        // Drops a fix if the window has closed, an upload has already started, the fix has no
        // accuracy, or policy finds it unusable or not newer than publishedMeasurement.
        fun accept(fix: android.location.Location?) {
          if (!mayUpload() || uploadStarted || fix == null || !fix.hasAccuracy()
            || !LocationFixPolicy.isNewerUsable(
              fix.latitude, fix.longitude, fix.accuracy, fix.time, System.currentTimeMillis(), publishedMeasurement
            )) return
          // While policy says to wait for a more precise fix, the best candidate so far is kept. A
          // smaller accuracy radius wins, and a tie goes to the newer fix. For example, a held 40
          // m fix is replaced by a 25 m one, which is later replaced by another 25 m fix with a
          // later time.
          if (LocationFixPolicy.shouldWaitForPreciseFix(
              fix.accuracy, SystemClock.elapsedRealtime(), preciseDeadline
            )) {
            val best = fallbackFix
            if (best == null || fix.accuracy < best.accuracy ||
              (fix.accuracy == best.accuracy && fix.time > best.time)) {
              // Stored as a copy, so the held values stay as they were received.
              fallbackFix = android.location.Location(fix)
            }
            return
          }
          // uploadStarted is set and the providers are stopped before handing off, so later
          // callbacks and the fallback timer are ignored.
          uploadStarted = true
          stopProviders()
          val accepted = android.location.Location(fix)
          pulseWorker.execute {
            // finish is posted in the finally block, so the wake lock and the receiver are
            // released whether the upload succeeds, fails or throws.
            try { uploadFixSync(context, session, accepted, ::mayUpload) } finally { main.post(::finish) }
          }
        }
        // At the precision deadline, settle for the best less precise fix kept so far.
        main.postDelayed({ fallbackFix?.let(::accept) }, (preciseDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        // These checks run when the posted block executes, not when the pulse was requested, so
        // the session and permissions are checked again here.
        if (!mayUpload()) return@post finish()
        val currentSession = LocationSessionStore.read(context) ?: return@post finish()
        if (currentSession.optString("token") != session.optString("token") ||
          !hasLocation(context) || !hasBackgroundLocation(context)) return@post finish()
        // GPS is used only with fine permission. A provider must exist and be enabled, and an
        // exception from isProviderEnabled counts as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
          (it != LocationManager.GPS_PROVIDER || hasFineLocation(context)) &&
            it in manager.allProviders && runCatching { manager.isProviderEnabled(it) }.getOrDefault(false)
        }
        var requested = false
        // On R and later, each provider gets its own getCurrentLocation request with a
        // cancellation signal, and results are posted to the main looper. Older versions share one
        // listener through requestSingleUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val executor = Executor { main.post(it) }
          providers.forEach { provider ->
            val cancellation = android.os.CancellationSignal().also(cancellations::add)
            try {
              manager.getCurrentLocation(provider, cancellation, executor, ::accept); requested = true
            } catch (_: Throwable) {}
          }
        } else {
          listener = object : LocationListener {
            override fun onLocationChanged(location: android.location.Location) = accept(location)
            @Deprecated("Deprecated in Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
          }
          providers.forEach { provider ->
            try { manager.requestSingleUpdate(provider, listener!!, Looper.getMainLooper()); requested = true } catch (_: Throwable) {}
          }
        }
        // If no provider took a request, the pulse ends now instead of waiting out the 8 seconds.
        if (!requested) finish()
      }
    }
  }

  /**
   * Runs this instance's uploads one at a time; onDestroy shuts it down.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Assigned in onCreate; every method that uses it assumes onCreate has already run.
   */
  private lateinit var manager: LocationManager
  /**
   * The session the current registration was built from. onStartCommand compares its JSON text
   * with the stored session to decide whether to keep the registration.
   */
  private var config: JSONObject? = null
  /**
   * Location.time of the last accepted upload. A later fix must be strictly newer to be sent.
   */
  @Volatile private var lastMeasurement = 0L
  /**
   * elapsedRealtime when the last upload started, whatever its outcome. A value of 0 means none
   * yet, so the first fix skips the interval wait.
   */
  private var lastAttempt = 0L
  /**
   * The newest usable fix time, whether or not it was uploaded. It drives recoveryDelay and
   * needsRecovery.
   */
  private var lastUsableFix = 0L
  @Volatile private var lastPublishedFix: android.location.Location? = null
  /**
   * Capped at 3 and reset to 0 on success; fed into LocationFixPolicy.uploadInterval.
   */
  @Volatile private var uploadFailures = 0
  /**
   * Records whether fine permission was held at registration. If it changes, onStartCommand
   * registers again so GPS is added or dropped.
   */
  private var registeredFinePermission = false
  /**
   * A non-null value means a fresh-fix request is in progress and blocks new ones.
   */
  private var currentFixCancellation: android.os.CancellationSignal? = null
  private var currentFixListener: LocationListener? = null
  private val providerCancellations = mutableListOf<android.os.CancellationSignal>()
  /**
   * Allows only one upload in flight.
   */
  @Volatile private var sending = false
  /**
   * Incremented for each new session and in onDestroy. Uploads and fresh-fix callbacks capture it
   * and discard their effects once it has moved on.
   */
  @Volatile private var generation = 0
  /**
   * Clears every piece of fresh-fix state, which lets requestFreshFix start again.
   */
  private fun cancelFreshFix() {
    currentFixCancellation?.cancel(); currentFixCancellation = null
    providerCancellations.forEach { it.cancel() }
    providerCancellations.clear()
    currentFixListener?.let { runCatching { manager.removeUpdates(it) } }
    currentFixListener = null
  }

  /**
   * The heartbeat calls this when usable fixes have gone stale. Only one request runs at a time,
   * it is cancelled after 9 seconds, and an accepted fix goes through the normal onLocationChanged
   * path.
   */
  private fun requestFreshFix() {
    if (currentFixCancellation != null || !running) return
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter {
      (it != LocationManager.GPS_PROVIDER || hasFineLocation(this)) && it in manager.allProviders &&
        runCatching { manager.isProviderEnabled(it) }.getOrDefault(false)
    }
    if (providers.isEmpty()) return
    val requestGeneration = generation
    val cancellation = android.os.CancellationSignal().also { currentFixCancellation = it }
    // The identity check stops a timeout from an earlier request from cancelling a newer one.
    mainHandler.postDelayed({ if (currentFixCancellation === cancellation) cancelFreshFix() }, 9_000)
    fun accept(fix: android.location.Location?) {
      // Ignores callbacks from a request that was cancelled or replaced, from a previous
      // generation, or that arrive after tracking stopped.
      if (currentFixCancellation !== cancellation || requestGeneration != generation || !running) return
      if (fix == null || sending || !fix.hasAccuracy() || !LocationFixPolicy.isNewerUsable(
          fix.latitude, fix.longitude, fix.accuracy, fix.time, System.currentTimeMillis(), lastMeasurement
        )) return
      // Cancelling first makes the other provider's callback a no-op. onLocationChanged still
      // applies its own interval and newness checks.
      cancelFreshFix(); onLocationChanged(fix)
    }
    var requested = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val executor = Executor { mainHandler.post(it) }
      providers.forEach { provider ->
        val request = android.os.CancellationSignal().also(providerCancellations::add)
        try { manager.getCurrentLocation(provider, request, executor, ::accept); requested = true } catch (_: Throwable) {}
      }
    } else {
      currentFixListener = object : LocationListener {
        override fun onLocationChanged(location: android.location.Location) = accept(location)
        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
      }
      providers.forEach { provider ->
        try { manager.requestSingleUpdate(provider, currentFixListener!!, Looper.getMainLooper()); requested = true } catch (_: Throwable) {}
      }
    }
    // If no provider took a request, the state is cleared so the next heartbeat can try again.
    if (!requested) cancelFreshFix()
  }

  /**
   * Binding is not supported; the service is only started.
   */
  override fun onBind(intent: Intent?): Nothing? = null

  override fun onCreate() {
    super.onCreate(); manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
  }

  /**
   * The channel is created on every call before the notification is built. The channel name and
   * texts depend on whether the session is a driver's.
   */
  private fun buildNotification(driver: Boolean): android.app.Notification {
    val channelId = "solnolor_location"
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(NotificationChannel(channelId,
        if (driver) "Ubicación del taxi" else "Ubicación de grupos", NotificationManager.IMPORTANCE_LOW))
    }
    // Without a launch intent for the package, the notification has no tap action.
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    @Suppress("DEPRECATION")
    return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      android.app.Notification.Builder(this, channelId) else android.app.Notification.Builder(this))
      .setSmallIcon(R.drawable.ic_stat_solnolor)
      .setContentTitle(if (driver) "Turno de SolnoLor activo" else "Ubicación compartida con tus grupos")
      .setContentText(if (driver) "Apaga el turno para detener el seguimiento."
        else "Compartiendo incluso con la pantalla bloqueada. Detén la ubicación en Ajustes o cierra sesión.")
      .setContentIntent(launch).setOngoing(true).setCategory(android.app.Notification.CATEGORY_SERVICE).build()
  }

  /**
   * Stops updates, the heartbeat and fresh-fix requests for this instance, then stops the service.
   * The generation is not changed here; onDestroy increments it.
   */
  private fun detachForegroundAndStop() {
    running = false; mainHandler.removeCallbacks(stationaryHeartbeat); cancelFreshFix()
    runCatching { manager.removeUpdates(this) }
    runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    stopSelf()
  }

  /**
   * The service may have been started with startForegroundService, so it is promoted to the
   * foreground first and the session and permissions are checked afterwards.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val session = LocationSessionStore.read(this)
    val driver = session?.optString("role") == "driver"
    val notification = buildNotification(driver)
    val promoted = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(7140, notification,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      } else startForeground(7140, notification)
      true
    } catch (_: Exception) { false }
    // Stops at once if promotion failed, there is no session, or location permission is missing.
    if (!promoted || session == null || !hasLocation(this))
      return detachForegroundAndStop().let { START_NOT_STICKY }
    // If the service is running with the same session and the same fine-permission state, the
    // registration is kept and only the heartbeat is restarted.
    if (running && config?.toString() == session.toString() &&
      registeredFinePermission == hasFineLocation(this)) {
      mainHandler.removeCallbacks(stationaryHeartbeat); mainHandler.post(stationaryHeartbeat)
      // The service is sticky only with background permission, so the system recreates it only
      // when it could keep reading location.
      return if (hasBackgroundLocation(this)) START_STICKY else START_NOT_STICKY
    }
    // A new session resets all per-session state. Incrementing generation makes in-flight uploads
    // from the old session drop their results and leave sending alone.
    cancelFreshFix(); this.config = session; generation++; sending = false; lastAttempt = 0
    lastMeasurement = 0; lastUsableFix = 0; lastPublishedFix = null; uploadFailures = 0
    registeredFinePermission = hasFineLocation(this); publishedMeasurement = 0; running = true
    // Old registrations are removed before registering again, so there are no duplicate updates.
    runCatching { manager.removeUpdates(this) }
    var registered = false
    // Drivers get updates every 3 seconds and passengers every 5 seconds, with no minimum
    // distance.
    val minInterval = if (driver) 3_000L else 5_000L
    // GPS needs fine permission. The network provider is registered with either permission.
    // Success on either provider is enough.
    if (hasFineLocation(this) && LocationManager.GPS_PROVIDER in manager.allProviders) {
      runCatching { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, 0f,
        this, Looper.getMainLooper()); registered = true }
    }
    if (LocationManager.NETWORK_PROVIDER in manager.allProviders) {
      runCatching { manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minInterval, 0f,
        this, Looper.getMainLooper()); registered = true }
    }
    if (!registered) return detachForegroundAndStop().let { START_NOT_STICKY }
    mainHandler.removeCallbacks(stationaryHeartbeat); mainHandler.post(stationaryHeartbeat)
    return if (hasBackgroundLocation(this)) START_STICKY else START_NOT_STICKY
  }



  /**
   * Runs on the main looper for provider updates and for fresh fixes from requestFreshFix.
   */
  override fun onLocationChanged(location: android.location.Location) {
    if (!hasLocation(this)) return
    val session = config ?: return
    val now = System.currentTimeMillis(); val elapsed = SystemClock.elapsedRealtime()
    if (!location.hasAccuracy() || !LocationFixPolicy.isUsable(
        location.latitude, location.longitude, location.accuracy, location.time, now)) return
    lastUsableFix = maxOf(lastUsableFix, location.time)
    val driver = session.optString("role") == "driver"
    // Any usable fix pushes the heartbeat back by LocationFixPolicy.recoveryDelay, so recovery
    // stays idle while fixes keep arriving.
    mainHandler.removeCallbacks(stationaryHeartbeat)
    mainHandler.postDelayed(stationaryHeartbeat, LocationFixPolicy.recoveryDelay(driver, lastUsableFix, now))
    val previous = lastPublishedFix
    // A fix is judged stationary only against an earlier published fix. Speed is passed as -1 when
    // unknown.
    val stationary = previous != null && location.time > previous.time &&
      LocationFixPolicy.isStationary(
        location.distanceTo(previous), location.accuracy, previous.accuracy,
        if (location.hasSpeed()) location.speed else -1f,
      )
    val interval = LocationFixPolicy.uploadInterval(driver, uploadFailures, stationary)
    // Skips the fix if an upload is in flight, the fix is not newer than the last accepted one, or
    // too little time has passed on the elapsed clock. For example, with an interval of 5_000,
    // lastAttempt at 20_000 and elapsed at 23_000, the gap of 3_000 is too short.
    if (sending || location.time <= lastMeasurement ||
      lastAttempt != 0L && elapsed - lastAttempt < interval) return
    lastAttempt = elapsed; sending = true; val uploadGeneration = generation
    val fix = android.location.Location(location)
    // The upload holds a 15-second partial wake lock, which is not reference-counted and is
    // released in the finally block.
    val wakeLock = runCatching {
      (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Solnolor:location-upload").apply {
          setReferenceCounted(false); acquire(15_000); }
    }.getOrNull()
    worker.execute {
      var connection: HttpsURLConnection? = null
      try {
        // Aborts if the session changed before the worker reached this task.
        if (uploadGeneration != generation) return@execute
        val url = URL(session.getString("endpoint"))
        if (url.protocol != "https") return@execute
        val body = JSONObject().put("lat", fix.latitude).put("lng", fix.longitude)
          .put("accuracy", fix.accuracy)
          .put("measuredAt", Instant.ofEpochMilli(fix.time).toString())
        if (session.optString("role") == "driver") {
          body.put("heading", if (fix.hasBearing()) fix.bearing.coerceAtLeast(0f) else 0)
          body.put("speed", if (fix.hasSpeed()) fix.speed.coerceAtLeast(0f) else 0)
        }
        connection = url.openConnection() as HttpsURLConnection
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${session.getString("token")}")
        connection.setRequestProperty("Content-Type", "application/json")
        // Checked again before the body is written, so a session change during setup sends
        // nothing.
        if (uploadGeneration != generation) return@execute
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val status = connection.responseCode
        // Results from a stale generation do not touch counters, published state or the session.
        if (uploadGeneration == generation) {
          val accepted = status in 200..299
          // For example, two earlier failures plus this one give 3; another failure stays at 3; a
          // success goes back to 0.
          uploadFailures = if (accepted) 0 else minOf(3, uploadFailures + 1)
          if (accepted) {
            lastMeasurement = fix.time
            lastPublishedFix = fix
            synchronized(Companion) { publishedMeasurement = maxOf(publishedMeasurement, fix.time) }
          }
          // On the main thread, the session is cleared and tracking stops, but only if the
          // generation is unchanged and the stored token is still the rejected one.
          if (status == 401 || status == 403) Handler(Looper.getMainLooper()).post {
            if (uploadGeneration != generation) return@post
            val current = LocationSessionStore.read(this)
            if (current?.optString("token") == session.optString("token")) {
              LocationSessionStore.clear(this)
              detachForegroundAndStop()
            }
          }
        }
      } catch (_: Exception) {
        // Exceptions such as timeouts or missing keys count as failures for the current
        // generation.
        if (uploadGeneration == generation) uploadFailures = minOf(3, uploadFailures + 1)
      } finally {
        connection?.disconnect()
        // Only the current generation clears the flag, so a stale upload cannot free the slot held
        // by a newer session's upload.
        if (uploadGeneration == generation) sending = false
        if (wakeLock?.isHeld == true) wakeLock.release()
      }
    }
  }

  /**
   * Reposts itself every 9 seconds for drivers and 15 seconds for passengers, and
   * onLocationChanged pushes it back. When no upload is in flight and policy says usable fixes are
   * too old, it asks for a fresh fix.
   */
  private val stationaryHeartbeat = object : Runnable {
    override fun run() {
      val session = config ?: return
      if (!running) return
      val driver = session.optString("role") == "driver"
      if (!sending && LocationFixPolicy.needsRecovery(
          driver, lastUsableFix, System.currentTimeMillis())) requestFreshFix()
      // Reposts only while running; stopping the service also removes pending runs.
      if (running) mainHandler.postDelayed(this, if (driver) 9_000L else 15_000L)
    }
  }

  override fun onProviderEnabled(provider: String) = Unit
  override fun onProviderDisabled(provider: String) = Unit
  @Deprecated("Deprecated in Android")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
  /**
   * Incrementing generation invalidates worker tasks still in flight. shutdownNow interrupts the
   * worker and drops any tasks that have not started.
   */
  override fun onDestroy() {
    running = false; generation++; mainHandler.removeCallbacks(stationaryHeartbeat); cancelFreshFix()
    runCatching { manager.removeUpdates(this) }; worker.shutdownNow()
    runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }; super.onDestroy()
  }
}
