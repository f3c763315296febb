/*
 * A static slot that EngagementService.onCreate reads, so setConfiguration must run before the
 * service is created.
 */
package com.microsoft.azure.engagement.service;

import com.microsoft.azure.engagement.EngagementConfiguration;

/**
 * Holds the configuration that the application sets before it starts EngagementService.
 */
public final class ConfigHolder {
    /**
     * Starts as an empty configuration, so a service created without setConfiguration sees a null
     * connection string.
     */
    private static EngagementConfiguration configuration = new EngagementConfiguration();

    private ConfigHolder() {
    }

    public static EngagementConfiguration getConfiguration() {
        return configuration;
    }

    public static void setConfiguration(EngagementConfiguration configuration) {
        ConfigHolder.configuration = configuration;
    }
}
