package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/*
 * The elliptic_curves hello extension (type 10, RFC 4492 5.1.1): the length of
 * the list in two bytes, then the two-byte ids of the named curves. The curves
 * supported here are secp256r1 (23), secp384r1 (24) and secp521r1 (25);
 * DEFAULT offers all three.
 */
final class NamedGroupsExtension extends ExtensionType {

    private static final int[] CURVE_IDS = { 23, 24, 25 };
    private static final String[] CURVE_NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    static final NamedGroupsExtension DEFAULT = new NamedGroupsExtension(CURVE_IDS);

    NamedGroupsExtension(int[] curveIds) {
        super(10, encode(curveIds));
    }

    private static byte[] encode(int[] curveIds) {
        int length = 2 * curveIds.length;
        byte[] data = new byte[2 + length];
        data[0] = (byte) (length >> 8);
        data[1] = (byte) length;
        for (int i = 0; i < curveIds.length; i++) {
            data[2 + 2 * i] = (byte) (curveIds[i] >> 8);
            data[3 + 2 * i] = (byte) curveIds[i];
        }
        return data;
    }

    // the id of the supported curve with these parameters, or -1 when there is none
    static int getCurveIndex(ECParameterSpec params) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            ECParameterSpec known = CryptoFactory.getECParameterSpec(CURVE_NAMES[i]);
            if (known != null
                    && known.getCurve().equals(params.getCurve())
                    && known.getGenerator().equals(params.getGenerator())
                    && known.getOrder().equals(params.getOrder())
                    && known.getCofactor() == params.getCofactor()) {
                return CURVE_IDS[i];
            }
        }
        return -1;
    }

    static boolean isSupported(int index) {
        return getCurveName(index) != null;
    }

    // the standard name of a supported curve, or null
    static String getCurveName(int index) {
        for (int i = 0; i < CURVE_IDS.length; i++) {
            if (CURVE_IDS[i] == index) {
                return CURVE_NAMES[i];
            }
        }
        return null;
    }
}
