/*
 * Delayed task that, when it fires, runs flush on the channel's current state and stores the state
 * it returns.
 */
package com.microsoft.azure.engagement.service;

final class FlushTask extends DelayedTask {
    final EnabledState owner;

    FlushTask(EnabledState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.outer.state = owner.outer.state.flush();
    }
}
