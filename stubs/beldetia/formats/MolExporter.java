// Stand-in for the maker's MolExporter: writes molecules through CDK (see CdkConverter).
package beldetia.formats;

import beldetia.struc.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.*;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/** Molecule writer: smiles, smarts, mol, sdf, mrv; format name before any ':', options after it. */
public class MolExporter {
    private final Writer out;
    private final String format;

    /** Writer of the given format ("smiles:u": unique SMILES) to the stream. */
    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        this.format = format.toLowerCase();
        if (!this.format.matches("(smiles|smarts|mol|sdf|mrv)(:.*)?")) {
            throw new IOException("Unknown format: " + format);
        }
        this.out.write(this.format.startsWith("mrv") ? "<cml>\n" : "");
    }

    /** Writes one molecule. */
    public boolean write(Molecule mol) throws IOException {
        String s = record(mol, format);
        out.write(s + (s.endsWith("\n") ? "" : "\n"));
        out.flush();
        return true;
    }

    /** Flushes and closes the output. */
    public void close(int mode) throws IOException {
        out.write(format.startsWith("mrv") ? "</cml>\n" : "");
        out.close();
    }

    /** The molecule as text of the format (smiles and smarts without a line end). */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        return record(mol, format.toLowerCase());
    }

    private static String record(Molecule mol, String f) throws IOException {
        if (f.startsWith("mrv")) {
            return Mrv.write(mol);
        } else if (!f.matches("(mol|sdf).*")) {
            Molecule q = mol;
            if (f.startsWith("smarts")) {
                q = mol.clone();
                q.valenceCheck(); // a query: H counts as the valences give them, so no [cH] on substituted atoms
            }
            IAtomContainer c = CdkConverter.toCdk(q);
            for (IAtom x : c.atoms()) {
                if (x instanceof IPseudoAtom p && String.valueOf(p.getLabel()).matches("R\\d+")) {
                    p.setLabel("_" + p.getLabel());
                }
            }
            try {
                return mol.isEmpty() ? "" : new SmilesGenerator(SmiFlavor.UseAromaticSymbols | SmiFlavor.AtomAtomMap
                        | SmiFlavor.CxAtomLabel | (f.matches(".*:.*u.*") ? SmiFlavor.Canonical : 0)).create(c);
            } catch (CDKException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        StringBuilder s = new StringBuilder();
        if (mol instanceof RgMolecule rg && rg.getRgroupIds().iterator().hasNext()) {
            // MDL RGfile: root, then the members of each R-group with their attachment points
            s.append("$MDL  REV  1\n$MOL\n$HDR\n").append(molfile(rg).replaceFirst("^((.*\n){3})",
                    "$1\\$END HDR\n\\$CTAB\n")).append("$END CTAB\n");
            for (int id : rg.getRgroupIds()) {
                s.append(String.format("$RGP\n%4d\n", id));
                for (Molecule m : rg.getRgroupMembers(id)) {
                    s.append("$CTAB\n").append(molfile(m).replaceFirst("^(.*\n){3}", "")).append("$END CTAB\n");
                }
                s.append("$END RGP\n");
            }
            s.append("$END MOL\n");
        } else {
            s.append(molfile(mol));
        }
        if (f.startsWith("sdf")) {
            mol.properties().forEach((k, v) -> s.append("> <").append(k).append(">\n").append(v).append("\n\n"));
            s.append("$$$$\n");
        }
        return s.toString();
    }

    // molfile with aromatic bond type 4, any atoms "A", attachment points as M  APO
    private static String molfile(Molecule mol) throws IOException {
        IAtomContainer c = CdkConverter.toCdk(mol, false);
        Molecule k = mol.clone();
        k.valenceCheck();
        String apo = "";
        for (int i = 0; i < mol.getAtomCount(); i++) {
            IAtom x = c.getAtom(i);
            if (x instanceof IPseudoAtom p && "*".equals(p.getLabel())) {
                p.setLabel("A");
            }
            if (x.isAromatic() && k.getAtom(i).getImplicitHcount() == mol.getAtom(i).getImplicitHcount()) {
                x.setImplicitHydrogenCount(null); // no valence field where the reader's rule gives the count
            }
            int ap = mol.getAtom(i).getAttach();
            apo += ap == 0 ? "" : String.format("M  APO  1 %3d %3d\n", i + 1, ap);
        }
        StringWriter w = new StringWriter();
        try (MDLV2000Writer mw = new MDLV2000Writer(w)) {
            mw.getSetting(MDLV2000Writer.OptWriteAromaticBondTypes).setSetting("true");
            mw.write(c);
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
        String s = w.toString().replace("\r\n", "\n");
        return s.substring(0, s.lastIndexOf("M  END")) + apo + s.substring(s.lastIndexOf("M  END"));
    }
}
