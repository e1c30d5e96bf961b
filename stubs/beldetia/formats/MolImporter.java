// Stand-in for the maker's MolImporter: reads molecules through CDK (see CdkConverter).
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/** Molecule reader: smiles, smarts, mol, sdf, mrv. */
public class MolImporter {
    /** Opens a file; the format is taken from the extension, else from the content. */
    public MolImporter(String fileName) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    /** Reads a stream in the given format (null: from the content). */
    public MolImporter(InputStream in, String format) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    /** Next molecule, or null at the end. */
    public Molecule read() throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void close() throws IOException {
    }
}
