/*
 * Checks the ligand tables, attachment types, alignment and query helpers of RGroupDecomposition,
 * using a chlorobenzene SMARTS query against halobenzene targets. Each test builds its
 * decomposition by hand or through rgd, and opens the licence mock around the searching calls;
 * queryHelpers needs no mock because none of its calls search.
 */
package beldetia.sss.search;

import static beldetia.Licensed.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class LigandTableTest {

    private static RGroupDecomposition rgd(String query, String target) throws Exception {
        RGroupDecomposition rgd = new RGroupDecomposition();
        rgd.setQuery(read(query, "smarts"));
        rgd.setTarget(read(target, "smiles"));
        return rgd;
    }

    @Test
    void tableHeaderAndColours() throws Exception {
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            RGroupDecomposition rgd = rgd("c1ccccc1Cl", "Brc1c(I)cccc1Cl");
            int cols = RGroupDecomposition.COL_MOLECULE | RGroupDecomposition.COL_SCAFFOLD;
            Molecule[][] table = rgd.findLigandTable(RGroupDecomposition.HEADER_MAP, cols);
            // Rows are a header and then one row per decomposition, since this pair decomposes in
            // both ring directions. Columns are the molecule, the scaffold, then R1 to R5, so 2 +
            // 5 = 7.
            assertEquals(3, table.length);
            assertEquals(7, table[0].length);
            assertTrue(MolExporter.exportToFormat(table[0][0], "smarts").contains("[*:5]"));
            assertEquals("[*:1]", MolExporter.exportToFormat(table[0][2], "smarts"));
            assertEquals(9, table[1][0].getAtomCount());
            assertEquals(7, table[1][1].getAtomCount());

            Molecule[] row = rgd.findLigandTableRow(RGroupDecomposition.COL_MOLECULE);
            MolAtom br = row[0].getAtom(0);
            assertEquals(6, br.getSetSeq());
            row = rgd.findLigandTableRow(RGroupDecomposition.COL_MOLECULE, "DMAP");
            // DMAP gives each of the 9 target atoms the R number of the ligand holding it, with 0
            // for scaffold atoms: Br (atom 0) is in R5 and I (atom 3) in R4.
            assertEquals("5,0,0,4,0,0,0,0,0", row[0].properties().get("DMAP"));
            // With no scaffold column, R1 to R5 take indices 1 to 5, so row[5] is the Br ligand.
            assertEquals("5", row[5].properties().get("DMAP"));
            Molecule[] header = rgd.getLigandTableHeader(RGroupDecomposition.HEADER_RGROUP, 0, "DMAP");
            assertEquals("1", header[0].properties().get("DMAP"));
            assertEquals(5, rgd.getLigandTableHeader(RGroupDecomposition.HEADER_RGROUP, 0).length);
        }
    }

    @Test
    void attachmentTypes() throws Exception {
        List<String> mols = new ArrayList<String>();
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            RGroupDecomposition rgd = rgd("c1ccccc1Cl", "Brc1ccccc1Cl");
            for (int type = 0; type <= 5; type++) {
                rgd.setAttachmentType(type);
                // Index 11 is the last atom of the 12-atom R-grouped query (see queryHelpers), R5,
                // whose ligand is the Br.
                Molecule br = rgd.findFirstDecomposition().getLigands()[11];
                String smiles = MolExporter.exportToFormat(br, "smiles");
                // Type 0 gives bare [Br] and type 2 marks the attachment with atom map 5; the
                // other types add an attachment atom after Br.
                assertTrue(type == 0 ? smiles.equals("[Br]") : type == 2 ? smiles.equals("[Br:5]") : smiles.startsWith("Br*"),
                           smiles);
                mols.add(MolExporter.exportToFormat(br, "mol"));
            }
        }
        assertTrue(mols.get(1).contains("M  APO") || mols.get(1).contains("*"));
        assertTrue(mols.get(3).contains(" 5 ") && !mols.get(3).equals(mols.get(4)));
        assertTrue(mols.get(5).contains("R#") && mols.get(5).contains("M  RGP  1"), mols.get(5));
    }

    @Test
    void alignTakesTheQueryCoordinates() throws Exception {
        Molecule query = read("c1ccccc1Cl", "smarts");
        beldetia.calculations.clean.Cleaner.clean(query, 2);
        try (MockedStatic<LicenseHandler> l = Licensed.open()) {
            RGroupDecomposition rgd = new RGroupDecomposition();
            rgd.setQuery(read(MolExporter.exportToFormat(query, "mol"), "mol"));
            rgd.setTarget(read("Brc1ccccc1Cl", "smiles"));
            rgd.setAlign(true);
            Molecule target = rgd.findFirstDecomposition().getTarget();
            MolAtom cl = target.getAtom(7);
            // Target atom 7, the Cl of Brc1ccccc1Cl, must land within 1e-3 of query atom 6, the
            // query's Cl.
            assertEquals(query.getAtom(6).getX(), cl.getX(), 1e-3);
            assertEquals(query.getAtom(6).getY(), cl.getY(), 1e-3);
        }
    }

    @Test
    void queryHelpers() throws Exception {
        Molecule query = read("c1ccccc1Cl", "smarts");
        // One R-atom is added per implicit H on the five ring CH atoms, so 7 atoms become 12.
        assertEquals(5, RGroupDecomposition.addRGroupsInPlaceOfImplHs(query).size());
        assertEquals(12, query.getAtomCount());
        assertEquals(2, RgDecompUtil.getStarableAtoms(query, true, 4).size());
        assertEquals(7, RgDecompUtil.getStarableAtoms(query, true, 2).size());

        RGroupDecomposition rgd = new RGroupDecomposition();
        rgd.setQuery(read("[C,N]1=CC=CC=C1", "smarts"));
        // The [C,N] atom list makes the query Markush, yet its five CH atoms still get R-groups: 6
        // + 5 = 11 atoms.
        assertTrue(rgd.isMarkushQuery());
        assertEquals(5, rgd.getRLigandCount());
        assertEquals(11, rgd.getRGroupedQuery().getAtomCount());
        rgd.setQuery(read("*c1ccccc1 |$_R1$|", "smarts"));
        assertFalse(rgd.isMarkushQuery());
        // Once an R1 atom is already defined, only that one R ligand is counted and the CH atoms
        // get none.
        assertEquals(1, rgd.getRLigandCount());
    }
}
