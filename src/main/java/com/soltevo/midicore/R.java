package com.soltevo.midicore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int device_filter = 0x7f100000;

    }
    public static final class array {
        private array() {}

        public static final int uuidListForInputCharacteristic = 0x7f030001;

        public static final int uuidListForInputService = 0x7f030002;

        public static final int uuidListForOutputCharacteristic = 0x7f030003;

        public static final int uuidListForOutputService = 0x7f030004;

        public static final int uuidListForService = 0x7f030005;

    }
}
