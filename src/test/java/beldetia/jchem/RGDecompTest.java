package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.license.LicenseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

public class RGDecompTest {

    private static final String Q = "c1ccccc1Cl";
    private static final String T = "Brc1c(I)cccc1Cl";

    @TempDir
    Path dir;

    /** Runs main behind the licence check and returns standard output and standard error. */
    public static String[] run(String... args) throws Exception {
        // The previous streams are restored in finally, so a failing main leaves capture off for
        // later tests.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            RGDecomp.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString().trim(), e.toString().trim()};
    }

    static String[] lines(String... args) throws Exception {
        // \R splits on any line break.
        return run(args)[0].split("\\R");
    }

    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void helpAndDefaultTable() throws Exception {
        assertTrue(run()[0].startsWith("R-group decomposition"));
        assertTrue(run("-h")[0].contains("--searchType:sub/full"));
        String[] table = lines("-q", Q, T);
        // One header row and one data row for this pair.
        assertEquals(2, table.length);
        assertEquals(6, table[0].split("\t").length);
        assertTrue(table[0].split("\t")[1].equals("[*:1]"), table[0]);
        assertTrue(table[1].contains("Br") && table[1].contains("\tI*\t"), table[1]);
    }

    @Test
    void allHits() throws Exception {
        // -A gives one more row than the default table for this pair.
        assertEquals(3, lines("-A", "-q", Q, T).length);
    }

    @Test
    void moleculeSeriesFormats() throws Exception {
        String sdf = run("-f", "sdf", "-q", Q, T)[0];
        // The -1 limit keeps the trailing empty piece, so the count equals the number of $$$$
        // separators.
        assertEquals(12, sdf.split("\\$\\$\\$\\$", -1).length - 1);
        assertTrue(sdf.contains("> <DMAP>"));
        assertFalse(sdf.contains(" 0.0000    0.0000    0.0000 C"));
        assertEquals(12, lines("-f", "smiles", "-q", Q, T).length);
        assertTrue(run("-f", "mrv", "-q", Q, T)[0].contains("<molecule"));
    }

    @Test
    void queryModification() throws Exception {
        assertTrue(run("-m", "Ra", "-s", "T", "-q", "C1CCCCC1", "O=C1CCCCC1")[0].contains("O"));
        // Only the -m value differs from the previous line, and it changes whether the ketone
        // target gives output.
        assertEquals("", run("-m", "Rs", "-s", "T", "-q", "C1CCCCC1", "O=C1CCCCC1")[0]);
        assertThrows(IllegalArgumentException.class, () -> run("-m", "X", "-q", Q, T));
    }

    @Test
    void attachmentSymbols() throws Exception {
        Set<String> cells = new HashSet<String>();
        for (String a : new String[] {"N", "P", "A", "M", "L", "R"}) {
            // Last cell of the first row. Each attachment symbol must render it differently.
            String[] row = lines("-s", "T", "-a", a, "-q", Q, T)[0].split("\t");
            cells.add(row[row.length - 1]);
        }
        assertEquals(6, cells.size(), cells.toString());
        assertThrows(IllegalArgumentException.class, () -> run("-a", "X", "-q", Q, T));
    }

    @Test
    void styleIdAndOutputFile() throws Exception {
        assertEquals(7, lines("-s", "HTS", "-q", Q, T)[1].split("\t").length);
        // One-molecule SDF whose ID property gives the row label.
        Path sdf = file("t.sdf", "\n  x\n\n  2  1  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0\n    0.0000    0.0000    0.0000 O   0  0\n"
                + "  1  2  1  0\nM  END\n> <ID>\nmol-7\n\n$$$$\n");
        assertTrue(lines("-i", "ID", "-q", "C", sdf.toString())[1].startsWith("mol-7\t"));
        // "=" labels rows by target position. CCO, target 1, has no hit, so the first data row is
        // target 2.
        assertTrue(lines("-i", "=", "-q", Q, "CCO", T)[1].startsWith("2\t"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> run("-i", "=", "-f", "sdf", "-q", Q, T));
        assertEquals("ID output column is only available in SMILES table form.", e.getMessage());
        Path out = dir.resolve("out.txt");
        // With -o, output goes to the file and nothing to standard output.
        assertEquals("", run("-o", out.toString(), "-q", Q, T)[0]);
        assertEquals(2, Files.readAllLines(out).size());
    }

    @Test
    void standardization() throws Exception {
        String q = "c1ccccc1N(=O)=O";
        String t = "c1ccccc1[N+](=O)[O-]";
        String config = "[O-][N+]=O>>O=N=O..aromatize";
        assertEquals(2, lines("-S", config, "-q", q, t).length);
        assertEquals(2, lines("-S", file("std.txt", config).toString(), "-q", q, t).length);
        // An empty -S value gives no hit rows for this pair.
        assertEquals("", run("-S", "", "-q", q, t)[0]);
        // With no -S, a Kekulé target still matches the aromatic query.
        assertEquals(2, lines("-q", Q, "BrC1=C(Cl)C=CC=C1").length);
    }

    @Test
    void ignoreErrorContinuesAfterUnreadableTarget() throws Exception {
        // The second line is unreadable SMILES.
        Path smi = file("t.smi", "Brc1ccccc1Cl\nC1CC(\nIc1ccccc1Cl\n");
        String[] result = run("-g", "-s", "T", "-q", Q, smi.toString());
        // Molecules are numbered from 1 in the error message.
        assertTrue(result[1].startsWith("Import error when reading molecule 2: "), result[1]);
        assertEquals(2, result[0].split("\\R").length);
        // Without -g, the import error ends the run.
        assertThrows(Exception.class, () -> run("-q", Q, smi.toString()));
    }

    @Test
    void searchOptions() throws Exception {
        // The extra sodium ion leaves a component untaken, so a full search finds nothing.
        assertEquals("", run("--searchType:full", "-q", Q, "Brc1ccccc1Cl.[Na+]")[0]);
        assertEquals("", run("--undefinedRAtom:g", "-q", Q, T)[0]);
        // With the equality check off, the two R1 atoms may take Cl and Br.
        assertEquals(2, lines("--RLigandEqualityCheck:n", "-q", "*c1ccc(*)cc1 |$_R1;;;;;_R1$|", "Clc1ccc(Br)cc1").length);
        assertEquals(2, lines("--bridgingRAllowed:y", "-q", "c1ccccc1", "c1ccc2ccccc2c1").length);
        assertThrows(IllegalArgumentException.class, () -> run("--undefinedRAtom:x", "-q", Q, T));
    }

    @Test
    void targetsFromStandardInput() throws Exception {
        InputStream in = System.in;
        try {
            System.setIn(new ByteArrayInputStream((T + "\n").getBytes()));
            assertEquals(2, lines("-q", Q).length);
        } finally {
            System.setIn(in);
        }
        // A target without -q is rejected.
        assertThrows(IllegalArgumentException.class, () -> run(T));
    }
}
