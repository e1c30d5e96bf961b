/*
 * Checks which targets RGroupDecomposition accepts and what ligands it returns. It covers the
 * order of decompositions, undefined R-atom modes, bridging, R ligand equality, full search and
 * the refusal without a licence. The helpers build a query with an aromatize standardizer and
 * report whether a target gives a first decomposition.
 */
package beldetia.sss.search;

import static beldetia.Licensed.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class RGroupDecompositionTest {

    private static RGroupDecomposition rgd(String query, MolSearchOptions options) throws Exception {
        RGroupDecomposition rgd = new RGroupDecomposition();
        // Null leaves the decomposition's default search options in place.
        if (options != null) {
            rgd.setSearchOptions(options);
        }
        rgd.setStandardizer(new Standardizer("aromatize"));
        rgd.setQuery(read(query, "smarts"));
        return rgd;
    }

    private static boolean decomposes(RGroupDecomposition rgd, String target) throws Exception {
        rgd.setTarget(read(target, "smiles"));
        // Sets the target on the same instance, so each call replaces the previous target.
        return rgd.findFirstDecomposition() != null;
    }

    private static List<String> ligands(Decomposition d) throws Exception {
        List<String> l = new ArrayList<String>();
        for (Molecule m : d.getLigands()) {
            // Entries that are not R ligands are null and skipped, so the list keeps only ligands,
            // in array order.
            if (m != null) {
                l.add(MolExporter.exportToFormat(m, "smiles"));
            }
        }
        return l;
    }

    @Test
    void decompositionsGiveGroupsThenHAndBothRingDirections() throws Exception {
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            RGroupDecomposition rgd = rgd("c1ccccc1Cl", null);
            rgd.setAttachmentType(0);
            rgd.setTarget(read("Brc1c(I)cccc1Cl", "smiles"));
            Decomposition d = rgd.findFirstDecomposition();
            assertEquals(List.of("[H]", "[H]", "[H]", "[I]", "[Br]"), ligands(d));
            assertEquals(7, d.getScaffold().getAtomCount());
            assertEquals(9, d.getTarget().getAtomCount());
            List<List<String>> all = new ArrayList<List<String>>();
            for (; d != null; d = rgd.findNextDecomposition()) {
                all.add(ligands(d));
            }
            // There are exactly two decompositions, and the second reverses the ligand order,
            // walking the ring the other way.
            assertEquals(List.of(List.of("[H]", "[H]", "[H]", "[I]", "[Br]"), List.of("[Br]", "[I]", "[H]", "[H]", "[H]")),
                         all);
            // The reused instance finds nothing in a target without a benzene ring.
            assertFalse(decomposes(rgd, "CCO"));
        }
    }

    @Test
    void undefinedRAtomMatching() throws Exception {
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            String query = "*c1ccccc1 |$_R1$|";
            MolSearchOptions options = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
            for (int u = 2; u <= 4; u++) {
                options.setUndefinedRAtom(u);
                // Benzene has only H where R1 sits: mode 2 rejects it, while modes 3 and 4 accept
                // it. The shared options object is changed in place and read into a new
                // decomposition each time.
                assertEquals(u > 2, decomposes(rgd(query, options), "c1ccccc1"), "undefinedRAtom " + u);
            }
            options.setUndefinedRAtom(1);
            // The exception comes from building or running the decomposition, not from the call to
            // setUndefinedRAtom(1).
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> decomposes(rgd(query, options), "c1ccccc1"));
            assertTrue(e.getMessage().startsWith("Illegal undefinedRAtom matching option"));
        }
    }

    @Test
    void bridgingEqualityAndFullSearch() throws Exception {
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            MolSearchOptions options = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
            assertFalse(decomposes(rgd("c1ccccc1", options), "c1ccc2ccccc2c1"));
            options.setBridgingRAllowed(true);
            RGroupDecomposition rgd = rgd("c1ccccc1", options);
            rgd.setTarget(read("c1ccc2ccccc2c1", "smiles"));
            List<String> shared = ligands(rgd.findFirstDecomposition());
            shared.removeIf(s -> s.contains("H"));
            // With bridging allowed, the two non-H ligand entries for naphthalene export as the
            // same SMILES.
            assertEquals(2, shared.size());
            assertEquals(shared.get(0), shared.get(1));

            String twoR1 = "*c1ccc(*)cc1 |$_R1;;;;;_R1$|";
            // Two R1 atoms need equal ligands, so Cl/Cl passes and Cl/Br fails unless the equality
            // check is off. Fresh options keep bridging out of these cases.
            assertTrue(decomposes(rgd(twoR1, null), "Clc1ccc(Cl)cc1"));
            assertFalse(decomposes(rgd(twoR1, null), "Clc1ccc(Br)cc1"));
            options = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
            options.setRLigandEqualityCheck(false);
            assertTrue(decomposes(rgd(twoR1, options), "Clc1ccc(Br)cc1"));

            assertTrue(decomposes(rgd("c1ccccc1Cl", null), "Brc1ccccc1Cl.[Na+]"));
            // The extra Na+ fragment is the only difference from the next case, so it alone makes
            // FULL reject the target.
            assertFalse(decomposes(rgd("c1ccccc1Cl", new MolSearchOptions(SearchOptions.FULL)), "Brc1ccccc1Cl.[Na+]"));
            assertTrue(decomposes(rgd("c1ccccc1Cl", new MolSearchOptions(SearchOptions.FULL)), "Brc1ccccc1Cl"));
        }
    }

    @Test
    void licenceRefusesWithoutTheMock() throws Exception {
        // Query and target can be set without the licence mock; only the search throws.
        RGroupDecomposition rgd = rgd("c1ccccc1Cl", null);
        rgd.setTarget(read("Brc1ccccc1Cl", "smiles"));
        assertFalse(rgd.isLicensed());
        LicenseException e = assertThrows(LicenseException.class, rgd::findFirstDecomposition);
        assertEquals("Structure Search is not licensed.", e.getMessage());
    }
}
