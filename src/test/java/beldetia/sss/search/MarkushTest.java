/*
 * Checks Markush output of the R-group decomposition. The RGDecompTest command line with -M writes
 * an MDL RGfile or a SMILES root. RgDecompResults collects the hits when target 1 (CCO) has no
 * benzene ring. Its getters run after the licence mock closes, so they read what run() stored.
 */
package beldetia.sss.search;

import static beldetia.Licensed.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.formats.MolExporter;
import beldetia.jchem.RGDecompTest;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class MarkushTest {

    private static final String[] TARGETS = {"Clc1ccc(Br)cc1", "CCO", "Clc1ccc(I)cc1"};

    @Test
    void markushOutput(@TempDir Path dir) throws Exception {
        Path scaffold = dir.resolve("scaffold.mol");
        Files.writeString(scaffold, MolExporter.exportToFormat(read("*c1ccc(*)cc1 |$_R1;;;;;_R2$|", "smiles"), "mol"));
        String rgfile = RGDecompTest.run("-M", "-q", scaffold.toString(), TARGETS[0], TARGETS[1], TARGETS[2])[0];
        assertTrue(rgfile.startsWith("$MDL") && rgfile.contains("$RGP") && rgfile.contains("M  APO"), rgfile);
        assertTrue(rgfile.contains("M  RGP  2"), rgfile);
        // A split with limit -1 keeps trailing parts, so the part count minus 1 counts the $CTAB
        // markers: the root's plus three member records. "$END CTAB" does not contain "$CTAB".
        assertEquals(4, rgfile.split("\\$CTAB", -1).length - 1);
        String root = RGDecompTest.run("-M", "-f", "smiles", "-q", scaffold.toString(), TARGETS[0])[0];
        assertTrue(root.contains("_R1") && root.contains("_R2"), root);

        // A plain benzene query without R-atoms is refused in -M mode, while adding -m Ra lets the
        // same query through.
        Exception e = assertThrows(SearchException.class, () -> RGDecompTest.run("-M", "-q", "c1ccccc1", TARGETS[0]));
        assertEquals("The query should contain at least one undefined R-atom.", e.getMessage());
        assertTrue(RGDecompTest.run("-M", "-m", "Ra", "-q", "c1ccccc1", TARGETS[0])[0].contains("$RGP"));
    }

    @Test
    void resultsSkipATargetInTheMiddle() throws Exception {
        Molecule[] targets = new Molecule[TARGETS.length];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = read(TARGETS[i], "smiles");
        }
        RgDecompResults results = new RgDecompResults(read("Clc1ccccc1", "smarts"), targets,
                new MolSearchOptions(SearchOptions.SUBSTRUCTURE), 1);
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            results.run();
        }
        assertNotNull(results.getHitsAsMarkush());
        // CCO leaves a null slot. The 7 query atoms plus five added R-atoms make the 12-atom
        // scaffold.
        assertNull(results.getHitsAsRgDecomp()[1]);
        assertEquals(12, results.getLigandsNumber());
        assertEquals(3, results.getHitsAsTable().length);
        assertEquals(6, results.getHitsAsTable()[2].length);
        assertEquals(12, results.getScaffold().getAtomCount());
        assertArrayEquals(new int[] {1}, results.getSkippedIds());
        assertArrayEquals(new int[] {0, 2}, results.getIncludedIds());
        // Rebuilt from these stored parts alone, the results still give the same included ids.
        assertArrayEquals(new int[] {0, 2}, new RgDecompResults(results.getScaffold(), results.getLigandsNumber(),
                results.getHitsAsRgDecomp(), results.getHitsAsMarkush(), results.getSkippedIds()).getIncludedIds());
        // Original ids map positions to caller ids: skipped position 1 becomes 11, and included 0
        // and 2 become 10 and 12.
        results.setOriginalIds(new int[] {10, 11, 12});
        assertArrayEquals(new int[] {11}, results.getSkippedIds());
        assertArrayEquals(new int[] {10, 12}, results.getIncludedIds());
    }
}
