/*
 * Reads the command-line options shared by the search tools into the target standardizer, the
 * ignore-error flag and a MolSearchOptions object. setParameters wraps the arguments in a CLQ and
 * builds the standardizer from an inline or file configuration. It then copies the subclass's
 * current search options, applies any R-atom and search-type options given, and hands the copy
 * back through setSearchOptions, so subclasses must supply both accessors.
 */
package beldetia.jchem;

import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.util.CLQ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Base of the command-line search tools: options common to the searches.
 */
public abstract class SearchBase {

    protected static final String LINE_SEP = System.lineSeparator();

    protected static final String searchOptionsHelp =
            "  --searchType:sub/full                  Substructure search (default)" + LINE_SEP +
            "                                         or full search (every target atom" + LINE_SEP +
            "                                         is matched)." + LINE_SEP;

    protected static final String absoluteStereoHelp =
            "  Stereo configurations are not compared by this search," + LINE_SEP +
            "  the chiral flag is ignored.";

    protected CLQ clq;
    protected Standardizer targetStandardizer;
    protected boolean ignoreError;

    protected abstract MolSearchOptions getSearchOptions();

    protected abstract void setSearchOptions(MolSearchOptions options);

    /**
     * Reads the options common to the searches.
     * @param args the command-line arguments
     * @return the arguments
     * @throws Exception on an invalid option or an unreadable standardizer file
     */
    public String[] setParameters(String[] args) throws Exception {
        clq = new CLQ(args);

        CLQ.Parameter param = clq.lookup("-S", "--standardize", "", 2, false, false);
        // Without -S the configuration defaults to aromatize.
        String config = param == null ? "aromatize" : param.getString();
        // A value naming an existing file is replaced by the file's trimmed UTF-8 text, so a
        // configuration can be given inline or in a file.
        if (param != null && new File(config).isFile()) {
            config = new String(Files.readAllBytes(new File(config).toPath()), StandardCharsets.UTF_8).trim();
        }
        // An empty configuration, given directly or as a blank file, leaves the target
        // standardizer null.
        targetStandardizer = config.isEmpty() ? null : new Standardizer(config);

        ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

        // Copying every current field into a fresh object keeps the options not given here and
        // leaves the subclass's object unchanged until setSearchOptions.
        MolSearchOptions options = new MolSearchOptions(getSearchOptions().getSearchType());
        getSearchOptions().clonecopy(options);
        param = clq.lookup("", "--undefinedRAtom", "", 2, false, false);
        if (param != null) {
            // g, gh and ghe map to modes 2, 3 and 4 and mark the value as user-defined; for
            // example gh is index 1, giving mode 3.
            options.setUndefinedRAtom(2 + index(param, "g", "gh", "ghe"));
        }
        param = clq.lookup("", "--bridgingRAllowed", "", 2, false, false);
        if (param != null) {
            options.setBridgingRAllowed(index(param, "n", "y") == 1);
        }
        param = clq.lookup("", "--RLigandEqualityCheck", "", 2, false, false);
        if (param != null) {
            options.setRLigandEqualityCheck(index(param, "n", "y") == 1);
        }
        param = clq.lookup("", "--searchType", "", 2, false, false);
        if (param != null) {
            options.setSearchType(index(param, "sub", "full") == 1 ? MolSearchOptions.FULL
                                                                    : MolSearchOptions.SUBSTRUCTURE);
        }
        setSearchOptions(options);
        return args;
    }

    /**
     * Returns the position of the exact, case-sensitive match; an unknown value throws
     * IllegalArgumentException out of setParameters.
     */
    private static int index(CLQ.Parameter param, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(param.getString())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid option value: " + param.getString());
    }
}
