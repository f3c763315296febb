/*
 * Declares the events a channel state reacts to. Each method returns the state that becomes
 * current, and SpoolingChannel and the reply callbacks store that result in the channel's state
 * field. isIdle is checked before the listener is told the connection can be released.
 */
package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

interface ChannelState {
    ChannelState close();

    ChannelState setPushToken(EngagementNativePushToken token);

    ChannelState broadcastAppId();

    ChannelState storeSetting(String slot);

    ChannelState onSettingResult(String slot, ApiClient.Response response);

    ChannelState onBatchResult(int sequence, ApiClient.Response response);

    ChannelState onTokenResult(int sequence, ApiClient.Response response);

    ChannelState sendMessage(XmlElement message, long timestamp);

    ChannelState setConnectionString(ConnectionString config);

    ChannelState networkLost();

    ChannelState throttle();

    ChannelState flush();

    ChannelState release();

    ChannelState enable();

    boolean isIdle();
}
