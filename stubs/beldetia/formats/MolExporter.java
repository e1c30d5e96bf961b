// Stand-in for the maker's MolExporter: writes molecules through CDK (see CdkConverter).
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/** Molecule writer: smiles, smarts, mol, sdf, mrv. */
public class MolExporter {
    public MolExporter(OutputStream out, String format) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean write(Molecule mol) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void close(int mode) throws IOException {
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
