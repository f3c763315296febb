/*
 * Disconnected state of the spooling channel: the inherited ActiveState behaviour still writes
 * messages, the push token and setting slots to local storage, but nothing is sent. When enable is
 * called it replays that local data over the connection and hands control to the enabled state.
 * Replies arrive later through callbacks, which route them to whichever state is current at that
 * moment. The channel reaches this state from UninitState once a connection string is set, and
 * from EnabledState when the network is lost.
 */
package com.microsoft.azure.engagement.service;

import android.content.ContentValues;

import com.microsoft.azure.engagement.EngagementNativePushToken;
import com.microsoft.azure.engagement.storage.EngagementStorage;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

final class DisconnectedState extends SpoolingChannel.ActiveState {
    final SpoolingChannel outer;

    DisconnectedState(SpoolingChannel outer) {
        outer.super();
        this.outer = outer;
    }

    /**
     * Replays what was stored while disconnected. It sends one size-capped batch of spooled
     * messages, issues a fetch for each pending setting slot, re-registers any stored push token
     * and broadcasts the app id.
     */
    @Override
    public final ChannelState enable() {
        LinkedList<XmlElement> messages = new LinkedList<>();

        // load from storage all elements that can be parsed, deleting those that cannot
        EngagementStorage.Scanner scanner = outer.storage.getScanner();
        for (ContentValues row : scanner) {
            Long oid = row.getAsLong("oid");
            String xml = row.getAsString("xml");
            Long timestamp = row.getAsLong("timestamp");
            try {
                XmlElement message = ElementParser.parse(xml);
                message.setSequence(oid);
                // toffset is computed at reload time, so it covers the whole time the message sat
                // in storage.
                SpoolingChannel.addTimeOffset(message, timestamp);
                messages.add(message);
            } catch (Exception e) {
                // Unparsable rows are deleted so they are not read again on every reload.
                outer.storage.delete(oid);
            }
        }
        scanner.close();

        // send them in the fewest number of successive single requests
        if (!messages.isEmpty()) {
            try {
                LogElement logElement = new LogElement();
                // The count starts from the bytes of the empty wrapper. Example: with a wrapper of
                // W bytes and messages of 40000 and 30000 bytes, only the first is sent, because
                // W+70000 reaches 65536.
                long size = logElement.toXml().getBytes("UTF-8").length;
                while (!messages.isEmpty()) {
                    XmlElement child = messages.poll();
                    size += child.toXml().getBytes("UTF-8").length;
                    // Only one batch is sent; the first entry that overflows and all after it stay
                    // in storage for a later flush. The first message goes even if it alone
                    // overflows, so it cannot hold back the rest.
                    if (size >= 65536L && !logElement.getEntries().isEmpty()) {
                        break;
                    }
                    logElement.getEntries().add(child);
                }
                // sendBatch marks this batch as pending; rows left in storage are sent after its
                // reply succeeds.
                outer.sendBatch(logElement);
            } catch (UnsupportedEncodingException e) {
                // this should never happen
                throw new RuntimeException(e);
            }
        }

        // push token
        String pushTokenValue = null;
        // -1 is used when no type is stored.
        int pushTokenType = -1;
        // Every other preference key is a setting slot that storeSetting wrote with an empty
        // value. Each one gets a fresh fetch, and the reply to that fetch removes the slot.
        for (String slot : outer.preferences.getAll().keySet()) {
            if (slot.equals("token.type")) {
                pushTokenType = outer.preferences.getInt("token.type", -1);
            } else if (slot.equals("token.value")) {
                pushTokenValue = outer.preferences.getString("token.value", null);
            } else {
                outer.connection.fetchMessage(slot, new SettingAckCallback(outer, slot));
            }
        }

        EngagementNativePushToken.Type type = EngagementNativePushToken.typeFromInt(pushTokenType);
        // No registration is sent if the value is absent or the stored int does not map to a token
        // type.
        if (pushTokenValue != null && type != null) {
            EngagementNativePushToken pushToken = new EngagementNativePushToken(pushTokenValue, type);
            // Bumping tokenSequence makes onTokenResult ignore replies to any earlier
            // registration.
            final int sequence = ++outer.tokenSequence;
            outer.connection.registerPushToken(pushToken, new TokenAckCallback(outer, sequence));
        }

        EngagementBroadcaster.broadcastAppId(outer.connectionString.getAppId());

        outer.logger.info("Connection: Enabled");
        // The caller stores this as the channel's new state.
        return outer.enabledState;
    }

    @Override
    public final String toString() {
        return "Disconnected";
    }
}
