// Stand-in for the maker's VersionInfo: the jar's Implementation-Version.
package com.beldetia.version;

/** Product version. */
public class VersionInfo {
    public static String getVersion() {
        String v = VersionInfo.class.getPackage().getImplementationVersion();
        return v == null ? "unknown" : v;
    }
}
