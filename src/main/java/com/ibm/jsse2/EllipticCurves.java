/*
 * Maps between TLS named-curve ids and curve object identifiers through two arrays kept in the
 * same order, and recognises a curve from its full parameters. Every lookup is a linear scan over
 * the three entries.
 */
package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

// The TLS named curves (RFC 4492 ids) and their object identifiers
final class EllipticCurves {

    /**
     * IDS[i] and OIDS[i] name the same curve, so both arrays must change together.
     */
    private static final int[] IDS = { 23, 24, 25 };

    // secp256r1, secp384r1, secp521r1
    private static final String[] OIDS = { "1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35" };

    private EllipticCurves() {
    }

    // the named curve id of these parameters, -1 when they are no named curve
    static int getCurveIndex(ECParameterSpec params) {
        // Returns the id itself, not the array position. Curve, generator, order and cofactor must
        // all be equal, parameters are fetched anew for each entry on every call, and a curve the
        // JCA cannot produce is skipped.
        for (int i = 0; i < IDS.length; i++) {
            ECParameterSpec known = CryptoFactory.getECParameterSpec(OIDS[i]);
            if (known != null && known.getCurve().equals(params.getCurve())
                    && known.getGenerator().equals(params.getGenerator())
                    && known.getOrder().equals(params.getOrder())
                    && known.getCofactor() == params.getCofactor()) {
                return IDS[i];
            }
        }
        return -1;
    }

    static boolean isSupported(int curveId) {
        return getCurveOid(curveId) != null;
    }

    // the object identifier of the named curve, null when unknown
    static String getCurveOid(int curveId) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == curveId) {
                return OIDS[i];
            }
        }
        return null;
    }
}
