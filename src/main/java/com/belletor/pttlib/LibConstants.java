/*
 * Only constants, no logic. The command arrays are grouped by their high nibble as their names
 * show: 0x0_ for alarms, 0x1_ for the red LED and 0x2_ for the green LED. The low nibble picks the
 * action.
 */
package com.belletor.pttlib;

/**
 * Constants shared by the library: the network kinds and the one-byte commands written to the
 * hand microphone's PTT key characteristic.
 */
public class LibConstants {

    public enum NETWORK_STATE {
        WIFI, MOBILE, DISCONNECT
    }

    /**
     * Each array is one shared instance for every caller, so its byte must not be changed in
     * place.
     */
    public static final byte[] HANDMIC_COMMAND_ALARM1 = {0x01};
    public static final byte[] HANDMIC_COMMAND_ALARM2 = {0x02};

    public static final byte[] HANDMIC_COMMAND_RED_LED_OFF = {0x10};
    public static final byte[] HANDMIC_COMMAND_RED_LED_ON = {0x11};
    public static final byte[] HANDMIC_COMMAND_RED_LED_QUICK_BLING = {0x12};

    public static final byte[] HANDMIC_COMMAND_GREEN_LED_OFF = {0x20};
    public static final byte[] HANDMIC_COMMAND_GREEN_LED_ON = {0x21};
    public static final byte[] HANDMIC_COMMAND_GREEN_LED_SLOW_BLING = {0x22};
}
