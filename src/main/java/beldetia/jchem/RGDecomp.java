/*
 * Command-line tool that reads query scaffolds and target molecules, then either splits each
 * target into ligands around each query (R-group decomposition) or builds one Markush structure
 * per query from all targets. setParameters must run before run: it picks the mode by creating one
 * of rgd or mg, and it fills the fields that control query changes, attachment symbols, output
 * style, the ID column, the output format and the output stream. run loads every query and target
 * into memory through getQueries and getTargets, passes them to runDecomp or runGenerate, and then
 * closes or flushes the output. In decomposition mode, decomp writes each result either as a
 * tab-separated SMILES table on the print stream or as a molecule series through the exporter.
 */
package beldetia.jchem;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.MarkushGenerator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * R-group decomposition and Markush library generation application.
 */
public class RGDecomp extends SearchBase {

    /**
     * Help text printed by main, built once when the class loads from the version string, the
     * inherited line separator and the inherited help blocks for search and stereo options.
     */
    private static final String strhelp =
            "R-group decomposition " + VersionInfo.getVersion() +
            ", (C) 1999-2021 Example Vendor Inc." + LINE_SEP +
            "Usage:" + LINE_SEP +
            "  rgdecomp [options] -q <query file/string> [target file(s)/string(s)]" +
            LINE_SEP + LINE_SEP +
            "Options:" + LINE_SEP +
            "  -h, --help                             this help message" + LINE_SEP +
            "  --undefinedRAtom:g/gh/ghe              Describes the matching of an undefined " +
            LINE_SEP +
            "                                         R-atom in query. Effective only when" +
            LINE_SEP +
            "                                         --exactQueryAtomMatching is not set." +
            LINE_SEP +
            "      Values:" + LINE_SEP +
            "        g   Undefined R-atom matches a group of" + LINE_SEP +
            "            one or more connected atoms in target," +
            LINE_SEP +
            "            including at least one heavy atom." + LINE_SEP +
            "        gh  Undefined R-atom matches a group of " + LINE_SEP +
            "            one or more connected atoms in target," +
            LINE_SEP +
            "            which can also be a single H atom." + LINE_SEP +
            "            Default when query originally contains R-atoms." + LINE_SEP +
            "        ghe Undefined R-atom matches a group of " + LINE_SEP +
            "            one or more connected atoms in target," +
            LINE_SEP +
            "            which can also be a single H atom or the empty set" + LINE_SEP +
            "            (empty set match is allowed for isolated or" + LINE_SEP +
            "            one-attachment R-atoms only)." + LINE_SEP +
            "            Default when query does not contain R-atoms and" +
            LINE_SEP +
            "            R-atoms added automatically in place of implicit H-s." + LINE_SEP +
            "  --bridgingRAllowed:n/y        Forbid/allow different R-atoms matching" +
            LINE_SEP +
            "                                the same group. Default is n." + LINE_SEP +
            "  --RLigandEqualityCheck:y/n    Switch on/off the requirement that R-atoms" +
            LINE_SEP +
            "                                with the same R-group ID should match ligands" +
            LINE_SEP +
            "                                with the same structure. Default is y." + LINE_SEP +
            LINE_SEP +
            "Input options:" + LINE_SEP +
            "  -q, --query <query>                    Query SMARTS string or file." + LINE_SEP +
            "  -m, --query-modification <Ra|Rs>       Query modification options:" + LINE_SEP +
            "                                         Ra, Rs: attach unique rgroup nodes" + LINE_SEP +
            "                                                 in place of missing bonds" + LINE_SEP +
            "                                                 Ra: with any-bonds" + LINE_SEP +
            "                                                 Rs: with single-bonds" + LINE_SEP +
            "  -S, --standardize < file/string>        Standardize query and target" + LINE_SEP +
            "                                         according to config file/string." + LINE_SEP +
            "                                         Default: -S 'aromatize'." + LINE_SEP +
            "                                         Set -S '' to skip standardization." + LINE_SEP +
            "  -g, --ignore-error                     Continue with next molecule on error." + LINE_SEP +
            LINE_SEP +
            "Output options:" + LINE_SEP +
            "  -a, --attachment-symbol <N|P|A|M|L|R>  attachment symbol on ligands:" + LINE_SEP +
            "                                         N: none" + LINE_SEP +
            "                                         P: R-group attachment" + LINE_SEP +
            "                                         A: any-atom (default)" + LINE_SEP +
            "                                         M: atom map" + LINE_SEP +
            "                                         L: atom label" + LINE_SEP +
            "                                         R: atom label with 'R' prefix" + LINE_SEP +
            "  -s, --style <HTS>                      output style (multiple choice):" +
            LINE_SEP +
            "                                         H: include header (default)" + LINE_SEP +
            "                                         T: include target (default)" + LINE_SEP +
            "                                         S: include scaffold" + LINE_SEP +
            "  -i, --id <ID field>                    ID field in target," + LINE_SEP +
            "                                         to be displayed in SMILES table output" + LINE_SEP +
            "                                         set '=' to display target index as ID" + LINE_SEP +
            "  -k, --keep-coordinates                 keep coordinates of structures" + LINE_SEP +
            "                                         (otherwise align for 2D output)" + LINE_SEP +
            "  -M, --Markush                          generate Markush output" + LINE_SEP +
            "                                         (if set, then the above four" + LINE_SEP +
            "                                         output options are ignored)" + LINE_SEP +
            "  -f, --format <format>                  output file format" + LINE_SEP +
            "                                         (default: SMILES table" + LINE_SEP +
            "                                         for decomposition," + LINE_SEP +
            "                                         MOL for Markush output)," + LINE_SEP +
            "                                         molecule (series) output otherwise" +
            LINE_SEP +
            "  -o, --output <filepath>                output file (default: standard output)" +
            LINE_SEP +
            LINE_SEP +
            "Search options:" + LINE_SEP +
            "  -A, --allHits                          process all hits" + LINE_SEP +
            searchOptionsHelp +
            LINE_SEP + absoluteStereoHelp +
            LINE_SEP + LINE_SEP +
            "Examples:" + LINE_SEP +
            "  SMILES table output, automatical R-group addition:" + LINE_SEP +
            "    rgdecomp -q \"c1ccccc1Cl\" \"Brc1c(I)cccc1Cl\"" + LINE_SEP +
            "  SMILES table output, SDF input with standardization:" +
            LINE_SEP +
            "    rgdecomp -S \"[O-][N+]=O>>O=N=O..aromatize\" -q scaffold.mol target.sdf" +
            LINE_SEP +
            "  SMILES molecule series output:" + LINE_SEP +
            "    rgdecomp -f smiles -q scaffold.mol \"Brc1c(I)cccc1Cl\"" +
            LINE_SEP +
            "  MRV molecule series output with R-group addition," +
            LINE_SEP +
            "  attachment point symbols and including scaffold in output:" +
            LINE_SEP +
            "    rgdecomp -f mrv -m Ra -a P -s HTS -q scaffold.mrv target.mrv" +
            LINE_SEP +
            "  Markush generation with specified scaffold and targets:" +
            LINE_SEP +
            "    rgdecomp -M -q scaffold.mol targets.sdf";

