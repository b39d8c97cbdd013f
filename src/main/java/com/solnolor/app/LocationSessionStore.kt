/*
 * Keeps the location-sharing session (endpoint, token, role) as one JSON text in the app's private
 * preferences, where the service, the pulse and the uploads read it and stop or a rejected token
 * clears it.
 */
package com.solnolor.app

import android.content.Context
import org.json.JSONObject

object LocationSessionStore {
  private fun preferences(context: Context) =
    context.getSharedPreferences("location_session", Context.MODE_PRIVATE)

  fun write(context: Context, endpoint: String, token: String, role: String) {
    val session = JSONObject().put("endpoint", endpoint).put("token", token).put("role", role)
    preferences(context).edit().putString("session", session.toString()).commit()
  }

  fun read(context: Context): JSONObject? =
    preferences(context).getString("session", null)?.let { JSONObject(it) }

  fun clear(context: Context) {
    preferences(context).edit().remove("session").commit()
  }
}
