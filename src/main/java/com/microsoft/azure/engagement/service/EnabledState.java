/*
 * Connected state of the spooling channel. Every new message is written to storage first and is
 * sent at once only when no batch is in flight and the retry delay has passed; otherwise a later
 * flush picks it up. Storage rows are deleted only after a batch reply succeeds, and
 * outer.pendingBatch marks the request that is awaiting its reply. A FlushTask scheduled on
 * outer.scheduler drains storage after a delay. Batch, setting and token replies come back through
 * callbacks and may disable the channel through resolveResult. A changed connection string,
 * network loss or disabling closes the connection and moves the channel to another state.
 */
package com.microsoft.azure.engagement.service;

import android.content.ContentValues;
import android.os.SystemClock;

import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.storage.EngagementStorage;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.LinkedList;

final class EnabledState extends SpoolingChannel.ActiveState {
    final SpoolingChannel outer;

    /**
     * The scheduling paths here check isScheduled first, so this task is not queued twice.
     */
    private final DelayedTask flushTask = new FlushTask(this);

    EnabledState(SpoolingChannel outer) {
        outer.super();
        this.outer = outer;
    }

    /**
     * Called when the connection closes or the channel is released, so a queued flush does not
     * fire afterwards.
     */
    private void cancelFlushTask() {
        if (flushTask.isScheduled()) {
            flushTask.cancel();
        }
    }

    /**
     * Returns true only when no batch awaits a reply and retryDelay has elapsed since
     * lastResponseTime. When only the delay blocks, it schedules a flush for the remaining time as
     * a side effect. When a batch is pending, nothing is scheduled, because the batch's reply
     * sends what remains.
     */
    private boolean isReadyToSend() {
        // must not have a pending request
        if (outer.pendingBatch != null) {
            return false;
        }

        // Example: with retryDelay 5000 and a last reply 2000 ms ago, offset is 3000, so a flush
        // is scheduled 3000 ms ahead. With retryDelay 0, offset is zero or negative and sending
        // proceeds.
        long offset = outer.retryDelay - (SystemClock.elapsedRealtime() - outer.lastResponseTime);

        // enough time must have passed since last request
        if (offset <= 0) {
            return true;
        }

        // not time yet; if nothing queued for sending, set up a short task to send it
        if (!flushTask.isScheduled()) {
            outer.scheduler.schedule(flushTask, offset);
        }

        return false;
    }

