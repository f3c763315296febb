/*
 * Reply callback for a setting fetch. It keeps the slot, forwards the reply to whichever state is
 * current when it arrives, and stores the state that call returns.
 */
package com.microsoft.azure.engagement.service;

final class SettingAckCallback implements ApiClient.Callback {
    final SpoolingChannel outer;
    final String slot;

    SettingAckCallback(SpoolingChannel outer, String slot) {
        this.outer = outer;
        this.slot = slot;
    }

    @Override
    public final void onResponse(ApiClient.Response response) {
        outer.state = outer.state.onSettingResult(slot, response);
    }
}
