/*
 * Holds the settings that EngagementService reads through ConfigHolder when it is created: a
 * connection string and three location report switches, which are all false by default.
 */
package com.microsoft.azure.engagement;

/**
 * What the application sets before the service starts: the connection string and the real-time
 * location report switches.
 */
public class EngagementConfiguration {
    /**
     * Null by default. EngagementService then parses it into a ConnectionString whose parts are
     * all null, and does not give it to the channel, which then keeps what it is sent.
     */
    private String connectionString;
    /**
     * The three switches reach the location reporter only inside this object, which is passed
     * whole to LocationReporter.start.
     */
    private boolean realtimeLocationReport;
    private boolean backgroundRealtimeLocationReport;
    private boolean fineRealtimeLocationReport;

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public boolean isRealtimeLocationReport() {
        return realtimeLocationReport;
    }

    public void setRealtimeLocationReport(boolean realtimeLocationReport) {
        this.realtimeLocationReport = realtimeLocationReport;
    }

    public boolean isBackgroundRealtimeLocationReport() {
        return backgroundRealtimeLocationReport;
    }

    public void setBackgroundRealtimeLocationReport(boolean backgroundRealtimeLocationReport) {
        this.backgroundRealtimeLocationReport = backgroundRealtimeLocationReport;
    }

    public boolean isFineRealtimeLocationReport() {
        return fineRealtimeLocationReport;
    }

    public void setFineRealtimeLocationReport(boolean fineRealtimeLocationReport) {
        this.fineRealtimeLocationReport = fineRealtimeLocationReport;
    }
}