    /**
     * Shared empty molecule written in place of a missing ligand cell, so every column still gets
     * one record in molecule-series output.
     */
    private static final Molecule EMPTY_MOL = new Molecule();

    /**
     * Query modification modes chosen by -m. Only the two R-atom modes change the query in
     * getQueries.
     */
    private static final int QMOD_NONE = 0;
    private static final int QMOD_ADDH = 1;
    private static final int QMOD_ADDR_ANYBOND = 2;
    private static final int QMOD_ADDR_SINGLEBOND = 3;

    /**
     * Bit flags combined into outputStyle by -s. decomp tests them with a bitwise AND.
     */
    private static final int INCLUDE_HEADER = 0x0001;
    private static final int INCLUDE_TARGET = 0x0002;
    private static final int INCLUDE_SCAFFOLD = 0x0004;

    /**
     * Property name passed to the decomposition as the colour tag, and only when the output format
     * starts with SDF.
     */
    private static final String PROP_COLORMAP = "DMAP";

    /**
     * -1 means the option was not given, and then runDecomp leaves the search option as it is. 2,
     * 3 and 4 come from --undefinedRAtom or from the -m R-atom default.
     */
    private int undefinedRAtom = -1;
    private boolean allHits = false;
    /**
     * Read to the end and closed by getQueries.
     */
    private MolImporter queryMolImporter = null;
    /**
     * One importer per target source from the command line. getTargets drains and closes each one
     * in order.
     */
    private MolImporter[] targetMolImporters = null;

