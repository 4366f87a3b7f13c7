package com.fenvabex.channels;

/**
 * Publishing channels, as the manifest's FENVABEX_CHANNEL names them.
 */
public final class Channels {

    private Channels() {
    }

    /** Channels of the LB publishing line. */
    public enum LBPublish {
        /**
         * value is the channel's name as the manifest writes it.
         */
        CHUANYIN("CHUANYIN");

        public final String value;

        LBPublish(String value) {
            this.value = value;
        }
    }
}
