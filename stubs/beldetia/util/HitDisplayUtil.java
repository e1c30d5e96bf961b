// Stand-in for the maker's HitDisplayUtil: aligns a hit to the query with CDK's layout.
package beldetia.util;

import beldetia.struc.Molecule;

/** Hit display. */
public class HitDisplayUtil {
    /** Matched target atoms take the query's 2D coordinates, the rest is laid out around them. */
    public static void getScaffoldOrientatedHit(Molecule query, Molecule target, int[][] groupHits) {
        throw new UnsupportedOperationException("TODO");
    }
}
