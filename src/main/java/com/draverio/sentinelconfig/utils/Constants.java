/*
 * Holds app-wide statics: a shared DatabaseController reference, numeric probe type ids, a lookup
 * from id to display name, and a byte-to-hex formatter. getProbeName must be kept in step with the
 * id constants. An id added here without a matching case comes back as "UNKNOWN".
 */
package com.draverio.sentinelconfig.utils;

import com.draverio.sentinelconfig.database.DatabaseController;

public class Constants {
    /**
     * Mutable static that is assigned elsewhere; it is null until then.
     */
    public static DatabaseController db;

    //standard probes
    public static final int PRO_PROBE = 0x138;
    public static final int SHT20_PROBE = 0x13A;
    public static final int PRO_RH_PROBE = 0x154;
    public static final int BT_PROBE = 0x161;
    public static final int IR_PROBE = 0x15A;
    public static final int WETNESS_PROBE = 0x14C;
    public static final int DRYCONTACT_PROBE = 0x1CC;
    public static final int DUAL_DRYCONTACT_PROBE = 0x1CD;

    //dual probes
    public static final int PRO_DUAL_PROBE = 0x13F;
    public static final int PRO_DUAL_RH_PROBE = 0x146;
    public static final int CO2_SENSEAIR_PROBE = 0x17D;
    public static final int CO2_SENSEAIR_2_PROBE = 0x17E;
    public static final int DUAL_RTD_DRYCONTACT_PROBE = 0x1BD;

    //dual type B
    public static final int BBQ_DUAL_B_PROBE = 0x1B0;

    //dual type C
    public static final int BBQ_DUAL_C_PROBE = 0x1B1;

    public static final int BBQ_DUAL_PROBE = 0x139;

    //standard caps
    public static final int ICPROBE_TYPE = 0x22E;
    public static final int STANDARD_CAPS = 0x152;

    //pressure probe
    public static final int PRESSURE_PROBE = 0x210;
    public static final int PRESSURE_2_PROBE = 0x211;

    //4xTMAS probe
    public static final int CAPS_4xTMAS = 0x1EB;

    public static final int LIGHT_SENSOR = 0x289;

    /**
     * Returns "" for ids below 1, such as 0 or -1. Positive ids with no matching case return
     * "UNKNOWN". Otherwise it returns the constant's name with underscores turned into spaces, so
     * 0x138 gives "PRO PROBE".
     */
    public static String getProbeName(int probeId) {
        if (probeId < 1) {
            return "";
        }

        switch (probeId) {
            case PRO_PROBE:
                return "PRO_PROBE".replace("_", " ");
            case SHT20_PROBE:
                return "SHT20_PROBE".replace("_", " ");
            case PRO_RH_PROBE:
                return "PRO_RH_PROBE".replace("_", " ");
            case BT_PROBE:
                return "BT_PROBE".replace("_", " ");
            case IR_PROBE:
                return "IR_PROBE".replace("_", " ");
            case WETNESS_PROBE:
                return "WETNESS_PROBE".replace("_", " ");
            case DRYCONTACT_PROBE:
                return "DRYCONTACT_PROBE".replace("_", " ");
            case DUAL_DRYCONTACT_PROBE:
                return "DUAL_DRYCONTACT_PROBE".replace("_", " ");
            case PRO_DUAL_PROBE:
                return "PRO_DUAL_PROBE".replace("_", " ");
            case PRO_DUAL_RH_PROBE:
                return "PRO_DUAL_RH_PROBE".replace("_", " ");
            case CO2_SENSEAIR_PROBE:
                return "CO2_SENSEAIR_PROBE".replace("_", " ");
            case CO2_SENSEAIR_2_PROBE:
                return "CO2_SENSEAIR_2_PROBE".replace("_", " ");
            case DUAL_RTD_DRYCONTACT_PROBE:
                return "DUAL_RTD_DRYCONTACT_PROBE".replace("_", " ");
            case BBQ_DUAL_B_PROBE:
                return "BBQ_DUAL_B_PROBE".replace("_", " ");
            case BBQ_DUAL_C_PROBE:
                return "BBQ_DUAL_C_PROBE".replace("_", " ");
            case BBQ_DUAL_PROBE:
                return "BBQ_DUAL_PROBE".replace("_", " ");
            // The three cap names keep their underscores, so 0x152 returns "STANDARD_CAPS" and
            // 0x1EB returns "CAPS_4xTMAS".
            case STANDARD_CAPS:
                return "STANDARD_CAPS";
            case ICPROBE_TYPE:
                return "ICPROBE_TYPE";
            case CAPS_4xTMAS:
                return "CAPS_4xTMAS";
            case PRESSURE_2_PROBE:
                return "PRESSURE_2_PROBE".replace("_" , " ");
            case PRESSURE_PROBE:
                return "PRESSURE_PROBE".replace("_" , " ");
            case LIGHT_SENSOR:
                return "LIGHT_SENSOR".replace("_", " ");
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Upper-case hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_CHAR_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two characters per byte, high nibble first. An empty array gives "", and a null array
     * throws NullPointerException.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so every index stays in 0..15. For example,
            // byte -91 becomes v=165, and 165>>>4=10 gives 'A' while 165&0x0F=5 gives '5',
            // producing "A5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHAR_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHAR_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
