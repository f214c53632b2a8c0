/*
 * Gson model of the email-credentials response; toString shows only the email, leaving the tokens
 * and revoke URI out.
 */
package com.brireto.model;

import com.google.gson.annotations.SerializedName;

public class EmailCredentials {

    @SerializedName("has_credentials")
    public boolean hasCredentials;

    @SerializedName("email")
    public String email;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("revoke_uri")
    public String revokeUri;

    @Override
    public String toString() {
        return "EmailCredentials(email = " + email + ")";
    }

}
