package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

/**
 * Wrapper around the java.security.cert.CertPathBuilder (PKIX) for the chain
 * building between a certificate and trusted certificates as trust anchors.
 */
public final class PkixPathBuilder extends PathBuilderBase {

    /*
     * Whether revocation is enabled for the PKIX builder, read from a system
     * property
     */
    private static final boolean revocationEnabledSetting;

    /* The trusted certificates */
    private final Set<X509Certificate> trustedCerts;

    /* The PKIX builder parameters */
    private final PKIXBuilderParameters pkixParameters;

    /* The certificate path length of last valid chain */
    private int certPathLength = -1;

    /* Public keys of the trusted certificates, by subject */
    private final Map<X500Principal, List<PublicKey>> issuerKeys;

    /* CertificateFactory for generating cert paths (required for cert path validation) */
    private final CertificateFactory certFactory;

    private final boolean verifySignatures;

    PkixPathBuilder(final String keyType, final Collection<X509Certificate> certs) {
        super(strings[21], keyType);

        if(certs instanceof Set) {
            trustedCerts = (Set<X509Certificate>) certs;
        } else {
            trustedCerts = new HashSet<X509Certificate>(certs);
        }

        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for(X509Certificate cert : certs) {
            anchors.add(new TrustAnchor(cert, null));
        }

        try {
            pkixParameters = new PKIXBuilderParameters(anchors, null);
        } catch(InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[17] + e.toString(), e);
        }

        configureRevocation(keyType);

