/*
 * On device boot, uploads one fresh fix through AppkiLocationService.pulseOnce, which finishes the
 * receiver's PendingResult on every path.
 */
package com.solnolor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocationPulseReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AppkiLocationService.pulseOnce(context, goAsync())
  }
}
