/*
 * Initial state of the channel. It stores input locally until the first connection string arrives,
 * then applies it, moves to the disconnected state and enables at once if setEnabled(true) has
 * already been called.
 */
package com.microsoft.azure.engagement.service;

final class UninitState extends SpoolingChannel.ActiveState {
    final SpoolingChannel outer;

    UninitState(SpoolingChannel outer) {
        outer.super();
        this.outer = outer;
    }

    @Override
    public final ChannelState setConnectionString(ConnectionString config) {
        super.setConnectionString(config);
        outer.state = outer.disconnectedState;

        // enable runs on the disconnected state, and the state it returns is what this method
        // hands back.
        if (outer.enabled) {
            outer.state = outer.state.enable();
        }

        return outer.state;
    }

    @Override
    public final String toString() {
        return "Uninit";
    }
}