        issuerKeys = new HashMap<X500Principal, List<PublicKey>>();
        for(X509Certificate cert : certs) {
            final X500Principal subjectX500Principal = cert.getSubjectX500Principal();
            final List<PublicKey> list;
            if(issuerKeys.containsKey(subjectX500Principal)) {
                list = issuerKeys.get(subjectX500Principal);
            } else {
                list = new ArrayList<PublicKey>();
                issuerKeys.put(subjectX500Principal, list);
            }
            list.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[20], strings[18]);
        } catch(CertificateException e) {
            throw new RuntimeException(strings[23], e);
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(strings[19], e);
        }

        verifySignatures = keyType.equals(strings[22]);
    }

    PkixPathBuilder(final String keyType, PKIXBuilderParameters parameters) {
        super(strings[9], keyType);

        Set<X509Certificate> trustedCerts = new HashSet<X509Certificate>();
        for(TrustAnchor anchor : parameters.getTrustAnchors()) {
            X509Certificate cert = anchor.getTrustedCert();
            if(cert != null) {
                trustedCerts.add(cert);
            }
        }
        this.trustedCerts = trustedCerts;

        pkixParameters = parameters;

        issuerKeys = new HashMap<X500Principal, List<PublicKey>>();
        for(X509Certificate cert : trustedCerts) {
            final X500Principal subjectX500Principal = cert.getSubjectX500Principal();
            final List<PublicKey> list;
            if(issuerKeys.containsKey(subjectX500Principal)) {
                list = issuerKeys.get(subjectX500Principal);
            } else {
                list = new ArrayList<PublicKey>();
                issuerKeys.put(subjectX500Principal, list);
            }
            list.add(cert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[8], strings[10]);
        } catch(CertificateException e) {
            throw new RuntimeException(strings[12], e);
        } catch(NoSuchProviderException e) {
            throw new RuntimeException(strings[11], e);
        }

        verifySignatures = keyType.equals(strings[13]);
    }

    @Override
    public Collection<X509Certificate> getTrustedCerts() {
        return trustedCerts;
    }

    /**
     * @return the cert path length of the last valid chain built
     */
    public int getCertPathLength() {
        return certPathLength;
    }

    /**
     * Enables revocation checking as configured for the two key types matched
     * by identity, and disables it for all others.
     *
     * @param keyType the key type
     */
    private void configureRevocation(final String keyType) {
        if(keyType == strings[1] || keyType == strings[0]) {
            pkixParameters.setRevocationEnabled(revocationEnabledSetting);
        } else {
            pkixParameters.setRevocationEnabled(false);
        }
    }

    public PKIXBuilderParameters getPkixParameters() {
        return pkixParameters;
    }

    @Override
    X509Certificate[] buildValidatedPath(X509Certificate[] certs, Collection<X509Certificate> addedCerts,
            AlgorithmConstraints constraints, Object unusedCheckerArgType) throws CertificateException {

        if(certs == null || certs.length == 0) {
            throw new CertificateException(strings[24]);
        }

        // Work on a copy of the shared parameters
        final PKIXBuilderParameters clonedParameters = (PKIXBuilderParameters) pkixParameters.clone();

        if(constraints != null) {
            clonedParameters.addCertPathChecker(new AlgorithmChecker(constraints));
        }

        X500Principal lastIssuer = null;

        // For each certificate in the chain presented by the peer, step through each,
        for(int i = 0; i < certs.length; i++) {
            // Get the next certificate in the chain
            X509Certificate nextCert = certs[i];
            final X500Principal subject = nextCert.getSubjectX500Principal();

            // Does its subject name match the issuer name of the last processed cert?
            if(i != 0 && !subject.equals(lastIssuer)) {
                // Chain is not in order, so let the provider build the path
                return buildPath(certs, addedCerts, clonedParameters);
            }

            if( (trustedCerts.contains(nextCert)) ||
                ((issuerKeys.containsKey(subject)) &&
                (issuerKeys.get(subject).contains(nextCert.getPublicKey()))) ) {

                // The current certificate is either trusted or
                // has the public key of a trusted certificate
                // with the same subject

                 if(i == 0) {
                     // The cert at index 0 is itself trusted
                     return new X509Certificate[] { certs[0] };
                 } else {
                     // The cert at index i is trusted; validate the certs before it
                     X509Certificate[] path = new X509Certificate[i]; // Required sub-chain
                     System.arraycopy(certs, 0, path, 0, i);
                     return validatePath(path, clonedParameters);
                 }
            }

            // Otherwise, track cert issuer in order to check chain after loop completes
            lastIssuer = nextCert.getIssuerX500Principal();
        }

        // We didn't find a known trusted certificate in the chain provided by the peer.
        // Check whether the last certificate in the chain was issued by a trusted one.

        // Get the last certificate in the chain
        X509Certificate lastCert = certs[certs.length - 1];

        final X500Principal rootIssuer = lastCert.getIssuerX500Principal();
        if( (issuerKeys.containsKey(rootIssuer)) &&
            (verifyWithAnyKey(issuerKeys.get(rootIssuer), lastCert))) {
            return validatePath(certs, clonedParameters);
        } else if(verifySignatures) {
            if(certs.length > 1) {
                final X509Certificate[] path = new X509Certificate[certs.length - 1];
                System.arraycopy(certs, 0, path, 0, path.length);

                try {
                    // Use the last certificate of the chain as the only trust anchor
                    clonedParameters.setTrustAnchors(Collections.singleton(new TrustAnchor(certs[certs.length - 1], null)));
                } catch(InvalidAlgorithmParameterException e) {
                    throw new CertificateException(e);
                }
                validatePath(path, clonedParameters);
            }
            throw new PathValidationException(PathValidationException.REASON);
        }
        return buildPath(certs, addedCerts, clonedParameters);
    }

    /**
     * Method iterating over the given set of keys having the given certificate
     * verify against any of them.
     *
     * @param keys the given keys
     * @param cert the given certificate
     * @return True if signatures are not verified or any of the supplied {@code keys}
     *          can successfully {@link X509Certificate#verify(PublicKey)} the supplied
     *          {@code cert}; false otherwise.
     */
    private boolean verifyWithAnyKey(final List<PublicKey> keys, final X509Certificate cert) {
        if(verifySignatures) {
            for(final PublicKey key : keys) {
                try {
                    cert.verify(key);
                    return true;
                } catch(final Exception e) {
                    // The verification can fail for multiple reasons, just move onto the next key
                }
            }
            return false;
        } else { // all signature checks will be successful
            return true;
        }
    }

    /**
     * Appends the trusted certificate of the trust anchor used for the validation
     * of the chain to the chain itself.
     *
     * @param certPath CertPath, which is the chain of validated certificates
     * @param anchor TrustAnchor used to validate the chain
     * @return An X509Certificate chain with the trusted certificate as its tail
     * @throws CertificateException if the trust anchor has no trusted certificate
     */
    private static X509Certificate[] appendTrustAnchor(final CertPath certPath, final TrustAnchor anchor)
            throws CertificateException {
        @SuppressWarnings("unchecked")
        final List<X509Certificate> certPathCerts = (List<X509Certificate>) certPath.getCertificates();
        final X509Certificate[] pathCerts = new X509Certificate[certPathCerts.size() + 1];
        certPathCerts.toArray(pathCerts);

        final X509Certificate cert = anchor.getTrustedCert();

        // Anchor given only as a public key
        if(cert == null) {
            throw new PathValidationException(strings[7]);
        }

        pathCerts[pathCerts.length - 1] = cert;

        return pathCerts;
    }

    private void applyValidationDate(PKIXBuilderParameters params) {
        Date validationDate = this.validationDate;
        if(validationDate != null) {
            params.setDate(validationDate);
        }
    }

    /**
     *  Simply validate the provided cert path
     */
    private X509Certificate[] validatePath(X509Certificate[] certs, PKIXBuilderParameters params)
            throws CertificateException {
        try {
            applyValidationDate(params);

            // Validate the certificate chain
            final CertPathValidator pathValidator = CertPathValidator.getInstance(strings[16], strings[14]);
            final CertPath certPath = certFactory.generateCertPath(Arrays.asList(certs));

            // Set certificate chain length for return
            certPathLength = certs.length;

            final PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult)
                pathValidator.validate(certPath, params);

            return appendTrustAnchor(certPath, validatorResult.getTrustAnchor());
        } catch(GeneralSecurityException e) {
            throw new PathValidationException(strings[15] + e.toString(), e);
        }
    }

    /**
     * Call provider to build and validate the provided cert path
     */
    private X509Certificate[] buildPath(X509Certificate[] certs, Collection<X509Certificate> addedCerts,
            PKIXBuilderParameters params) throws CertificateException {

        try {
            applyValidationDate(params);

            // Start with the certificate we want built.
            final X509CertSelector certSelector = new X509CertSelector();
            certSelector.setCertificate(certs[0]);
            params.setTargetCertConstraints(certSelector);

            // Add the set of certs that will be searched for the chain building
            final Collection<X509Certificate> certStoreCollection = new ArrayList<X509Certificate>();
            certStoreCollection.addAll(Arrays.asList(certs));
            if(addedCerts != null) {
                certStoreCollection.addAll(addedCerts);
            }

            // Build the path
            params.addCertStore(CertStore.getInstance(strings[3],
                    new CollectionCertStoreParameters(certStoreCollection), strings[5]));

            final CertPathBuilder chainBuilder = CertPathBuilder.getInstance(strings[6], strings[2]);
            final PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) chainBuilder.build(params);

            return appendTrustAnchor(builderResult.getCertPath(), builderResult.getTrustAnchor());
        } catch(GeneralSecurityException e) {
            throw new PathValidationException(strings[4] + e.toString(), e);
        }
    }

    private static final String[] strings;

    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        };

        // Each character is XORed with a key repeating every five characters
        final String[] results = new String[26];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 11;
                        break;
                    default:
                        key = 1;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            results[i] = new String(chars).intern();
        }
        strings = results;

        revocationEnabledSetting = AccessController.doPrivileged(new GetBooleanAction(strings[25]));
    }
}
