package com.microsoft.azure.engagement;

/**
 * A push token and the push service that issued it.
 */
public final class EngagementNativePushToken {
    /**
     * The Android push services a token can come from.
     */
    public enum Type {
        /**
         * typeFromInt maps by declaration order, so reordering or inserting constants changes
         * which stored ordinal means which type.
         */
        GCM, ADM
    }

    private final String token;
    private final Type type;

    public EngagementNativePushToken(String token, Type type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public Type getType() {
        return type;
    }

    /**
     * The type of that ordinal, or null for any other value.
     */
    public static Type typeFromInt(int ordinal) {
        Type[] types = Type.values();
        // The bounds check turns a negative or too large ordinal into null instead of an
        // exception; for example, 2 gives null.
        return ordinal >= 0 && ordinal < types.length ? types[ordinal] : null;
    }
}
