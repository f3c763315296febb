package com.microsoft.azure.engagement.service;

import java.util.Objects;

/**
 * Notifies the listener one second after a setting result if the channel has then become idle.
 */
final class DeferredCheck implements Runnable {
    final EnabledState owner;

    DeferredCheck(EnabledState owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Objects.toString(owner.outer.state);
        if (owner.outer.state.isIdle()) {
            owner.outer.notifyListener();
        }
    }
}
