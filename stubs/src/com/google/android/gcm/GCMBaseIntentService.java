// Stand-in for Google's GCM client library GCMBaseIntentService (com.google.android.gcm), not the real
// thing: an IntentService that hands the intents named in GCMRegistrar to the subclass's callbacks.
// Nothing leaves the device; the registration id is made here.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /** The sender ids matter only to Google's server, which this stand-in does not reach. */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        // Unlike the real service, which releases the wake lock its broadcast receiver took, this
        // takes and releases no wake lock.
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (error != null) {
                onError(this, error);
            } else {
                onRegistered(this, GCMRegistrar.makeRegistrationId(this));
            }
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_UNREGISTRATION.equals(action)) {
            onUnregistered(this, GCMRegistrar.clearRegistrationId(this));
        }
    }
}
