/*
 * Posts the fields set through RegisterRequest's setters to profile/save, with the token in the
 * URL.
 */
package com.alrevik.common.serverapi;

public final class ProfileSaveRequest extends RegisterRequest {

    public ProfileSaveRequest(final String accessToken) {
        super("profile/save");
        method = 1;
        this.accessToken = accessToken;
    }
}