    @Override
    public final ChannelState sendMessage(XmlElement message, long timestamp) {
        // A message of 65536 or more UTF-8 bytes is neither stored nor sent.
        if (SpoolingChannel.fitsInLimit(message.toXml())) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("xml", message.toXml());
            initialValues.put("timestamp", timestamp);
            // The row key becomes the message sequence, and onBatchResult uses it to delete the
            // row once the batch is acknowledged.
            long key = outer.storage.put(initialValues);
            message.setSequence(key);

            // if all conditions are met to send the message right now, do it
            if (isReadyToSend()) {
                LogElement logElement = new LogElement();
                // toffset is added only after the XML was stored, so the stored copy lacks it and
                // a reload computes a fresh value.
                SpoolingChannel.addTimeOffset(message, timestamp);
                logElement.getEntries().add(message);
                // This sets pendingBatch, so later messages wait in storage until the reply
                // arrives.
                outer.sendBatch(logElement);
            }
        }
        return this;
    }

    @Override
    public final ChannelState setPushToken(EngagementNativePushToken pushToken) {
        // The superclass keeps the token in preferences until a matching successful reply clears
        // it, so a failed registration is repeated on the next enable.
        super.setPushToken(pushToken);
        // Replies to registrations made before this one no longer match tokenSequence and are
        // ignored.
        final int sequence = ++outer.tokenSequence;
        outer.connection.registerPushToken(pushToken, new TokenAckCallback(outer, sequence));
        return this;
    }

    @Override
    public final ChannelState storeSetting(String slot) {
        // The empty-valued slot makes isIdle false and is fetched again on the next enable until
        // onSettingResult removes it.
        super.storeSetting(slot);
        outer.connection.fetchMessage(slot, new SettingAckCallback(outer, slot));
        return this;
    }

    /**
     * Sends one batch from storage without checking the retry delay; entries that do not fit wait
     * for this batch's reply.
     */
    @Override
    public final ChannelState flush() {
        // load from storage all elements that can be parsed, deleting those that cannot
        LinkedList<XmlElement> messages = new LinkedList<>();
        EngagementStorage.Scanner scanner = outer.storage.getScanner();
        for (ContentValues row : scanner) {
            Long oid = row.getAsLong("oid");
            String xml = row.getAsString("xml");
            Long timestamp = row.getAsLong("timestamp");
            try {
                XmlElement message = ElementParser.parse(xml);
                message.setSequence(oid);
                SpoolingChannel.addTimeOffset(message, timestamp);
                messages.add(message);
            } catch (Exception e) {
                outer.storage.delete(oid);
            }
        }
        scanner.close();

        // send them in the fewest number of successive single requests
        if (!messages.isEmpty()) {
            try {
                LogElement logElement = new LogElement();
                // The count starts from the empty wrapper's own bytes. The first message is always
                // added, and later ones are added only while the running total stays below 65536.
                long size = logElement.toXml().getBytes("UTF-8").length;
                while (!messages.isEmpty()) {
                    XmlElement child = messages.poll();
                    size += child.toXml().getBytes("UTF-8").length;
                    if (size >= 65536L && !logElement.getEntries().isEmpty()) {
                        break;
                    }
                    logElement.getEntries().add(child);
                }
                outer.sendBatch(logElement);
            } catch (UnsupportedEncodingException e) {
                // this should never happen
                throw new RuntimeException(e);
            }
        }

        return this;
    }

    @Override
    public final ChannelState release() {
        // Idle releases at once; otherwise the pending flush is cancelled and stored data sent at
        // once, unless a batch is in flight: its reply sends the rest.
        if (isIdle()) {
            // The listener is notified, but the state stays enabled.
            outer.notifyListener();
            outer.logger.info("Connection: Released");
        } else {
            cancelFlushTask();
            if (outer.pendingBatch == null) {
                // no batch is pending: send the stored messages now
                flush();
            }
        }
        return outer.state;
    }

    @Override
    public final ChannelState broadcastAppId() {
        // Among the states shown, only this one answers a broadcast request; the others inherit
        // the no-op.
        EngagementBroadcaster.broadcastAppId(outer.connectionString.getAppId());
        return this;
    }


    /********************************************************
     * SERVER RESPONSES
     ********************************************************/

    @Override
    public final ChannelState setConnectionString(ConnectionString config) {
        // Passing null when a string is already set also counts as a change.
        if ((outer.connectionString == null && config != null) ||
                (outer.connectionString != null && !outer.connectionString.equals(config))) {
            // close the connection and restart from scratch
            closeConnection(false, "Connection string updated");
            // The uninitialized state stores the new string, moves to disconnected and re-enables
            // if the channel's enabled flag is set, which opens a fresh connection.
            return outer.uninitState.setConnectionString(config);
        }
        // For an equal string, the superclass stores it again and reapplies it to the connection.
        return super.setConnectionString(config);
    }

    @Override
    public final ChannelState networkLost() {
        // Closing clears pendingBatch, so rows without a reply stay in storage and are resent on
        // the next enable.
        closeConnection(false, "Network unavailable");
        return outer.disconnectedState;
    }

    /**
     * Both values close the connection as a disable. The superclass then moves to hard-disabled,
     * wiping storage and preferences, when enabled is true, and to soft-disabled otherwise.
     */
    @Override
    public final ChannelState setEnabled(boolean enabled) {
        // close the connection, then disable the channel
        closeConnection(true, "Disabled (check if connection string is invalid or application is disabled)");
        return super.setEnabled(enabled);
    }

    /**
     * Runs after setRetryDelay changes the delay. It acts only when a flush is already waiting:
     * the wait is recomputed, and the flush is either rescheduled or done at once.
     */
    @Override
    public final ChannelState throttle() {

        if (flushTask.isScheduled()) {
            flushTask.cancel();

            // calculate when the interval expires
            long offset = outer.retryDelay - (SystemClock.elapsedRealtime() - outer.lastResponseTime);

            if (offset >= 0) {
                outer.scheduler.schedule(flushTask, offset);
            } else {
                // load from storage all elements that can be parsed, deleting those that cannot
                LinkedList<XmlElement> messages = new LinkedList<>();
                EngagementStorage.Scanner scanner = outer.storage.getScanner();
                for (ContentValues row : scanner) {
                    Long oid = row.getAsLong("oid");
                    String xml = row.getAsString("xml");
                    Long timestamp = row.getAsLong("timestamp");
                    try {
                        XmlElement message = ElementParser.parse(xml);
                        message.setSequence(oid);
                        SpoolingChannel.addTimeOffset(message, timestamp);
                        messages.add(message);
                    } catch (Exception e) {
                        outer.storage.delete(oid);
                    }
                }
                scanner.close();

                // send them in the fewest number of successive single requests
                if (!messages.isEmpty()) {
                    try {
                        LogElement logElement = new LogElement();
                        long size = logElement.toXml().getBytes("UTF-8").length;
                        while (!messages.isEmpty()) {
                            XmlElement child = messages.poll();
                            size += child.toXml().getBytes("UTF-8").length;
                            if (size >= 65536L && !logElement.getEntries().isEmpty()) {
                                break;
                            }
                            logElement.getEntries().add(child);
                        }
                        outer.sendBatch(logElement);
                    } catch (UnsupportedEncodingException e) {
                        // this should never happen
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return this;
    }

    @Override
    public final ChannelState onBatchResult(int sequence, ApiClient.Response response) {
        // A reply is acted on only if it has no error and belongs to the latest batch. A reply to
        // a batch dropped by closeConnection or replaced by a newer send is ignored here, though
        // its error still reaches resolveResult.
        if (response.error == null && outer.pendingBatch != null && outer.requestSequence == sequence) {
            if (EngagementLogger.verbose) {
                for (XmlElement message : outer.pendingBatch.getEntries()) {
                    String tagName = message.getTagName();
                    // Entries tagged info are not logged.
                    if (!"info".equals(tagName)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Connection: Sent: ");
                        sb.append(tagName);
                        String nameVal = message.getAttribute("name");
                        if (nameVal != null) {
                            sb.append(" name='");
                            sb.append(nameVal);
                            sb.append("'");
                        }
                        outer.logger.debug(sb.toString());
                    }
                }
            }
            // Each entry's sequence is its storage row key, so exactly the acknowledged rows are
            // removed.
            for (XmlElement message : outer.pendingBatch.getEntries()) {
                outer.storage.delete(message.getSequence());
            }
            outer.pendingBatch = null; // only reset when success

            // Notifying also requires the preferences to be empty, because isIdle checks both.
            if (outer.storage.isEmpty()) {
                if (outer.state.isIdle()) {
                    outer.notifyListener();
                }
            } else {
                // When the retry delay has not passed, this schedules the flush instead of sending
                // now.
                if (isReadyToSend()) {
                    // load from storage all elements that can be parsed, deleting those that cannot
                    LinkedList<XmlElement> messages = new LinkedList<>();
                    EngagementStorage.Scanner scanner = outer.storage.getScanner();
                    for (ContentValues row : scanner) {
                        Long oid = row.getAsLong("oid");
                        String xml = row.getAsString("xml");
                        Long timestamp = row.getAsLong("timestamp");
                        try {
                            XmlElement message = ElementParser.parse(xml);
                            message.setSequence(oid);
                            SpoolingChannel.addTimeOffset(message, timestamp);
                            messages.add(message);
                        } catch (Exception e) {
                            outer.storage.delete(oid);
                        }
                    }
                    scanner.close();

                    // send them in the fewest number of successive single requests
                    if (!messages.isEmpty()) {
                        try {
                            LogElement logElement = new LogElement();
                            long size = logElement.toXml().getBytes("UTF-8").length;
                            while (!messages.isEmpty()) {
                                XmlElement child = messages.poll();
                                size += child.toXml().getBytes("UTF-8").length;
                                if (size >= 65536L && !logElement.getEntries().isEmpty()) {
                                    break;
                                }
                                logElement.getEntries().add(child);
                            }
                            outer.sendBatch(logElement);
                        } catch (UnsupportedEncodingException e) {
                            // this should never happen
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        // With failOnNotFound set to true, any error, including 404, disables the channel.
        return resolveResult(response, true);
    }

    @Override
    public final ChannelState onSettingResult(String slot, ApiClient.Response response) {
        // The slot is removed whatever the outcome, so a failed fetch is not retried.
        outer.preferences.edit().remove(slot).commit();
        if (isIdle() || response.isGone()) { // check for idleness again after a short delay
            SpoolingChannel.handler.postDelayed(new DeferredCheck(this), 1000);
        }
        // The message is broadcast even when the reply carries an error; json may be null.
        EngagementBroadcaster.broadcastMessage(slot, response.json);
        // A 404 here leaves the channel enabled.
        return resolveResult(response, false);
    }

    @Override
    public final ChannelState onTokenResult(int sequence, ApiClient.Response response) {
        // Only the reply to the latest registration is considered.
        if (sequence == outer.tokenSequence) {
            if (response.error == null) {
                // The token is cleared only on success. Otherwise it stays stored and is
                // registered again on the next enable.
                outer.preferences.edit().remove("token.type").remove("token.value").commit();
                if (outer.state.isIdle()) {
                    outer.notifyListener();
                }
            }
        }
        return resolveResult(response, true);
    }

    private ChannelState resolveResult(ApiClient.Response response, boolean failOnNotFound) {
        // an error disables the channel, except a 404 when failOnNotFound is false
        if (response.error != null && (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND || failOnNotFound)) {
            // setEnabled(true) hard-disables the channel and wipes its data; false soft-disables
            // it and keeps the data. Example: a 404 on a setting fetch keeps the channel enabled,
            // while a 404 on a batch disables it.
            return setEnabled(response.isGone());
        } else {
            return this;
        }
    }

    private void closeConnection(boolean disable, String reason) {
        String message = "Connection: Closed (" + reason + ")";
        // A disabling close is logged as a warning; other closes are logged as info.
        if (disable) {
            outer.logger.warn(message);
        } else {
            outer.logger.info(message);
        }
        cancelFlushTask();
        // Clearing pendingBatch makes onBatchResult ignore the reply to the dropped batch, and
        // that batch's rows stay in storage.
        outer.pendingBatch = null;
        outer.connection.close(disable);
    }

    @Override
    public final String toString() {
        return "Enabled";
    }
}
