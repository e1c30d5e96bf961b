package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * One R-group decomposition of a target.
 */
public class Decomposition {
    public Decomposition(Molecule query, Molecule target, int[][] groupHit, Molecule[] queryToRLigand,
                         Molecule scaffold) {
        throw new UnsupportedOperationException("TODO");
    }

    public Molecule getQuery() { return null; }
    public Molecule getTarget() { return null; }
    public Molecule getScaffold() { return null; }
    public Molecule[] getLigands() { return null; }
    public void color() { }
    public void color(String name) { }
    public static void color(Molecule query) { }
    public static void color(Molecule query, String name) { }
}
