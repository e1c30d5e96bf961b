// Stand-in for the maker's licence service, which cannot be had: it always refuses.
package beldetia.license;

/** Licence service: no licence can be installed in this build, so every module is refused. */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String env, Class<?> caller) {
        return false;
    }

    public void checkLicense(String product, String env, Class<?> caller) {
        throw new LicenseException(product + " is not licensed.");
    }
}
