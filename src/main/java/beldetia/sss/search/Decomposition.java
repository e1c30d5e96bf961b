package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * One R-group decomposition of a target: the matched target, its scaffold and the R-ligands by query atom.
 */
public class Decomposition {

    private final Molecule query;
    private final Molecule target;
    private final int[][] groupHit;
    private final Molecule[] ligands;
    private final Molecule scaffold;

    /**
     * @param query the R-grouped query
     * @param target the matched target
     * @param groupHit target atom indexes by query atom
     * @param queryToRLigand the ligands by query atom, null for scaffold atoms
     * @param scaffold the matched scaffold
     */
    public Decomposition(Molecule query, Molecule target, int[][] groupHit, Molecule[] queryToRLigand,
                         Molecule scaffold) {
        this.query = query;
        this.target = target;
        this.groupHit = groupHit;
        this.ligands = queryToRLigand;
        this.scaffold = scaffold;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * @return the ligands by query atom index, null for scaffold atoms
     */
    public Molecule[] getLigands() {
        return ligands;
    }

    /**
     * Colors the target atoms and ligands of R-group rid with set sequence rid + 1.
     */
    public void color() {
        color((String) null);
    }

    /**
     * Colors the target and the ligands by R-group.
     * @param name property holding the atoms' R-group ids (0 for the scaffold), or null for set sequences
     */
    public void color(String name) {
        int[] rids = new int[target.getAtomCount()];
        TreeSet<Integer> matched = new TreeSet<Integer>();
        for (int[] g : groupHit) {
            for (int t : g) {
                if (t >= 0) {
                    matched.add(t);
                }
            }
        }
        boolean whole = matched.isEmpty() || matched.last() < target.getAtomCount();
        for (int i = 0; i < groupHit.length; i++) {
            int rid = query.getAtom(i).getRgroup();
            if (query.getAtom(i).getAtno() != 134) {
                continue;
            }
            for (int t : groupHit[i]) {
                if (t >= 0) {
                    rids[whole ? t : matched.headSet(t).size()] = rid;
                }
            }
            if (ligands[i] != null) {
                colorAtoms(ligands[i], name, rid);
            }
        }
        colorAtoms(target, name, rids);
    }

    /**
     * Colors the R-atoms of a query with set sequence rid + 1.
     * @param query the query
     */
    public static void color(Molecule query) {
        color(query, null);
    }

    /**
     * Colors a query by its R-atoms.
     * @param query the query
     * @param name property holding the atoms' R-group ids (0 elsewhere), or null for set sequences
     */
    public static void color(Molecule query, String name) {
        int[] rids = new int[query.getAtomCount()];
        for (int i = 0; i < rids.length; i++) {
            MolAtom atom = query.getAtom(i);
            rids[i] = atom.getAtno() == 134 ? atom.getRgroup() : 0;
        }
        colorAtoms(query, name, rids);
    }

    private static void colorAtoms(Molecule mol, String name, int rid) {
        if (name != null) {
            mol.setProperty(name, "" + rid);
        } else {
            for (MolAtom atom : mol.atoms()) {
                atom.setSetSeq(rid + 1);
            }
        }
    }

    private static void colorAtoms(Molecule mol, String name, int[] rids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rids.length; i++) {
            if (name == null) {
                mol.getAtom(i).setSetSeq(rids[i] == 0 ? 0 : rids[i] + 1);
            }
            sb.append(i > 0 ? "," : "").append(rids[i]);
        }
        if (name != null) {
            mol.setProperty(name, sb.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Decomposition && Arrays.deepEquals(groupHit, ((Decomposition) o).groupHit);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(groupHit);
    }
}
