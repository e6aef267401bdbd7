/*
 * Builds the OSGi event properties that describe a bundle: the bundle object, its id, its signers,
 * and its version and symbolic name when they are not null. Signer certificates come from the
 * framework grouped by signer, and each chain becomes one string of certificate subject DNs joined
 * by semicolons. The DN of each certificate is read by reflection through a shared dispatcher,
 * which looks the method up once and reuses it. An unsigned bundle gets an empty string, a single
 * signer gets one string, and several signers get a list of strings.
 */
package com.zalnoren.util.osgievents;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.event.EventConstants;

public final class OSGiBundlePropertiesHelper implements EventConstants {

    private OSGiBundlePropertiesHelper() {
    }

    public static void fillBundleProperties(final Map<String, Object> props, final Bundle bundle) {
        props.put(BUNDLE, bundle);
        props.put(BUNDLE_ID, new Long(bundle.getBundleId()));
        // The signer value's type depends on the signer count: an empty string, a single String,
        // or a List of Strings.
        props.put(BUNDLE_SIGNER, getBundleSigners(bundle));

        // Version and symbolic name are optional, and a null value leaves its key out of the map.
        final Version bundleVersion = bundle.getVersion();
        if (bundleVersion != null) {
            props.put(BUNDLE_VERSION, bundleVersion);
        }

        final String bundleSymbolicName = bundle.getSymbolicName();

        if (bundleSymbolicName != null) {
            props.put(BUNDLE_SYMBOLICNAME, bundleSymbolicName);
        }
    } // end fillBundleProperties

    public static Map<String, Object> getBundleProperties(final Bundle bundle) {
        // Sized for the five entries fillBundleProperties can put.
        final Map<String, Object> props = new HashMap<String, Object>(6);
        fillBundleProperties(props, bundle);

        return props;
    }

    @SuppressWarnings("rawtypes")
    private static Object getBundleSigners(final Bundle bundle) {
        Map signerChains = bundle.getSignerCertificates(Bundle.SIGNERS_ALL);

        if (signerChains == null || signerChains.isEmpty()) {
            return ""; //$NON-NLS-1$
        }

        // One buffer serves every chain; in the loop below each chain clears it first, and
        // toString hands back a separate String, so earlier results stay intact.
        final StringBuffer sb = new StringBuffer(25);

        Iterator iter = signerChains.values().iterator();

        if (signerChains.size() == 1) {
            return formatCertificateChain((List) iter.next(), sb, false);
        }

        List bundleSignerCertificateChainsList = new LinkedList();

        while (iter.hasNext()) {
            Object o = iter.next();

            // Values that are not Lists are skipped and add nothing to the result.
            if (o instanceof List) {
                List certificates = (List) o;
                bundleSignerCertificateChainsList.add(formatCertificateChain(certificates, sb, true));
            }
        }

        return bundleSignerCertificateChainsList;
    }

    @SuppressWarnings("rawtypes")
    private static String formatCertificateChain(
            final List certificates,
            final StringBuffer buffer,
            final boolean clear) {
        if (clear) {
            // cleanup the buffer
            buffer.setLength(0);
        }
        Iterator iter = certificates.iterator();

        boolean first = true;
        while (iter.hasNext()) {
            if (first) {
                first = false;
            }
            else {
                // Separators go only between DNs, e.g. a two-certificate chain gives "CN=a;CN=b".
                buffer.append(';');
            }
            buffer.append(getSubjectDN(iter.next()));
        }// end while

        return buffer.toString();

    }

    private static String getSubjectDN(final Object certificate) {
        try {
            return (String) PrivilegedRunner.doPrivileged(null, DISPATCHER, 0, certificate);
        }
        catch (Exception t) { /* ignore */
            // Any failure gives null, which StringBuffer.append writes as the text null.
            return null;
        }
    } // end getSubjectDN

    /**
     * privileged actions
     */
    private static final PrivilegedDispatcher DISPATCHER = new PrivilegedActions();
    /**
     * privileged actions dispatcher
     */
    static class PrivilegedActions implements PrivilegedDispatcher {
        /** access dispatcher test data */
        private boolean  initialized = false;
        private Method   method      = null;
        private static final Object[] NO_PARAMS = new Object[0];

        /**
         * privileged methods dispatcher; returns the subject DN of the certificate given as first argument
         */
        public final Object dispatchPrivileged(int c, Object o1, Object o2, Object o3, Object o4) {
            //*** test the method to access ***//
            Object certificate = o1;
            // The lookup is tried once per dispatcher; a failed lookup leaves method null, so
            // every later call returns null.
            if (!initialized) {
                try {
                    Class x509CertificateClass = Class.forName("java.security.cert.X509Certificate"); //$NON-NLS-1$
                    this.method = x509CertificateClass.getDeclaredMethod("getSubjectDN"); //$NON-NLS-1$
                }
                catch (Throwable t) { /* ignore */
                }
                this.initialized = true;
            }
            //*** execute the method ***//
            if (this.method != null) {
                try {
                    // A certificate that is not an X509Certificate, or a null subject, throws here
                    // and ends in null.
                    Principal principal = (Principal) this.method.invoke(certificate, NO_PARAMS);
                    return principal.toString();
                }
                catch (Throwable t) { /* ignore */
                    return null;
                }
            }
            return null;
        }
    }
}
