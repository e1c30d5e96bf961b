// Stand-in for the maker's ConfigTools: opening query and target sources, reading and writing with error handling.
package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Input and output helpers of the command-line tools. */
public class ConfigTools {
    private static final String READ_ERROR = "beldetia.readError";

    /** Query from a file, else a SMARTS string. */
    public static MolImporter getQueryMolImporter(String query) throws IOException {
        if (new File(query).isFile()) {
            return new MolImporter(query);
        }
        return new MolImporter(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), "smarts");
    }

    /** Targets from files, else SMILES strings; standard input when none is given. */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] rest = clq.getRemaining();
        if (rest.length == 0) {
            return new MolImporter[] {new MolImporter(System.in, null)};
        }
        MolImporter[] importers = new MolImporter[rest.length];
        for (int i = 0; i < rest.length; i++) {
            if (new File(rest[i]).isFile()) {
                importers[i] = new MolImporter(rest[i]);
            } else if (rest[i].startsWith("-") && rest[i].length() > 1) {
                throw new IllegalArgumentException("Unknown option: " + rest[i]);
            } else {
                importers[i] = new MolImporter(
                        new ByteArrayInputStream(rest[i].getBytes(StandardCharsets.UTF_8)), "smiles");
            }
        }
        return importers;
    }

    /** Reads the next molecule; with ignoreError a molecule that cannot be read comes back as an error molecule. */
    public static Molecule readMol(MolImporter importer, boolean ignoreError) throws IOException {
        try {
            return importer.read();
        } catch (IOException | RuntimeException e) {
            if (!ignoreError) {
                throw e;
            }
            Molecule error = new Molecule();
            error.setProperty(READ_ERROR, String.valueOf(e.getMessage()));
            return error;
        }
    }

    public static boolean isReadErrorMol(Molecule mol) {
        return mol.properties().containsKey(READ_ERROR);
    }

    public static String getReadErrorMessage(Molecule mol) {
        return mol.properties().get(READ_ERROR);
    }

    /** Writes a molecule; with ignoreError a failure is reported on standard error. */
    public static void writeMol(Molecule mol, MolExporter exporter, boolean ignoreError) throws IOException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            if (!ignoreError) {
                throw e;
            }
            System.err.println("Export error: " + e.getMessage());
        }
    }
}
