/*
 * The app's Flutter activity. It adds the map plug-in to its engine, serves the recordings,
 * transfers and location method channels, and hands activity results to RecordingFiles.
 */
package com.solnolor.app

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.maplibre.maplibre_native.MaplibreNativePlugin

class MainActivity : FlutterActivity() {
  /**
   * Set in configureFlutterEngine, which has to run before onActivityResult reaches it.
   */
  private lateinit var recordings: RecordingFiles

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(MaplibreNativePlugin())
    val messenger = flutterEngine.dartExecutor.binaryMessenger
    // One instance serves both the channel and onActivityResult, so a picker result reaches the
    // export that opened the picker.
    recordings = RecordingFiles(this)
    MethodChannel(messenger, "recordings").setMethodCallHandler(recordings::handle)
    MethodChannel(messenger, "transfers").setMethodCallHandler { call, result ->
      RecordingTransfers.handle(this, call, result)
    }
    MethodChannel(messenger, "location").setMethodCallHandler { call, result ->
      when (call.method) {
        "start" -> {
          // The session is stored before the service starts, because the service reads its
          // endpoint, token and role from LocationSessionStore.
          LocationSessionStore.write(
            this, call.argument<String>("endpoint")!!, call.argument<String>("token")!!, call.argument<String>("role")!!,
          )
          AppkiLocationService.start(this)
          result.success(null)
        }
        "stop" -> {
          AppkiLocationService.stop(this)
          result.success(null)
        }
        "isPublishing" -> result.success(AppkiLocationService.isPublishing)
        else -> result.notImplemented()
      }
    }
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // RecordingFiles gets every result after the superclass has seen it, and ignores request codes
    // that are not its own.
    recordings.onResult(requestCode, resultCode, data)
  }
}
