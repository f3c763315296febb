/*
 * Receives the channel's notification, through notifyListener, that its connection can be
 * released.
 */
package com.microsoft.azure.engagement.service;

public interface ConnectionListener {
    void onConnectionReleased();
}
