/*
 * Sends broadcast intents limited to the app's own package. One announces the app id; the other
 * carries a setting message received by the channel, tagged with type dlc, the slot as id and an
 * optional JSON payload. The channel states call it when they enable and when a setting reply
 * arrives.
 */
package com.microsoft.azure.engagement.service;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class EngagementBroadcaster {

    private static final EngagementLogger logger = new EngagementLogger();

    private static void sendIntent(Intent intent) {
        Context appContext = AppContext.getContext();
        // setPackage restricts delivery to receivers in this app's package.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    public static void broadcastAppId(String appId) {
        final Intent intent = new Intent("com.microsoft.azure.engagement.intent.action.APPID_GOT");
        intent.putExtra("appId", appId);
        sendIntent(intent);
    }

    public static void broadcastMessage(String slot, JSONObject json) {
        final Intent intent = new Intent("com.microsoft.azure.engagement.intent.action.MESSAGE");
        intent.putExtra("type", "dlc");
        intent.putExtra("id", slot);
        // Receivers must cope with a missing payload extra when no JSON came back.
        if (json != null) {
            intent.putExtra("payload", json.toString());
        }
        logger.info("Received push message id=" + slot);
        sendIntent(intent);
    }
}