    private int queryModification = QMOD_NONE;

    // any-atom attachment symbol
    private int attachmentType = 4;

    /**
     * Default is header plus target columns. Any -s value replaces this default completely rather
     * than adding to it.
     */
    private int outputStyle = INCLUDE_HEADER | INCLUDE_TARGET;
    /**
     * Stays null unless the output format starts with SDF.
     */
    private String colorTag = null;
    /**
     * Holds "=" to request the 1-based target index as the ID instead of a property value.
     */
    private String idField = null;
    /**
     * null selects the SMILES table printed on outputStream. Any other value means molecule
     * records written through outputMolExporter.
     */
    private String outputFormat = null;
    /**
     * true for the SMILES table and for formats that MoleculePropertiesUtil reports as Daylight.
     * It picks the header type and turns off 2D cleaning of coordinate-free molecules.
     */
    private boolean daylightFormat = true;
    private boolean align = false;

    /**
     * Buffered, so it must be flushed or closed at the end of run for table output to appear.
     */
    private PrintStream outputStream = null;
    /**
     * Created only when outputFormat is set. In Markush mode that is always the case, because the
     * format defaults to mol.
     */
    private MolExporter outputMolExporter = null;
    /**
     * Only one of rgd and mg is non-null after setParameters. The mode of every later step is
     * decided by which one it is.
     */
    private RGroupDecomposition rgd = null;
    private MarkushGenerator mg = null;

    /**
     * Delegates to the decomposition object when it exists, otherwise to the Markush generator.
     * One of them must be set, or this throws a NullPointerException.
     */
    protected MolSearchOptions getSearchOptions() {
        return rgd != null ? rgd.getSearchOptions() : mg.getSearchOptions();
    }

    /**
     * Stores the options on whichever engine getSearchOptions reads from, so a read after this
     * write sees the corrected options.
     */
    protected void setSearchOptions(final MolSearchOptions correctedOptions) {
        if (rgd != null) {
            rgd.setSearchOptions(correctedOptions);
        } else {
            mg.setSearchOptions(correctedOptions);
        }
    }

    /**
     * Parses all command-line options into fields, opens the output and target importers, and
     * returns the argument array as returned by the superclass. Invalid option values raise
     * IllegalArgumentException.
     */
    @Override
    public String[] setParameters(final String[] argsInput) throws Exception {
        // Works on a copy so the caller's array is not changed by this method.
        String[] args = argsInput.clone();

        boolean markush = false;
        this.undefinedRAtom = -1;
        // Early pass over the raw arguments, before the superclass parses them, to find the
        // undefined R-atom mode and whether Markush mode is on.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            // The suffix tests run in order g, gh, ghe. "gh" ends in h and "ghe" ends in e, so
            // neither is caught by the earlier test; for example ":gh" fails endsWith("g") and
            // yields 3.
            if (arg.startsWith("--undefinedRAtom:")) {
                // 2: group, 3: group or H, 4: group, H or empty
                if (arg.endsWith("g")) {
                    this.undefinedRAtom = 2;
                } else if (arg.endsWith("gh")) {
                    this.undefinedRAtom = 3;
                } else if (arg.endsWith("ghe")) {
                    this.undefinedRAtom = 4;
                } else {
                    throw new IllegalArgumentException("Invalid --undefinedRAtom option: " + arg);
                }
            } else if (arg.equals("-M") || arg.equals("--Markush")) {
                markush = true;
            } 
        }
        
        // getSearchOptions and setSearchOptions dereference rgd or mg, so the engine is created
        // here, before super.setParameters is called.
        if (markush) {
            mg = new MarkushGenerator();
        } else {
            rgd = new RGroupDecomposition();
        }

        args = super.setParameters(args);

        // parameter kinds: 1 = switch, 2 = option with value
        String querystr = clq.lookup("-q", "--query", "", 2, true, false).getString();
        // The query string is a SMARTS string or a file path, and ConfigTools turns it into an
        // importer that getQueries reads later.
        queryMolImporter = ConfigTools.getQueryMolImporter(querystr);

        CLQ.Parameter param = clq.lookup("-m", "--query-modification", "", 2, false, false); 
        String value = param == null ? null : param.getString().toLowerCase();

