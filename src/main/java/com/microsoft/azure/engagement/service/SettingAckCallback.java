package com.microsoft.azure.engagement.service;

/**
 * Routes a setting fetch response, with its slot, to the current state.
 */
final class SettingAckCallback implements ApiClient.Callback {
    final SpoolingChannel outer;
    final String key;

    SettingAckCallback(SpoolingChannel outer, String key) {
        this.outer = outer;
        this.key = key;
    }

    @Override
    public final void onResponse(ApiClient.Response response) {
        outer.state = outer.state.onSettingResult(key, response);
    }
}
