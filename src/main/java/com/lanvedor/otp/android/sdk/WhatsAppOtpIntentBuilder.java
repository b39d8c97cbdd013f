/*
 * Builds the handshake Intent for one client: aimed at its package with the OTP_REQUESTED action,
 * carrying a PendingIntent of the calling app so that the client can tell who asks, and, when
 * asked for, this library's version.
 */
package com.lanvedor.otp.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvedor.otp.android.sdk.enums.WhatsAppClientType;

public class WhatsAppOtpIntentBuilder {
    static final String OTP_REQUESTED = "com.lanvedor.otp.OTP_REQUESTED";
    static final String CALLER_INFO = "caller_info";
    static final String SDK_VERSION = "sdk_version";
    static final String VERSION = "1.0.0";

    private final boolean sendSdkVersion;

    public WhatsAppOtpIntentBuilder() {
        this(false);
    }

    public WhatsAppOtpIntentBuilder(boolean sendSdkVersion) {
        this.sendSdkVersion = sendSdkVersion;
    }

    public Intent create(Context context, WhatsAppClientType whatsAppClient) {
        Intent intent = new Intent(OTP_REQUESTED).setPackage(whatsAppClient.getPackageName());
        // The PendingIntent's creator package is the calling app; its empty Intent starts nothing.
        intent.putExtra(CALLER_INFO, PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        if (sendSdkVersion) {
            intent.putExtra(SDK_VERSION, VERSION);
        }
        return intent;
    }
}
