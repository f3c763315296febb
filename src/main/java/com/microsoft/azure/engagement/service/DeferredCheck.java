/*
 * Delayed runnable that notifies the channel's listener only if the channel's current state is
 * still idle when it runs.
 */
package com.microsoft.azure.engagement.service;

final class DeferredCheck implements Runnable {
    final EnabledState owner;

    DeferredCheck(EnabledState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.outer.state.isIdle()) {
            owner.outer.notifyListener();
        }
    }
}
