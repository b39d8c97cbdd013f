/*
 * The Dart side of the tests: delivers a method call on one of MainActivity's channels through the
 * Flutter stand-in and keeps the answer.
 */
package com.solnolor.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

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
