/*
 * Re-pairs a device. Setting method to 1 after PairRequest's setup moves device_id and
 * reconnect=true into the form body and leaves only the token in the URL.
 */
package com.alrevik.common.serverapi;

import com.alrevik.common.utils.AppLog;

public final class ReconnectPairRequest extends PairRequest {

    public ReconnectPairRequest(final String deviceId, final String accessToken) {
        super(deviceId, accessToken);
        AppLog.debug(AppLog.LOG_DOMAIN_NETWORK, "pair deviceId", deviceId);
        method = 1;
        addParam("reconnect", "true");
        this.accessToken = accessToken;
    }
}
