/*
 * Disabled state that keeps its data. Through ActiveState, messages, the push token and setting
 * slots are still stored, but nothing is sent. It always reports idle, so release notifies the
 * listener at once. A changed connection string restarts the channel through the uninitialized
 * state.
 */
package com.microsoft.azure.engagement.service;

final class SoftDisabledState extends SpoolingChannel.ActiveState {
    final SpoolingChannel outer;

    SoftDisabledState(SpoolingChannel outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public final ChannelState setConnectionString(ConnectionString config) {
        // a changed connection string restarts the channel from the uninitialized state
        if ((outer.connectionString == null && config != null) ||
                (outer.connectionString != null && !outer.connectionString.equals(config))) {
            return outer.uninitState.setConnectionString(config);
        }
        return super.setConnectionString(config);
    }

    @Override
    public final ChannelState release() {
        outer.notifyListener();
        return this;
    }

    @Override
    public final boolean isIdle() {
        return true;
    }

    @Override
    public final String toString() {
        return "SoftDisabled";
    }
}
