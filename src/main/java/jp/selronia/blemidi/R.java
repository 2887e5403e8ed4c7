package jp.selronia.blemidi;

/**
 * Resource
 */
public final class R {
    private R() {
    }

    /**
     * Defined arrays
     */
    public static final class array {
        private array() {
        }

        /**
         * UUIDS for input characteristic
         */
        public static final int uuidListForInputCharacteristic = 0x7f030001;

        /**
         * UUIDS for input service
         */
        public static final int uuidListForInputService = 0x7f030002;

        /**
         * UUIDS for output characteristic
         */
        public static final int uuidListForOutputCharacteristic = 0x7f030003;

        /**
         * UUIDS for output service
         */
        public static final int uuidListForOutputService = 0x7f030004;

        /**
         * UUIDS for service
         */
        public static final int uuidListForService = 0x7f030005;
    }
}
