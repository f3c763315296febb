/*
 * Reply callback for a push token registration. It keeps the registration's sequence number,
 * forwards the reply to the current state and stores the state that call returns.
 */
package com.microsoft.azure.engagement.service;

final class TokenAckCallback implements ApiClient.Callback {
    final SpoolingChannel outer;
    final int sequence;

    TokenAckCallback(SpoolingChannel outer, int sequence) {
        this.outer = outer;
        this.sequence = sequence;
    }

    @Override
    public final void onResponse(ApiClient.Response response) {
        outer.state = outer.state.onTokenResult(sequence, response);
    }
}
