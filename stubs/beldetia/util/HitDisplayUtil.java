// Stand-in for the maker's HitDisplayUtil: aligns a hit to the query with CDK's layout.
package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.*;
import java.util.*;

/** Hit display. */
public class HitDisplayUtil {
    /** Matched target atoms take the query's 2D coordinates, the rest is laid out around them. */
    public static void getScaffoldOrientatedHit(Molecule query, Molecule target, int[][] groupHits) {
        if (query.getDim() != 2) {
            Cleaner.clean(query, 2);
        }
        TreeSet<Integer> all = new TreeSet<>();
        for (int[] g : groupHits) {
            for (int t : g) {
                all.add(Math.max(t, -1));
            }
        }
        all.remove(-1);
        List<Integer> rank = new ArrayList<>(all); // target holding only the matched atoms: index -> rank
        boolean part = !all.isEmpty() && target.getAtomCount() <= all.last();
        List<Integer> fixed = new ArrayList<>();
        for (int i = 0; i < Math.min(groupHits.length, query.getAtomCount()); i++) {
            MolAtom q = query.getAtom(i);
            int t = groupHits[i].length == 1 && q.getAtno() != 134 ? groupHits[i][0] : -1;
            t = part && t >= 0 ? rank.indexOf(t) : t;
            if (t >= 0 && t < target.getAtomCount()) {
                target.getAtom(t).setXYZ(q.getX(), q.getY(), 0);
                fixed.add(t);
            }
        }
        Cleaner.partialClean(target, 2, fixed.stream().mapToInt(Integer::intValue).toArray(), null);
    }
}
