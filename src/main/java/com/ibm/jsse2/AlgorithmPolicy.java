/*
 * Builds a list of plain algorithm names once, at construction, from the comma-separated
 * jdk.tls.disabledAlgorithms security property. Each algorithm string is checked against that list
 * before the wrapped constraints are asked. An entry matches only as a whole underscore-delimited
 * token, so the check fits cipher suite names. When the wrapped constraints are null, the list
 * alone decides. Later changes to the property are not seen.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * Refuses a cipher suite whose name holds an algorithm named in the security
 * property jdk.tls.disabledAlgorithms, then asks the wrapped constraints.
 */
final class AlgorithmPolicy implements AlgorithmConstraints {

    private final AlgorithmConstraints constraints;
    private final List<String> disabled = new ArrayList<>();

    AlgorithmPolicy(AlgorithmConstraints constraints) {
        this.constraints = constraints;
        String property = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (property != null) {
            for (String entry : property.split(",")) {
                entry = entry.trim();
                // entries with a condition ("DH keySize < 1024") or an include do not refuse a name
                if (!entry.isEmpty() && entry.indexOf(' ') < 0) {
                    disabled.add(entry);
                }
            }
        }
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        // Padding with underscores makes an entry match only between separators. For
        // "TLS_RSA_WITH_RC4_128_SHA", entry "RC4" finds "_RC4_" and refuses it, while entry "RC"
        // finds no "_RC_". String.contains is case-sensitive.
        String name = "_" + algorithm + "_";
        for (String entry : disabled) {
            if (name.contains("_" + entry + "_")) {
                return false;
            }
        }
        return constraints == null || constraints.permits(primitives, algorithm, parameters);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        // The disabled list plays no part here, since a bare key has no name to match; only the
        // wrapped constraints decide.
        return constraints == null || constraints.permits(primitives, key);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        // The name check runs first and short-circuits, so a refused name never reaches the
        // wrapped key check.
        return permits(primitives, algorithm, parameters)
                && (constraints == null || constraints.permits(primitives, algorithm, key, parameters));
    }
}
