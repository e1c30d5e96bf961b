// Stand-in for the maker's Licensable interface of licensed modules.
package beldetia.license;

/** A module under licence control. */
public interface Licensable {
    boolean isLicensed();

    void setLicenseEnvironment(String env);
}
