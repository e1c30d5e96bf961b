// Stand-in for the maker's LicenseException.
package beldetia.license;

/** Thrown when a module is not licensed. */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
