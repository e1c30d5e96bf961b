// Stand-in for the maker's Cleaner: 2D layout by CDK's StructureDiagramGenerator.
package beldetia.calculations.clean;

import beldetia.struc.Molecule;

/** 2D coordinate generation. */
public class Cleaner {
    public static void clean(Molecule mol, int dim) {
        clean(mol, dim, null);
    }

    public static void clean(Molecule mol, int dim, String options) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Lays out the molecule; the fixed atoms keep their place. */
    public static void partialClean(Molecule mol, int dim, int[] fixed, String options) {
        throw new UnsupportedOperationException("TODO");
    }
}
