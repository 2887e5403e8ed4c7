package jp.selronia.blemidi.config;

import android.support.annotation.IntRange;

/**
 * Config of the BLE MIDI manager.
 */
public class BleConfig {

    private boolean isDebugMode;

    /**
     * Default scan period: 20 * 1000 = 20000.
     */
    public static final int DEFAULT_SCAN_PERIOD = 20 * 1000;

    private int scanPeriod;

    /**
     * Default auto connect setting.
     */
    private boolean autoConnect;

    public static final int DEFAULT_SCAN_TIMES = 3;

    private int scanTimes;

    private boolean forceUse;

    /**
     * Values are copied at build time, so later builder calls do not change a built config.
     */
    private BleConfig(Builder builder) {
        this.isDebugMode = builder.isDebugMode;

        this.scanPeriod = builder.scanPeriod;

        this.autoConnect = builder.autoConnect;

        this.scanTimes = builder.scanTimes;

        this.forceUse = builder.forceUse;
    }

    /**
     * Uses every Builder default: debug on, scan period 20000, three scan times, auto connect off.
     */
    public static BleConfig createDefault() {
        return new Builder().build();
    }

    /**
     * Get debug mode value.
     *
     * @return true for debug mode
     */
    public boolean isDebugMode() {
        return this.isDebugMode;
    }

    public int getScanPeriod() {
        return this.scanPeriod;
    }

    public int getScanTimes() {
        return this.scanTimes;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * A builder for the BLE MIDI manager config.
     */
    public static class Builder {

        /**
         * Debug mode is on by default, so createDefault() yields a debug config.
         */
        private boolean isDebugMode = true;

        private int scanPeriod = DEFAULT_SCAN_PERIOD;

        private boolean autoConnect = false;

        private int scanTimes = DEFAULT_SCAN_TIMES;

        private boolean forceUse = false;

        /**
         * Set debug mode.
         *
         * @param isDebugMode true for debug mode.
         * @return this Builder
         */
        public Builder setDebugMode(final boolean isDebugMode) {
            this.isDebugMode = isDebugMode;
            return this;
        }

        public Builder setScanPeriod(@IntRange(from = 0) int period) {
            // Zero is accepted. A negative period throws IllegalArgumentException and leaves the
            // period unchanged.
            if (period >= 0) {
                this.scanPeriod = period;
            } else {
                throw new IllegalArgumentException("Period time must > 0, now is " + period);
            }
            return this;
        }

        /**
         * Builder config.
         *
         * @return BleConfig.
         */
        public BleConfig build() {
            return new BleConfig(this);
        }
    }
}
