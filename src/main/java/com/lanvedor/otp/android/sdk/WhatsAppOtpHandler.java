/*
 * Broadcasts an OTP handshake request to the WhatsApp consumer and business apps, and checks
 * whether either app is installed or can receive it. Each send asks the held intent builder for a
 * client-specific Intent, tags it with a request UUID under the request_id extra, and broadcasts
 * it through the caller's Context. The two-client overloads give both broadcasts the same UUID.
 * The query methods only consult the PackageManager and send nothing.
 */
package com.lanvedor.otp.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lanvedor.otp.android.sdk.enums.WhatsAppClientType;

import java.util.List;
import java.util.UUID;

public class WhatsAppOtpHandler {
    /**
     * Supplies the per-client Intent for every send. The third constructor lets callers inject
     * their own builder.
     */
    private final WhatsAppOtpIntentBuilder whatsAppOtpIntentBuilder;
    /**
     * Extra key under which the UUID string travels with each broadcast.
     */
    private static final String HANDSHAKE_ID = "request_id";

    public WhatsAppOtpHandler() {
        this.whatsAppOtpIntentBuilder = new WhatsAppOtpIntentBuilder();
    }

    public WhatsAppOtpHandler(boolean sendSdkVersion) {
        this.whatsAppOtpIntentBuilder = new WhatsAppOtpIntentBuilder(sendSdkVersion);
    }
    
    public WhatsAppOtpHandler(WhatsAppOtpIntentBuilder whatsAppOtpIntentBuilder) {
        this.whatsAppOtpIntentBuilder = whatsAppOtpIntentBuilder;
    }

    /**
     * Send the Intent received from {@link WhatsAppOtpIntentBuilder#create(Context, WhatsAppClientType)} to both consumer and business apps.
     *
     * @param context the Android context from the calling activity.
     * @return UUID that is used to identify the handshake request.
     */
    public UUID sendOtpIntentToWhatsApp(Context context) {
        if (context == null){
            throw new NullPointerException("Context cannot be null");
        }
        // A fresh random UUID per call, reused for both broadcasts so they carry the same
        // request_id.
        UUID requestUuid = UUID.randomUUID();
        sendOtpIntentToWhatsApp(requestUuid, context, WhatsAppClientType.CONSUMER);
        // Consumer is sent first, then business, and both are always sent. Nothing here checks
        // whether either app is installed.
        sendOtpIntentToWhatsApp(requestUuid, context, WhatsAppClientType.BUSINESS);
        return requestUuid;
    }
    
    /**
     * Send the Intent received from {@link WhatsAppOtpIntentBuilder#create(Context, WhatsAppClientType)} to both consumer and business apps.
     *
     * @param requestUuid the UUID used to identify the Handshake request
     * @param context     the Android context from the calling activity.
     * @return UUID that is used to identify the handshake request.
     */
    public UUID sendOtpIntentToWhatsApp(UUID requestUuid, Context context) {
        if (context == null){
            throw new NullPointerException("Context cannot be null");
        }
        // Both arguments are checked up front with explicit messages. The single-client overload
        // has no such checks.
        if (requestUuid == null){
            throw new NullPointerException("uuid cannot be null");
        }
        sendOtpIntentToWhatsApp(requestUuid, context, WhatsAppClientType.CONSUMER);
        sendOtpIntentToWhatsApp(requestUuid, context, WhatsAppClientType.BUSINESS);
        return requestUuid;
    }


    /**
     * Send the Intent received from {@link WhatsAppOtpIntentBuilder#create(Context, WhatsAppClientType)} only to the app specified by {@code whatsAppClient} (consumer or business).
     *
     * @param requestUuid   the UUID used to identify the Handshake request
     * @param context       the Android context from the calling activity.
     * @param whatsAppClient the WhatsApp client that the intent should be sent to (Consumer or Business)
     * @return The intent that we've sent to WhatsApp
     */
    public Intent sendOtpIntentToWhatsApp(UUID requestUuid, Context context, WhatsAppClientType whatsAppClient) {
        // A null requestUuid throws NullPointerException at toString, and a null context throws no
        // later than sendBroadcast.
        Intent otpIntent = whatsAppOtpIntentBuilder.create(context, whatsAppClient);
        String uuidString = requestUuid.toString();
        otpIntent.putExtra(HANDSHAKE_ID, uuidString);
        // sendBroadcast returns no receiver result, so the returned Intent is the only record of
        // what was sent.
        context.sendBroadcast(otpIntent);
        return otpIntent;
    }

    /**
     * Checks if any WhatsApp client is compatible with the user handshake.
     *
     * @param context the Android context from the calling activity.
     */
    public boolean isWhatsAppOtpHandshakeSupported(Context context) {
        // The business client is queried only when the consumer client has no matching receiver.
        return isWhatsAppOtpHandshakeSupported(context, WhatsAppClientType.CONSUMER)
                || isWhatsAppOtpHandshakeSupported(context, WhatsAppClientType.BUSINESS);
    }
    
    /**
     * Checks if the WhatsApp client specified by {@code whatsAppClient} is compatible with the user handshake.
     *
     * @param context   the Android context from the calling activity.
     * @param whatsAppClient  the WhatsApp client to check - whether it is compatible or not
     */
    public boolean isWhatsAppOtpHandshakeSupported(Context context, WhatsAppClientType whatsAppClient) {
        Intent intent = new Intent();
        intent.setPackage(whatsAppClient.getPackageName());
        intent.setAction(WhatsAppOtpIntentBuilder.OTP_REQUESTED);
        // Support means at least one broadcast receiver in that package is registered for the
        // OTP_REQUESTED action.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        return !resInfoList.isEmpty();
    }

    /**
     * Checks if any WhatsApp client is installed on the user's phone.
     *
     * @param context the Android context from the calling activity.
     */
    public boolean isWhatsAppInstalled(Context context) {
        return isWhatsAppInstalled(context, WhatsAppClientType.CONSUMER) || isWhatsAppInstalled(context, WhatsAppClientType.BUSINESS);
    }

    /**
     * Checks if the WhatsApp client specified by {@code whatsAppClient} is installed on the user's phone.
     *
     * @param context the Android context from the calling activity.
     * @param whatsAppClient the WhatsApp client to check whether it is installed or not
     */
    public boolean isWhatsAppInstalled(Context context, WhatsAppClientType whatsAppClient) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for an absent package, and the returned
            // info is discarded. Being installed does not imply handshake support, which is
            // checked separately.
            packageManager.getPackageInfo(whatsAppClient.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
