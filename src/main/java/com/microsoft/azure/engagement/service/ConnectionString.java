/*
 * Splits a semicolon-separated list of Key=Value parts into the four values that the channel and
 * the location reporter use, and compares two connection strings by those values.
 */
package com.microsoft.azure.engagement.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The parts of a connection string "Endpoint=...;AppId=...;KeyId=...;KeySecret=..."; every part
 * is null when made from null.
 */
public final class ConnectionString {
    private final String endpoint;
    private final String appId;
    private final String keyId;
    private final String keySecret;

    public ConnectionString(String connectionString) {
        Map<String, String> parts = new HashMap<>();
        if (connectionString != null) {
            // Each part is cut at its first '=', so a value may itself hold '='. Parts with no '='
            // or an empty key are skipped, and a repeated key keeps its last value. Example:
            // "AppId = a;KeyId=k=1;junk" gives appId "a", keyId "k=1" and null for the others.
            for (String part : connectionString.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    parts.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
                }
            }
        }
        endpoint = parts.get("Endpoint");
        appId = parts.get("AppId");
        keyId = parts.get("KeyId");
        keySecret = parts.get("KeySecret");
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAppId() {
        return appId;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeySecret() {
        return keySecret;
    }

    /**
     * Two strings are equal when all four parts match, nulls included, so the order and spacing of
     * the parts do not matter.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionString)) {
            return false;
        }
        ConnectionString other = (ConnectionString) o;
        return Objects.equals(endpoint, other.endpoint) && Objects.equals(appId, other.appId)
                && Objects.equals(keyId, other.keyId) && Objects.equals(keySecret, other.keySecret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint, appId, keyId, keySecret);
    }
}
