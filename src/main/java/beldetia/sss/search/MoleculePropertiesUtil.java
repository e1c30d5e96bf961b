package beldetia.sss.search;

/**
 * Format properties.
 */
public class MoleculePropertiesUtil {

    /**
     * @param format a format name, options may follow after ':'
     * @return true for smiles and smarts
     */
    public static boolean isDaylightFormat(String format) {
        String name = format.split(":", 2)[0].toLowerCase();
        return name.equals("smiles") || name.equals("smarts");
    }
}
