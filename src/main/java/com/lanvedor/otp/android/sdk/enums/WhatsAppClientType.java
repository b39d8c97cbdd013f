/*
 * The two clients that can receive the OTP handshake, each with its package name.
 */
package com.lanvedor.otp.android.sdk.enums;

public enum WhatsAppClientType {
    CONSUMER("com.whatsapp"),
    BUSINESS("com.whatsapp.w4b");

    private final String packageName;

    WhatsAppClientType(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