        // Reset first so a repeated call without -m returns to the unmodified query.
        queryModification = QMOD_NONE;
        if (value != null) {
            // Letters are tested in the order h, ra, rs on the lower-cased value. For example "Rs"
            // becomes "rs", misses "h" and "ra", and selects single-bond R-atoms.
            if (value.indexOf("h") != -1) {
                queryModification = QMOD_ADDH;
            } else if (value.indexOf("ra") != -1) {
                // R-atoms attached with any bonds
                queryModification = QMOD_ADDR_ANYBOND;
                // default to group, H or empty matching
                if (undefinedRAtom == -1) {
                    undefinedRAtom = 4;
                }
            } else if (value.indexOf("rs") != -1) {
                // R-atoms attached with single bonds
                queryModification = QMOD_ADDR_SINGLEBOND;
                // default to group, H or empty matching
                if (undefinedRAtom == -1) {
                    undefinedRAtom = 4;
                }
            } else {
                throw new IllegalArgumentException("Invalid --query-modification option: " + value);
            }
        }

        // A switch, so only its presence matters.
        allHits = clq.lookup("-A", "--allHits", "", 1, false, false) != null;

        param = clq.lookup("-a", "--attachment-symbol", "", 2, false, false); 
        value =  param == null ? null : param.getString().toLowerCase();

        // Letters are tested in the order n, a, p, m, l, r and the first one found wins. For
        // example "P" becomes "p" and gives 1, while "pa" contains "a" and gives 4. The numbers
        // are handed unchanged to setAttachmentType.
        attachmentType = 4;
        if (value != null) {
            if (value.indexOf("n") != -1) {
                attachmentType = 0;
            } else if (value.indexOf("a") != -1) {
                attachmentType = 4;
            } else if (value.indexOf("p") != -1) {
                attachmentType = 1;
            } else if (value.indexOf("m") != -1) {
                attachmentType = 2;
            } else if (value.indexOf("l") != -1) {
                attachmentType = 3;
            } else if (value.indexOf("r") != -1) {
                attachmentType = 5;
            } else {
                throw new IllegalArgumentException("Invalid --attachment-symbol option: " + value);
            }
        }

        param = clq.lookup("-s", "--style", "", 2, false, false);
        value = param == null ? null : param.getString().toLowerCase();

        outputStyle = INCLUDE_HEADER | INCLUDE_TARGET;
        if (value != null) {
            // Cleared before setting bits, so for example "-s S" yields only INCLUDE_SCAFFOLD,
            // with no header or target, and "HTS" yields 0x0007.
            outputStyle = 0;
            if (value.indexOf("h") != -1) {
                outputStyle |= INCLUDE_HEADER;
            }
            if (value.indexOf("t") != -1) {
                outputStyle |= INCLUDE_TARGET;
            }
            if (value.indexOf("s") != -1) {
                outputStyle |= INCLUDE_SCAFFOLD;
            }
        }

        param = clq.lookup("-i", "--id", "", 2, false, false);
        idField = param == null ? null : param.getString();

        // Read again through the parsed lookup, and this value decides the default format below.
        markush = clq.lookup("-M", "--Markush", "", 1, false, false) != null;

        param = clq.lookup("-f", "--format", "", 2, false, false);
        // Without -f, Markush mode defaults to mol output and decomposition defaults to the SMILES
        // table (null).
        outputFormat = param == null ? (markush ? "mol" : null) : param.getString();
        daylightFormat = outputFormat == null || MoleculePropertiesUtil.isDaylightFormat(outputFormat);
        // Coordinates are realigned only for non-Daylight formats, and only when -k is absent.
        align = (clq.lookup("-k", "--keep-coordinates", "", 1, false, false) == null) && (!daylightFormat);
        colorTag = null;
        // The ID column exists only in the SMILES table, so -i together with -f, or with -M (which
        // implies mol), is rejected.
        if (idField != null && (outputFormat != null)) {
            throw new IllegalArgumentException("ID output column is only available in SMILES table form.");
        }

        param = clq.lookup("-o", "--output", "", 2, false, false);
        if (param == null) {
            // Wrapped in a buffered stream, which is why run must flush it.
            outputStream = new PrintStream(new BufferedOutputStream(System.out));
        } else {
            FileOutputStream fos = new FileOutputStream(param.getString());
            outputStream = new PrintStream(new BufferedOutputStream(fos));
        }
        if (outputFormat != null) {
            outputMolExporter = new MolExporter(outputStream, outputFormat);
            // The prefix test is case-insensitive because the format is upper-cased before it.
            if (outputFormat.toUpperCase().startsWith("SDF")) {
                colorTag = PROP_COLORMAP;
            }
        }

