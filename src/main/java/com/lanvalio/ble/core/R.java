package com.lanvalio.ble.core;

/**
 * Library resources.<br>
 */
public final class R {

    /**
     * private default constructor.
     */
    private R() {
    }

    public static final class string {

        /**
         * Application name.
         */
        public static final int app_name = 2131886296;

        /**
         * BLE-Core Version.
         */
        public static final int ble_core_version = 2131886304;

        /**
         * Scan result action.
         */
        public static final int BLE_CORE_SCAN_RESULT_ACTION =
                2131886108;

        /**
         * AppKit-Core Version.
         */
        public static final int appkit_core_version = 2131886298;

        /**
         * AppKit-Core MANIFEST CrashLogging Key.
         */
        public static final int MANIFEST_CLOGGING_KEY = 2131886172;

        /**
         * AppKit-Core MANIFEST FileLogging Key.
         */
        public static final int MANIFEST_FLOGGING_KEY = 2131886173;

        /**
         * private default constructor.
         */
        private string() {
            // noop
        }
    }
}
