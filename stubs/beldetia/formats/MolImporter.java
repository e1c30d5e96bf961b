// Stand-in for the maker's MolImporter: reads molecules through CDK (see CdkConverter).
package beldetia.formats;

import beldetia.struc.Molecule;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.*;
import java.util.stream.Collectors;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

/** Molecule reader: smiles, smarts, mol, sdf, mrv; record by record, so reading goes on after a bad record. */
public class MolImporter {
    private final BufferedReader in;
    private final String format;
    private final SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
    private Matcher mrv;

    /** Opens a file; the format is taken from the extension, else from the content. */
    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName), fileName.substring(fileName.lastIndexOf('.') + 1));
    }

    /** Reads a stream in the given format (null or unknown: from the content). */
    public MolImporter(InputStream in, String format) throws IOException {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 1 << 16);
        String f = String.valueOf(format).toLowerCase().replaceAll(":.*", "");
        f = f.matches("smi|smiles") ? "smiles" : f.matches("sma|smarts") ? "smarts"
                : f.matches("mol|mdl|sdf|sd") ? "sdf" : f.equals("mrv") ? "mrv" : null;
        if (f == null) {
            char[] b = new char[1 << 15];
            this.in.mark(b.length);
            int n = 0;
            for (int k; n < b.length && (k = this.in.read(b, n, b.length - n)) > 0; n += k) {
            }
            this.in.reset();
            String s = new String(b, 0, n);
            f = s.trim().startsWith("<") ? "mrv"
                    : Pattern.compile("(?m)^(M  END|\\$\\$\\$\\$)").matcher(s).find() ? "sdf" : "smiles";
        }
        this.format = f;
    }

    /** Next molecule, or null at the end. */
    public Molecule read() throws IOException {
        String line;
        if (format.equals("mrv")) {
            if (mrv == null) {
                String all = in.lines().collect(Collectors.joining("\n"));
                mrv = Pattern.compile("(?s)<molecule\\b.*?</molecule>").matcher(all);
            }
            try {
                return mrv.find() ? Mrv.read(mrv.group()) : null;
            } catch (Exception e) {
                throw new IOException("Cannot read MRV molecule: " + e.getMessage(), e);
            }
        } else if (format.equals("sdf")) {
            StringBuilder s = new StringBuilder();
            while ((line = in.readLine()) != null && !line.startsWith("$$$$")) {
                s.append(line).append('\n');
            }
            return !s.toString().isBlank() ? mdl(s.toString()) : line == null ? null : read();
        }
        do {
            line = in.readLine();
        } while (line != null && line.isBlank());
        return line == null ? null : smiles(line.trim(), format.equals("smarts"));
    }

    // SMILES / CXSMILES, or SMARTS (with a CXSMILES part or not valid as SMARTS: read as SMILES)
    private Molecule smiles(String s, boolean smarts) throws IOException {
        IAtomContainer c = new AtomContainer();
        boolean sma = smarts && !s.contains(" |");
        try {
            return CdkConverter.fromCdk(sma && Smarts.parse(c, s) ? c : parser.parseSmiles(s));
        } catch (CDKException e) {
            throw new IOException(sma ? "Bad SMARTS '" + s + "': " + Smarts.getLastErrorMesg() : e.getMessage(), e);
        }
    }

    // molfile / SDF record, data fields as properties
    private static Molecule mdl(String s) throws IOException {
        Molecule mol;
        try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(s))) {
            mol = CdkConverter.fromCdk(Objects.requireNonNull(r.read(new AtomContainer()), "no structure"));
        } catch (Exception e) {
            throw new IOException("Cannot read molfile: " + e.getMessage(), e);
        }
        Matcher m = Pattern.compile("(?m)^>.*?<([^>]+)>.*\n((.+\n)*)").matcher(s);
        while (m.find()) {
            mol.setProperty(m.group(1), m.group(2).trim());
        }
        return mol;
    }

    /** Closes the input. */
    public void close() throws IOException {
        in.close();
    }
}