        targetMolImporters = ConfigTools.getTargetMolImporters(clq);
        return args;
    }

    /**
     * Loads all queries and targets, then runs the mode whose engine exists. The finally block
     * closes or flushes output even when the run throws.
     */
    private void run() throws SearchException, IOException {
        try {
            if (rgd != null) {
                runDecomp(getQueries(), getTargets());
            } else {
                runGenerate(getQueries(), getTargets());
            }
        } finally {
            // The exporter writes to outputStream, so only the table mode needs an explicit flush
            // of the buffered stream.
            if (outputMolExporter != null) {
                outputMolExporter.close(2);
            } else if (outputStream != null) {
                outputStream.flush();
            }
            // Drops both engine references once output is finished.
            rgd = null;
            mg = null;
        }
    }

    /**
     * Reads every query from the importer, standardizes it, optionally adds R-atoms, and returns
     * them in input order. An empty source gives an empty array.
     */
    private Molecule[] getQueries() throws SearchException, IOException {
        Molecule query = null;
        ArrayList<Molecule> qlist = new ArrayList<Molecule>();
        // Queries use the same inherited standardizer as targets, so both sides are normalized
        // alike before matching.
        Standardizer queryStandardizer = targetStandardizer;
        // Standardization runs before R-atoms are added, so the R-atoms go in place of implicit
        // hydrogens of the standardized structure.
        while ((query = queryMolImporter.read()) != null) {
            if (queryStandardizer != null) {
                queryStandardizer.standardize(query);
            }
            // bond type of added R-atoms: 0 = any, 1 = single
            switch (queryModification) {
                case QMOD_ADDR_ANYBOND: {
                    RGroupDecomposition.addRGroupsInPlaceOfImplHs
                    (query, 0);
                    break;
                }
                case QMOD_ADDR_SINGLEBOND: {
                    RGroupDecomposition.addRGroupsInPlaceOfImplHs
                    (query, 1);
                    break;
                }
                // QMOD_NONE and QMOD_ADDH leave the query unchanged here.
                default:
                    break;
            }
            qlist.add(query);
        }
        // Closed only after the loop, so an exception while reading leaves the importer open.
        queryMolImporter.close();

        Molecule[] queries = new Molecule[qlist.size()];
        qlist.toArray(queries);
        return queries;
    }

    /**
     * Reads all targets from every importer in order into one array, standardizing each and
     * skipping molecules that failed to import.
     */
    private Molecule[] getTargets() throws SearchException, IOException {
        Molecule target = null;
        ArrayList<Molecule> tlist = new ArrayList<Molecule>();
        for (int i = 0; i < targetMolImporters.length; i++) {
            // ConfigTools.readMol receives ignoreError, and the error-marker molecules tested
            // below are skipped.
            while ((target = ConfigTools.readMol(targetMolImporters[i], ignoreError)) != null) {
                if (ConfigTools.isReadErrorMol(target)) {
                    // The reported number is one more than the count of accepted molecules, not
                    // the position in the file. For example, after two good molecules a failed one
                    // is reported as 3, and a second failure right after it is also reported as 3.
                    System.err.println("Import error when reading molecule " +
                                       (tlist.size() + 1) + ": " +
                                       ConfigTools.getReadErrorMessage(target));
                    continue;
                }
                if (targetStandardizer != null) {
                    targetStandardizer.standardize(target);
                }
                tlist.add(target);
            }
            // Each importer is closed once it returns null, before the next source is read.
            targetMolImporters[i].close();
        }

        Molecule[] targets = new Molecule[tlist.size()];
        tlist.toArray(targets);
        return targets;
    }

    /**
     * Markush mode: all targets are given to the generator once, and each query produces one
     * RgMolecule written as one record.
     */
    private void runGenerate(final Molecule[] queries,
                            final Molecule[] targets)
    throws SearchException, IOException {
        Standardizer queryStandardizer = targetStandardizer;
        if (queryStandardizer != null) {
            // Without a standardizer, setStandardizer is not called and the generator keeps its
            // own setting.
            mg.setStandardizer(queryStandardizer);
        }

        mg.setTargets(targets);
        for (Molecule query : queries) {
            mg.setQuery(query);
            RgMolecule rgmol = mg.generate();
            // outputMolExporter is non-null here because Markush mode always has an output format.
            outputMolExporter.write(rgmol);
        }
    }

    /**
     * Decomposes every target against every query in query order, target order inside it, writing
     * results through decomp.
     */
    private void runDecomp(final Molecule[] queries,
                           final Molecule[] targets)
    throws SearchException, IOException {
        Standardizer queryStandardizer = targetStandardizer;
        if (queryStandardizer != null) {
            rgd.setStandardizer(queryStandardizer);
        }
        rgd.setAttachmentType(attachmentType);
        rgd.setAlign(align);
        // "=" selects the 1-based target index as the ID instead of a property lookup.
        boolean idIndex = "=".equals(idField);

        for (int i = 0; i < queries.length; i++) {
            Molecule query = queries[i];
            // Set again for each query before setQuery, and only when the mode was given or
            // implied by -m.
            if (undefinedRAtom != -1) {
                rgd.getSearchOptions().setUndefinedRAtom(undefinedRAtom);
            }
            rgd.setQuery(query);

            // Per query, the header is written before the first target that gives a result.
            // Targets without a hit leave it pending for the next target.
            boolean headerRequired = true;
            for (int j = 0; j < targets.length; j++) {
                Molecule target = targets[j];
                // With exactly one target, it is set only while the first query runs and stays on
                // rgd for later queries. With several targets, each one is set again for every
                // query.
                if (i == 0 || targets.length > 1) {
                    rgd.setTarget(target);
                }

                // For example, j = 0 with "=" gives "1". With a property name, the ID is that
                // property of the target converted to a string. Without -i the ID is null.
                String id = idIndex ? "" + (j + 1) :
                                      idField != null ? 
                                      MPropHandler.convertToString(target.properties(), idField) :
                                      null;

                if (decomp(id, headerRequired)) {
                    headerRequired = false;
                }
            }
        }
    }

    /**
     * Writes the result of the current query and target and returns false when there is no hit, in
     * which case nothing is written, not even the header. Output is a table line when outputFormat
     * is null, otherwise molecule records.
     */
    private boolean decomp(final String id, final boolean headerRequired) throws SearchException, IOException {
        // Extra table columns follow the style bits: the whole target molecule and/or the
        // scaffold.
        int addCols = 0;
        if ((outputStyle & INCLUDE_TARGET) != 0) {
            addCols |= RGroupDecomposition.COL_MOLECULE;
        }
        if ((outputStyle & INCLUDE_SCAFFOLD) != 0) {
            addCols |= RGroupDecomposition.COL_SCAFFOLD;
        }
        Molecule[] header = null;
        int headerType = RGroupDecomposition.HEADER_NONE;
        if (headerRequired &&
            ((outputStyle & INCLUDE_HEADER) != 0)) {
            // Daylight output uses map-style header molecules and other formats use R-group
            // headers. The header array is built only when the header is due and the style asks
            // for it.
            headerType = daylightFormat ? RGroupDecomposition.HEADER_MAP : RGroupDecomposition.HEADER_RGROUP;
            header = rgd.getLigandTableHeader(headerType, addCols, colorTag);
        }

        // In table mode the header is printed separately as SMARTS by getHeaderString, so
        // findLigandTable is given HEADER_NONE.
        if (outputFormat == null) {
            headerType = RGroupDecomposition.HEADER_NONE;
        }
        // With -A, every hit becomes one row of the ligand table. Otherwise only one row from
        // findLigandTableRow is written.
        if (allHits) {
            Molecule[][] ligandTable = rgd.findLigandTable(headerType, addCols, colorTag);
            if (ligandTable == null) {
                return false;
            }

            if (outputFormat == null) {
                StringBuffer sb = new StringBuffer();
                // The header line is added only when at least one row exists, so an empty table
                // prints no header.
                if ((header != null) && (ligandTable.length > 0)) {
                    sb.append(getHeaderString(header) + "\n");
                }
                for (int i = 0; i < ligandTable.length; i++) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    // The ID prefixes every hit row of the same target.
                    if (id != null) {
                        sb.append(id + "\t");
                    }

                    for (int j = 0; j < ligandTable[i].length; j++) {
                        if (j > 0) {
                            sb.append("\t");
                        }
                        // Both a null cell and an empty molecule are shown as "-", so every row
                        // keeps the same number of tab-separated columns.
                        if (ligandTable[i][j] != null) {
                            if (!ligandTable[i][j].isEmpty()) {
                                sb.append(MolExporter.exportToFormat(ligandTable[i][j], "smiles"));
                            } else {
                                sb.append("-");
                            }
                        } else {
                            sb.append("-");
                        }
                    }
                }
                // Rows are joined with newlines and println ends the last one.
                outputStream.println(new String(sb));
            } else {
                for (int i = 0; i < ligandTable.length; i++) {
                    for (int j = 0; j < ligandTable[i].length; j++) {
                        if (ligandTable[i][j] != null) {
                            // Molecules without coordinates (dimension 0) get 2D coordinates
                            // before non-Daylight output.
                            if (!daylightFormat &&
                                (ligandTable[i][j].getDim() == 0) ) {
                                Cleaner.clean(ligandTable[i][j], 2);
                            }
                            ConfigTools.writeMol(ligandTable[i][j], outputMolExporter, ignoreError);
                        } else {
                            // A null cell still takes one record, so each row writes as many
                            // records as it has columns.
                            outputMolExporter.write(EMPTY_MOL);
                        }
                    }
                }
            }
        } else {
            // Without -A, only the row returned by findLigandTableRow is written. A null row means
            // no hit.
            Molecule[] row = rgd.findLigandTableRow(addCols, colorTag);
            if (row == null) {
                return false;
            }
            if (outputFormat == null) {
                StringBuffer sb = new StringBuffer();
                if (header != null) {
                    sb.append(getHeaderString(header) + "\n");
                }
                // Tested on idField rather than id, so the ID column is written whenever -i was
                // given.
                if (idField != null) {
                    sb.append(id + "\t");
                }

                for (int i = 0; i < row.length; i++) {
                    if (i > 0) {
                        sb.append("\t");
                    }
                    if (row[i] != null) {
                        if (!row[i].isEmpty()) {
                            sb.append(MolExporter.exportToFormat(row[i], "smiles"));
                        } else {
                            sb.append("-");
                        }
                    } else {
                        sb.append("-");
                    }
                }
                outputStream.println(new String(sb));
            } else {
                // In molecule output the header molecules are written as records before the row,
                // after the same 2D cleaning rule.
                if (header != null) {
                    for (int i = 0; i < header.length; i++) {
                        if (!daylightFormat && (header[i].getDim() == 0)) {
                            Cleaner.clean(header[i], 2);
                        }
                        ConfigTools.writeMol(header[i], outputMolExporter, ignoreError);
                    }
                }

                for (int i = 0; i < row.length; i++) {
                    if (row[i] != null) {
                        if (!daylightFormat &&
                            (row[i].getDim() == 0) ) {
                            Cleaner.clean(row[i], 2);
                        }
                        ConfigTools.writeMol(row[i], outputMolExporter, ignoreError);
                    } else {
                        // Keeps one record per column, as in the all-hits branch.
                        outputMolExporter.write(EMPTY_MOL);
                    }
                }
            }
        }
        // Reached only after output was written, which tells runDecomp the header for this query
        // is done.
        return true;
    }

    /**
     * Builds the tab-separated header line of the SMILES table, with an ID column first when -i is
     * set and each header molecule exported as SMARTS.
     */
    private String getHeaderString(final Molecule[] header) {
        StringBuffer sb = new StringBuffer();
        if (idField != null) {
            sb.append("ID\t");
        }

        for (int i = 0; i < header.length; i++) {
            if (i > 0) {
                sb.append("\t");
            }
            // The IOException is rethrown unchecked so this helper and its callers need not
            // declare it.
            try {
                sb.append(MolExporter.exportToFormat(header[i], "smarts"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return new String(sb);
    }

    /**
     * Prints help when there are no arguments or when the first argument is -h or --help. A help
     * flag in any later position goes to normal parsing.
     */
    public static void main(final String[] args) throws Exception {
        if ((args.length == 0) ||
            "-h".equals(args[0]) || "--help".equals(args[0])) {
            System.out.println(strhelp);
            return;
        }

        // setParameters must come before run, because it creates the engine, importers and output
        // that run uses.
        RGDecomp rgdecomp = new RGDecomp();
        rgdecomp.setParameters(args);
        rgdecomp.run();
    }

}
