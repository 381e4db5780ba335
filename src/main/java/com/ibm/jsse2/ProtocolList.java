/*
 * Models a sorted set of SSL/TLS protocol versions and decides which versions the process may use.
 * A static initializer reads a system property that lists protocol names, checks each name against
 * ProtocolVersion and the security policy, and records the valid names in names. It then builds
 * the default, preferred and allowed lists from the policy's restricted flag, mode and strict
 * level, and filterSupported cuts the allowed list down to the configured names. Other lists are
 * built from name arrays, which pass through normalizeNames (aliases, catch-all keywords, SSLv3
 * removal) and toVersions (policy checks, deduplication) before the constructor sorts them. A
 * property error is stored in initError and thrown again by every later constructor call.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList
{
    /**
     * Table of messages, debug keys and keyword names, read by fixed index throughout the class.
     * It is filled in its own static block, which runs first in textual order, so the table exists
     * before the next static block reads it.
     */
    private final static String[] strings;
    static
    {
        strings = new String[] {
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
            decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask(""))
        };
    }
    
    /**
     * Each debug print checks this for null before calling Debug.isOn.
     */
    static final Debug debugLog;
    /**
     * The smallest version after sorting, or NONE for an empty list.
     */
    final ProtocolVersion lowest;
    /**
     * The largest version after sorting, or NONE for an empty list.
     */
    final ProtocolVersion highest;
    /**
     * Always the same element as lowest, since both come from index 0 of the sorted list.
     */
    final ProtocolVersion first;
    /**
     * Built once in the static initializer and returned by getDefault.
     */
    private static ProtocolList defaultList;
    /**
     * The list that select and isCompatible use when preferred is false; its names are limited to
     * those in names.
     */
    private static ProtocolList allowedList;
    private static ProtocolList preferredList;
    /**
     * True only when the property was present and nonempty, whether or not its entries were valid.
     */
    private static boolean ready;
    /**
     * Kept in ascending order by the constructor; findFloor depends on that order.
     */
    private final ArrayList<ProtocolVersion> versions;
    /**
     * Protocol names taken from the property, or the built-in defaults; filterSupported matches
     * against them with an exact, case-sensitive comparison.
     */
    private static ArrayList<String> names;
    /**
     * The last error found while parsing the property; once it is set, the constructor throws it
     * on every call.
     */
    private static IllegalArgumentException initError;
    
    // Reads the configured protocol names from a system property, then builds the default, preferred and allowed lists.
    static
    {
        debugLog = Debug.getInstance(decode(unmask("")));
        ProtocolList.ready = false;
        ProtocolList.names = new ArrayList<>();
        ProtocolList.initError = null;
        // The property is read only when its key is nonempty, and inside doPrivileged so the read
        // uses this code's own permissions rather than its callers'.
        String prop = ProtocolList.strings[23].isEmpty() ? null : AccessController.doPrivileged(new GetPropertyAction(ProtocolList.strings[23]));
        if (ProtocolList.debugLog != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")) + prop);
        }
        // With no property value, the configured names fall back to TLS10 alone under the
        // restricted policy and to SSL30 through TLS12 otherwise; ready stays false in this case.
        if (prop == null || prop.length() == 0) {
            if (SecurityPolicy.isRestricted()) {
                ProtocolList.names.add(ProtocolVersion.TLS10.name);
            }
            else {
                ProtocolList.names.add(ProtocolVersion.SSL30.name);
                ProtocolList.names.add(ProtocolVersion.TLS10.name);
                ProtocolList.names.add(ProtocolVersion.TLS11.name);
                ProtocolList.names.add(ProtocolVersion.TLS12.name);
            }
        }
        else {
            // One pair of surrounding double quotes is stripped before splitting.
            if (prop.charAt(0) == '\"' && prop.charAt(prop.length() - 1) == '\"') {
                prop = prop.substring(1, prop.length() - 1);
            }
            final String[] split = prop.split("");
            for (int i = 0; i < split.length; ++i) {
                split[i] = split[i].trim();
                try {
                    // forName serves only as a validity check. An unknown name is left out of
                    // names and recorded in initError, and later bad entries overwrite earlier
                    // ones.
                    ProtocolVersion.forName(split[i]);
                    ProtocolList.names.add(split[i]);
                }
                catch (IllegalArgumentException cause) {
                    ProtocolList.initError = new IllegalArgumentException(ProtocolList.strings[25] + split[i] + ProtocolList.strings[24], cause);
                }
            }
            // Under the restricted policy, a list whose names are all valid but include SSL20Hello
            // or SSL30 also becomes an error.
            if (ProtocolList.initError == null && SecurityPolicy.isRestricted()) {
                for (final String s : ProtocolList.names) {
                    if (ProtocolVersion.SSL20Hello.name.equals(s) || ProtocolVersion.SSL30.name.equals(s)) {
                        ProtocolList.initError = new IllegalArgumentException(ProtocolList.strings[26] + s + ProtocolList.strings[27]);
                    }
                }
            }
            ProtocolList.ready = true;
        }
        // The three lists follow the policy: restricted gives TLS10, mode 1 or a nonzero strict
        // level gives TLS12, mode 2 gives TLS10 to TLS12, and otherwise SSL30 to TLS12. For
        // example, in mode 2 with names holding TLS11 and TLS12, allowedList holds just TLS11 and
        // TLS12. Each constructor call throws initError if the property held a bad entry, and that
        // aborts class initialization.
        if (SecurityPolicy.isRestricted()) {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            ProtocolList.preferredList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name });
            ProtocolList.allowedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name }));
        }
        else if (SecurityPolicy.getMode() == 1 || SecurityPolicy.getStrictLevel() != 0) {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            ProtocolList.preferredList = new ProtocolList(new String[] { ProtocolVersion.TLS12.name });
            ProtocolList.allowedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS12.name }));
        }
        else if (SecurityPolicy.getMode() == 2) {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            ProtocolList.preferredList = new ProtocolList(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            ProtocolList.allowedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        }
        else {
            ProtocolList.defaultList = new ProtocolList(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name });
            // In this branch the preferred and default lists are the same object.
            ProtocolList.preferredList = ProtocolList.defaultList;
            ProtocolList.allowedList = new ProtocolList(filterSupported(new String[] { ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name }));
        }
        if (ProtocolList.debugLog != null && Debug.isOn(decode(unmask("")))) {
            System.out.println(decode(unmask("")) + ProtocolList.defaultList);
            System.out.println(decode(unmask("")) + ProtocolList.preferredList);
            System.out.println(decode(unmask("")) + ProtocolList.allowedList);
        }
    }
    
    /**
     * Parses and checks the names before the main constructor runs, so a bad name raises
     * IllegalArgumentException here.
     */
    ProtocolList(final String[] names) {
        this(parseVersions(names));
    }
    
    /**
     * Stores the given list itself rather than a copy and sorts it in place, so the caller's list
     * is reordered too.
     */
    ProtocolList(final ArrayList<ProtocolVersion> versions) {
        if (ProtocolList.initError != null) {
            throw ProtocolList.initError;
        }
        this.versions = versions;
        // A list made of SSL20Hello alone is rejected. Combined with other versions it is
        // accepted, though supports still reports it as unsupported.
        if (this.versions.size() == 1 && this.versions.contains(ProtocolVersion.SSL20Hello)) {
            throw new IllegalArgumentException(ProtocolList.strings[22]);
        }
        // An empty list is allowed and gets NONE for all three bounds.
        if (this.versions.size() == 0) {
            this.lowest = ProtocolVersion.NONE;
            highest = ProtocolVersion.NONE;
            first = ProtocolVersion.NONE;
        }
        else {
            Collections.sort(this.versions);
            this.lowest = this.versions.get(0);
            highest = this.versions.get(this.versions.size() - 1);
            first = this.versions.get(0);
        }
    }
    
    /**
     * Turns user-supplied names into canonical version names in insertion order without
     * duplicates. The first pass only decides whether to add the full SSL30 to TLS12 set: the
     * keyword at strings[0] always does, while the keywords at strings[7], strings[4] and
     * strings[8] do so only when the provider's legacyDefaults flag is set. The second pass adds
     * explicit versions and expands aliases.
     */
    private static ArrayList<String> normalizeNames(final String[] protocols) {
        final ArrayList<String> list = new ArrayList<String>();
        boolean includeAll = false;
        for (int i = 0; i < protocols.length; ++i) {
            final String name = protocols[i];
            // A null entry is rejected here, before the second loop dereferences each name.
            if (name == null) {
                throw new IllegalArgumentException(ProtocolList.strings[5]);
            }
            if (name.equalsIgnoreCase(ProtocolList.strings[0])) {
                includeAll = true;
            }
            else if (!name.equalsIgnoreCase(ProtocolList.strings[7]) && !name.equalsIgnoreCase(ProtocolList.strings[4]) && !name.equalsIgnoreCase(ProtocolList.strings[8])) {
                continue;
            }
            // Reached only for the matched keywords; every other name leaves at the continue
            // above.
            if (!IBMJSSEProvider2.legacyDefaults) {
                continue;
            }
            includeAll = true;
        }
        if (includeAll) {
            if (!list.contains(ProtocolVersion.SSL30.name)) {
                list.add(ProtocolVersion.SSL30.name);
            }
            if (!list.contains(ProtocolVersion.TLS10.name)) {
                list.add(ProtocolVersion.TLS10.name);
            }
            if (!list.contains(ProtocolVersion.TLS11.name)) {
                list.add(ProtocolVersion.TLS11.name);
            }
            if (!list.contains(ProtocolVersion.TLS12.name)) {
                list.add(ProtocolVersion.TLS12.name);
            }
        }
        // Explicit version names are stored with their original case, while the alias branches
        // store canonical names. Example: an input of TLS12's name and the alias at strings[1]
        // gives TLS12, SSL30, TLS10.
        for (int j = 0; j < protocols.length; ++j) {
            final String name = protocols[j];
            if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name) || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                if (!list.contains(name)) {
                    list.add(name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolList.strings[2])) {
                if (!list.contains(ProtocolVersion.TLS10.name)) {
                    list.add(ProtocolVersion.TLS10.name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolList.strings[1])) {
                if (!list.contains(ProtocolVersion.SSL30.name)) {
                    list.add(ProtocolVersion.SSL30.name);
                }
                if (!list.contains(ProtocolVersion.TLS10.name)) {
                    list.add(ProtocolVersion.TLS10.name);
                }
            }
            else if (name.equalsIgnoreCase(ProtocolList.strings[11])) {
                if (!list.contains(ProtocolVersion.SSL30.name)) {
                    list.add(ProtocolVersion.SSL30.name);
                }
                if (!list.contains(ProtocolVersion.TLS10.name)) {
                    list.add(ProtocolVersion.TLS10.name);
                }
                if (!list.contains(ProtocolVersion.TLS11.name)) {
                    list.add(ProtocolVersion.TLS11.name);
                }
                if (!list.contains(ProtocolVersion.TLS12.name)) {
                    list.add(ProtocolVersion.TLS12.name);
                }
            }
            else {
                // Only the name at strings[3] is silently ignored; any other unrecognized name
                // throws.
                if (!name.equalsIgnoreCase(ProtocolList.strings[3])) {
                    throw new IllegalArgumentException(name + ProtocolList.strings[12]);
                }
                continue;
            }
        }
        // SSL30 is dropped only when it was collected and the provider's sslv3Disabled flag is
        // set. If SSL30 was the only entry, the request fails instead of producing an empty list.
        // Continuing the example above, disabling SSLv3 leaves TLS12, TLS10.
        if (!list.contains(ProtocolVersion.SSL30.name)) {
            return list;
        }
        if (!IBMJSSEProvider2.sslv3Disabled) {
            return list;
        }
        if (ProtocolList.debugLog != null && Debug.isOn(ProtocolList.strings[9])) {
            System.out.println(ProtocolList.strings[10]);
        }
        final boolean remove = list.remove(ProtocolVersion.SSL30.name);
        if (list.size() == 0 && remove) {
            throw new IllegalArgumentException(ProtocolList.strings[6]);
        }
        return list;
    }
    
    /**
     * Checks each name against the security policy in the order restricted, strict level, mode 1,
     * mode 2, then converts it with forName and drops duplicate versions. The policy checks
     * compare exact case while the later name check ignores case, so when a policy applies, a
     * differently cased name fails on the policy check.
     */
    private static ArrayList<ProtocolVersion> toVersions(final ArrayList<String> list) {
        final ArrayList<ProtocolVersion> result = new ArrayList<ProtocolVersion>();
        for (int i = 0; i < list.size(); ++i) {
            final String s = list.get(i);
            if (s == null) {
                throw new IllegalArgumentException(ProtocolList.strings[19]);
            }
            if (SecurityPolicy.isRestricted()) {
                if (!s.equals(ProtocolVersion.TLS10.name)) {
                    throw new IllegalArgumentException(ProtocolList.strings[20]);
                }
            }
            else if (SecurityPolicy.getStrictLevel() != 0) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(ProtocolList.strings[16]);
                }
            }
            else if (SecurityPolicy.getMode() == 1) {
                if (!s.equals(ProtocolVersion.TLS12.name)) {
                    throw new IllegalArgumentException(ProtocolList.strings[17]);
                }
            }
            else if (SecurityPolicy.getMode() == 2 && !s.equals(ProtocolVersion.TLS10.name) && !s.equals(ProtocolVersion.TLS11.name) && !s.equals(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(ProtocolList.strings[15]);
            }
            // Any name outside SSL30 to TLS12, such as SSL20Hello, is rejected even when no policy
            // applies.
            if (!s.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !s.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
                throw new IllegalArgumentException(s + ProtocolList.strings[18]);
            }
            final ProtocolVersion version = ProtocolVersion.forName(s);
            if (!result.contains(version)) {
                result.add(version);
            }
        }
        return result;
    }
    
    /**
     * A null array is rejected before normalizeNames would iterate over it.
     */
    private static ArrayList<ProtocolVersion> parseVersions(final String[] protocols) {
        if (protocols == null) {
            throw new IllegalArgumentException(ProtocolList.strings[21]);
        }
        return toVersions(normalizeNames(protocols));
    }
    
    /**
     * SSL20Hello is never reported as supported, even when it is in the list.
     */
    boolean supports(final ProtocolVersion version) {
        if (version == ProtocolVersion.SSL20Hello) {
            return false;
        }
        return this.versions.contains(version);
    }
    
    /**
     * Returns the stored list itself, so changes made through it are seen by supports, findFloor
     * and the other methods, but not by lowest, highest or first.
     */
    Collection<ProtocolVersion> getVersions() {
        return this.versions;
    }
    
    /**
     * Walks the ascending list and keeps the last version whose code does not exceed the requested
     * one. Example: versions with codes 769 and 771 and a request with code 770 return the 769
     * entry. Null comes back when every version is higher or the list is empty.
     */
    ProtocolVersion findFloor(final ProtocolVersion version) {
        ProtocolVersion floor = null;
        for (final ProtocolVersion candidate : this.versions) {
            if (candidate.v > version.v) {
                break;
            }
            floor = candidate;
        }
        return floor;
    }
    
    /**
     * Maps each version's code to its canonical name, keeping list order; codes other than 768 to
     * 771 are skipped. A new array is returned on each call.
     */
    synchronized String[] toProtocolNames() {
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < this.versions.size(); ++i) {
            switch (this.versions.get(i).v) {
                case 768: {
                    vector.add(ProtocolVersion.SSL30.name);
                    break;
                }
                case 769: {
                    vector.add(ProtocolVersion.TLS10.name);
                    break;
                }
                case 770: {
                    vector.add(ProtocolVersion.TLS11.name);
                    break;
                }
                case 771: {
                    vector.add(ProtocolVersion.TLS12.name);
                    break;
                }
            }
        }
        return vector.toArray(new String[0]);
    }
    
    @Override
    public String toString() {
        return this.versions.toString();
    }
    
    /**
     * Returns the shared static list itself, not a copy.
     */
    static ProtocolList select(final boolean preferred) {
        return preferred ? ProtocolList.preferredList : ProtocolList.allowedList;
    }
    
    /**
     * Compares as sets in both directions, so order and duplicates do not matter.
     */
    public boolean hasSameVersions(final ProtocolList protocolList) {
        return this.versions.containsAll(protocolList.versions) && protocolList.versions.containsAll(this.versions);
    }
    
    /**
     * Checks whether a list holds exactly the versions of the preferred or the allowed list.
     */
    static boolean isCompatible(final ProtocolList list, final boolean preferred) {
        return preferred ? ProtocolList.preferredList.hasSameVersions(list) : ProtocolList.allowedList.hasSameVersions(list);
    }
    
    static ProtocolList getDefault() {
        return ProtocolList.defaultList;
    }
    
    /**
     * Reports whether the protocol property was given a value.
     */
    static boolean isReady() {
        return ProtocolList.ready;
    }
    
    /**
     * Keeps, in input order, the entries that appear exactly in names. When none do, it returns
     * null rather than an empty array, and the caller must handle that.
     */
    public static String[] filterSupported(final String[] protocols) {
        final ArrayList<String> list = new ArrayList<String>();
        for (final String e : protocols) {
            if (ProtocolList.names.contains(e)) {
                list.add(e);
            }
        }
        if (list.size() == 0) {
            if (ProtocolList.debugLog != null && Debug.isOn(ProtocolList.strings[13])) {
                System.out.println(ProtocolList.strings[14]);
            }
            return null;
        }
        final String[] result = new String[list.size()];
        for (int j = 0; j < result.length; ++j) {
            result[j] = list.get(j);
        }
        return result;
    }
    
    // First step of undoing the string masking: single characters get an extra XOR.
    private static char[] unmask(final String s) {
        final char[] chars = s.toCharArray();
        // Only a one-character input gets the extra XOR; longer input is returned unchanged for
        // decode.
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }
    
    // Second step: XOR every character with a repeating five-value sequence.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            // The key cycles with period five over character positions, so position 7 uses the
            // same key as position 2.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded values share one String instance.
        return new String(chars).intern();
    }
}
