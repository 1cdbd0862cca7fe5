// Stand-in for Google's GCM client library GCMRegistrar (com.google.android.gcm), not the real thing:
// nothing leaves the device. register starts the app's GCMIntentService with a registration intent,
// and the service makes a registration id on this device and keeps it here.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    /** Intent action: register this device (handled by GCMBaseIntentService → onRegistered/onError). */
    public static final String ACTION_REGISTRATION = "com.google.android.gcm.intent.REGISTRATION";
    /** Intent action: a pushed message (→ onMessage with the intent and its extras). */
    public static final String ACTION_MESSAGE = "com.google.android.gcm.intent.RECEIVE";
    /** Intent action: registration was removed (→ onUnregistered with the old id). */
    public static final String ACTION_UNREGISTRATION = "com.google.android.gcm.intent.UNREGISTRATION";
    /** Extra on a registration intent: an error id (→ onError instead of onRegistered). */
    public static final String EXTRA_ERROR = "error";

    private static final String PREFS = "gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    /**
     * Starts the app's own GCMIntentService (in the app's package) with a registration intent.
     * The sender ids matter only to Google's server, which this stand-in does not reach.
     */
    public static void register(Context context, String... senderIds) {
        context.startService(new Intent(ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }

    /** The id made on this device, or "" before registration. */
    public static String getRegistrationId(Context context) {
        // Any stored id is returned as it is; the real library also gives an empty id once the
        // app's version code has changed since registration.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Keeps the id already made, or makes a new one. */
    static String makeRegistrationId(Context context) {
        String id = getRegistrationId(context);
        if ("".equals(id)) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }

    /** Forgets the id and returns it. */
    static String clearRegistrationId(Context context) {
        String id = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
