/*
 * Base state that ignores every event. Each method returns this same state, and isIdle reports
 * false. Subclasses override only the events they handle; SpoolingChannel's killed and
 * hard-disabled states and its ActiveState build on it. setEnabled is declared here but is not
 * part of ChannelState, so callers need a NoOpState-typed reference or must call it from inside a
 * subclass.
 */
package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementNativePushToken;

abstract class NoOpState implements ChannelState {
    @Override
    public ChannelState close() {
        return this;
    }

    @Override
    public ChannelState setPushToken(EngagementNativePushToken pushToken) {
        return this;
    }

    @Override
    public ChannelState broadcastAppId() {
        return this;
    }

    @Override
    public ChannelState storeSetting(String slot) {
        return this;
    }

    @Override
    public ChannelState onSettingResult(String slot, ApiClient.Response response) {
        return this;
    }

    @Override
    public ChannelState onBatchResult(int sequence, ApiClient.Response response) {
        return this;
    }

    @Override
    public ChannelState onTokenResult(int sequence, ApiClient.Response response) {
        return this;
    }

    @Override
    public ChannelState sendMessage(XmlElement message, long timestamp) {
        return this;
    }

    @Override
    public ChannelState setConnectionString(ConnectionString config) {
        return this;
    }

    @Override
    public ChannelState networkLost() {
        return this;
    }

    /**
     * Not an override: EnabledState reaches it through super and from resolveResult.
     */
    public ChannelState setEnabled(boolean enabled) {
        return this;
    }

    @Override
    public ChannelState throttle() {
        return this;
    }

    @Override
    public ChannelState flush() {
        return this;
    }

    @Override
    public ChannelState release() {
        return this;
    }

    /**
     * States that can be released at once override this to return true.
     */
    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public ChannelState enable() {
        return this;
    }
}
