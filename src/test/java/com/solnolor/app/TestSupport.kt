/*
 * What the tests share: the Dart side, which delivers a method call on one of MainActivity's
 * channels through the Flutter stand-in and keeps the answer, and an https server on loopback whose
 * certificate the tests trust, as a device trusts its CA store.
 */
package com.solnolor.app

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

class Answer : MethodChannel.Result {
  @Volatile var value: Any? = null
  @Volatile var error: String? = null
  @Volatile var answered = false

  override fun success(result: Any?) { value = result; answered = true }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; answered = true }

  override fun notImplemented() { error = "notImplemented"; answered = true }
}

fun FlutterActivity.call(channel: String, method: String, vararg arguments: Pair<String, Any?>): Answer =
  Answer().also { flutterEngine.dartExecutor.invokeMethod(channel, MethodCall(method, mapOf(*arguments)), it) }

fun httpsServer(): MockWebServer {
  val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  HttpsURLConnection.setDefaultSSLSocketFactory(
    HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
  return MockWebServer().apply {
    useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    start(InetAddress.getByName("localhost"), 0)
  }
}

fun MockWebServer.https(path: String) = "https://localhost:$port$path"

/** Runs the main looper until the condition holds, while worker threads finish their network calls. */
fun waitUntil(condition: () -> Boolean) {
  repeat(500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    Thread.sleep(10)
  }
  fail("condition not reached")
}
