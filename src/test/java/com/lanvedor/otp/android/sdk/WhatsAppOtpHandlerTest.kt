/*
 * Tests WhatsAppOtpHandler under Robolectric, whose shadows record the broadcasts sent and stand
 * in for the installed packages and their receivers. The tests check that a handshake reaches each
 * client with the same request id, that the builder's caller_info and sdk_version extras come
 * through, that "installed" and "supported" each depend on a package or receiver being present,
 * and that null arguments fail with their own messages.
 */
package com.lanvedor.otp.android.sdk

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.lanvedor.otp.android.sdk.enums.WhatsAppClientType
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppOtpHandlerTest {
  private val context: Application = RuntimeEnvironment.getApplication()
  /**
   * The shadow package manager starts with no client installed, so each test adds only the
   * packages or receivers it needs.
   */
  private val packages = shadowOf(context.packageManager)

  @Test
  fun theHandshakeGoesToBothClientsUnderOneRequestId() {
    // This overload creates the request id itself and returns it, so every broadcast can be
    // checked against that id.
    val id = WhatsAppOtpHandler().sendOtpIntentToWhatsApp(context)
    val sent = shadowOf(context).broadcastIntents
    // Consumer comes before business, which matches the declaration order of WhatsAppClientType.
    assertEquals(listOf("com.whatsapp", "com.whatsapp.w4b"), sent.map { it.`package` })
    assertTrue(sent.all { it.action == "com.lanvedor.otp.OTP_REQUESTED" && it.getStringExtra("request_id") == id.toString() })
  }

  @Test
  fun oneClientGetsTheBuildersIntentWithTheVersionOnlyWhenAsked() {
    val id = UUID.randomUUID()
    // This overload takes the id and one client, and returns the Intent it broadcast.
    val plain = WhatsAppOtpHandler().sendOtpIntentToWhatsApp(id, context, WhatsAppClientType.BUSINESS)
    assertEquals("com.whatsapp.w4b", plain.`package`)
    assertEquals(id.toString(), plain.getStringExtra("request_id"))
    // caller_info is the builder's PendingIntent, and its creator package is the app under test.
    assertEquals(context.packageName, plain.getParcelableExtra("caller_info", PendingIntent::class.java)!!.creatorPackage)
    // The no-argument constructor leaves sdk_version out.
    assertNull(plain.getStringExtra("sdk_version"))
    val versioned = WhatsAppOtpHandler(true).sendOtpIntentToWhatsApp(id, context, WhatsAppClientType.CONSUMER)
    assertEquals("com.whatsapp", versioned.`package`)
    assertEquals(WhatsAppOtpIntentBuilder.VERSION, versioned.getStringExtra("sdk_version"))
    // The returned Intent is the same one the shadow recorded as the last broadcast.
    assertEquals(versioned, shadowOf(context).broadcastIntents.last())
  }

  @Test
  fun aClientIsInstalledOnlyWhenItsPackageIs() {
    // With no arguments, the check passes if either client is installed; installing the business
    // package alone is enough.
    assertFalse(WhatsAppOtpHandler().isWhatsAppInstalled(context))
    packages.installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
    assertTrue(WhatsAppOtpHandler().isWhatsAppInstalled(context))
    assertFalse(WhatsAppOtpHandler().isWhatsAppInstalled(context, WhatsAppClientType.CONSUMER))
  }

  @Test
  fun theHandshakeIsSupportedOnlyByAReceiverForItsAction() {
    val receiver = ComponentName("com.whatsapp", "com.whatsapp.OtpReceiver")
    packages.addReceiverIfNotPresent(receiver)
    // A receiver that only declares another action does not count as support.
    packages.addIntentFilterForReceiver(receiver, IntentFilter("android.intent.action.SEND"))
    assertFalse(WhatsAppOtpHandler().isWhatsAppOtpHandshakeSupported(context))
    packages.addIntentFilterForReceiver(receiver, IntentFilter("com.lanvedor.otp.OTP_REQUESTED"))
    assertTrue(WhatsAppOtpHandler().isWhatsAppOtpHandshakeSupported(context))
    // The consumer receiver does not make the business client supported.
    assertFalse(WhatsAppOtpHandler().isWhatsAppOtpHandshakeSupported(context, WhatsAppClientType.BUSINESS))
  }

  @Test
  fun aNullContextOrUuidThrowsWithItsMessage() {
    val handler = WhatsAppOtpHandler()
    // Each overload names the argument that was null in its exception message.
    assertEquals("Context cannot be null", assertThrows(NullPointerException::class.java) { handler.sendOtpIntentToWhatsApp(null) }.message)
    assertEquals("uuid cannot be null", assertThrows(NullPointerException::class.java) { handler.sendOtpIntentToWhatsApp(null, context) }.message)
  }
}
