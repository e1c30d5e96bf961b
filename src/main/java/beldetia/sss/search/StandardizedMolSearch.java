/*
 * Enumerates substructure hits of an R-atom query in a target as group hits, listing for each
 * query atom the target atoms it takes. StandardizedMolSearch holds the query, target, options and
 * optional standardizer; any setter clears parametersInitialized, and the next findNextGroup
 * rebuilds a Searcher from the current values. When a standardizer is set, that Searcher works on
 * standardized clones. The Searcher enumerates every scaffold mapping up front in its constructor.
 * On demand it splits the unmapped target atoms of a mapping into connected components and tries
 * each R-atom, in query index order, on a whole component, on one bond of a bridged component, on
 * an implicit H or on the empty set; hits are buffered and handed out once per key.
 */
package beldetia.sss.search;

import beldetia.formats.MolExporter;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Substructure search of a query with R-atoms in a target, both searched as standardized clones.
 * A hit is a group hit: for each query atom i, a scaffold atom gives {t}, an R-atom the target atom
 * indexes of its group ascending, {-1} for an implicit H and {} for the empty set.
 */
public class StandardizedMolSearch {

    /**
     * Cleared by every setter so the next findNextGroup builds a fresh Searcher; only
     * setParameters sets it.
     */
    protected boolean parametersInitialized = false;

    private Molecule query = null;
    private Molecule target = null;
    private MolSearchOptions searchOptions = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
    private Standardizer standardizer = null;
    private Searcher searcher = null;

    public void setQuery(Molecule mol) {
        query = mol;
        parametersInitialized = false;
    }

    public void setTarget(Molecule mol) {
        target = mol;
        parametersInitialized = false;
    }

    public Molecule getQuery() {
        return query;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions options) {
        searchOptions = options;
        parametersInitialized = false;
    }

    /**
     * @param standardizer applied to clones of the query and the target, or null
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        parametersInitialized = false;
    }

    /**
     * Prepares the searcher for the current query and target.
     * @throws SearchException if the query or the target is not set
     */
    protected void setParameters() throws SearchException {
        if (query == null || target == null) {
            throw new SearchException(query == null ? "Query is not set." : "Target is not set.");
        }
        // Without a standardizer the caller's molecules go to the Searcher directly; with one,
        // clones are standardized, so hit indexes refer to the clones and the caller's molecules
        // are left as they are.
        Molecule q = query;
        Molecule t = target;
        if (standardizer != null) {
            q = query.clone();
            standardizer.standardize(q);
            t = target.clone();
            standardizer.standardize(t);
        }
        // Building the Searcher already enumerates all scaffold mappings, so most of the mapping
        // cost is paid here.
        searcher = new Searcher(q, t, searchOptions);
        parametersInitialized = true;
    }

    /**
     * @return the object doing the enumeration of the hits
     */
    public Searcher getSearcher() {
        return searcher;
    }

    /**
     * @return the first group hit or null
     * @throws SearchException if the query or the target is not set
     */
    public int[][] findFirstGroup() throws SearchException {
        // A still-current searcher is rewound; otherwise findNextGroup builds a new one, which
        // starts at its first mapping anyway.
        if (parametersInitialized) {
            searcher.restart();
        }
        return findNextGroup();
    }

    /**
     * @return the next group hit or null
     * @throws SearchException if the query or the target is not set
     */
    public int[][] findNextGroup() throws SearchException {
        // setParameters throws when the query or target is missing; after that, a null result
        // means the hits are exhausted.
        if (!parametersInitialized) {
            setParameters();
        }
        return searcher.next();
    }

    /**
     * Enumerates the group hits: every scaffold mapping, and for each the ways the R-atoms take
     * the remaining target components, an implicit H or the empty set.
     */
    public static class Searcher {
        private final Molecule q;
        private final Molecule t;
        private final MolSearchOptions options;
        private boolean keepUndefRgroupOrder = false;

        private final int[][] qNbr;
        private final int[][] tNbr;
        private final int[][] tBondType;
        /**
         * Scaffold query atoms in the breadth-first order in which map assigns them, so each atom
         * after the first of its component has an already mapped neighbour.
         */
        private final List<Integer> order = new ArrayList<Integer>();
        /**
         * Every scaffold mapping, query atom index to target atom index with -1 at R-atoms, filled
         * once by the constructor.
         */
        private final List<int[]> mappings = new ArrayList<int[]>();
        /**
         * Group hits of the current mapping waiting for next(); reported holds their keys so
         * duplicates across mappings are dropped.
         */
        private final ArrayDeque<int[][]> pending = new ArrayDeque<int[][]>();
        private final Set<String> reported = new HashSet<String>();
        /**
         * For each query atom, the highest-indexed R-atom bonded to it, or -1; next(r) uses it to
         * check a scaffold atom once its last R-atom has chosen.
         */
        private final int[] lastR;
        /**
         * Index of the next entry of mappings that next() expands through assign.
         */
        private int nextMapping = 0;

        // per mapping: components of the unmapped target atoms and their bonds to the scaffold
        private int[] image;
        /**
         * compAtoms[c] holds the sorted target atoms of component c; compBonds[c] lists its bonds
         * to mapped atoms as {mapped target atom, bond type}, one entry per bond.
         */
        private List<int[]> compAtoms;
        private List<int[][]> compBonds;
        /**
         * claimed[c][j] marks bond j of component c as taken by an R-atom; hUsed counts, per
         * target atom, the implicit H atoms already given to R-atoms.
         */
        private boolean[][] claimed;
        private int[] hUsed;
        /**
         * The group being built for each query atom; scaffold entries are fixed per mapping, while
         * R-atom entries are set by assignR and may be the very arrays held in compAtoms.
         */
        private int[][] choice;
        /**
         * Ligand SMILES keyed by group text, kept for the Searcher's lifetime because every key
         * refers to atoms of the same t.
         */
        private final Map<String, String> smilesCache = new HashMap<String, String>();

        Searcher(Molecule q, Molecule t, MolSearchOptions options) {
            this.q = q;
            this.t = t;
            this.options = options;
            qNbr = neighbours(q, null);
            // Filled alongside tNbr, so tBondType[a][j] is the type of the bond to tNbr[a][j].
            tBondType = new int[t.getAtomCount()][];
            tNbr = neighbours(t, tBondType);
            boolean[] seen = new boolean[q.getAtomCount()];
            // Each unseen scaffold atom starts a breadth-first walk that skips R-atoms, so
            // disconnected scaffold parts follow one another in order.
            for (int s = 0; s < seen.length; s++) {
                ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
                if (!isR(s) && !seen[s]) {
                    seen[s] = true;
                    queue.add(s);
                }
                while (!queue.isEmpty()) {
                    int a = queue.poll();
                    order.add(a);
                    for (int b : qNbr[a]) {
                        if (!isR(b) && !seen[b]) {
                            seen[b] = true;
                            queue.add(b);
                        }
                    }
                }
            }
            // the last R-atom on each scaffold atom
            lastR = new int[q.getAtomCount()];
            Arrays.fill(lastR, -1);
            // The loop runs upward, so a scaffold atom bonded to R-atoms 5 and 7 ends with lastR
            // 7.
            for (int r = 0; r < lastR.length; r++) {
                if (isR(r)) {
                    for (int a : qNbr[r]) {
                        lastR[a] = r;
                    }
                }
            }
            // m starts all -1, and R-atoms keep -1 in every mapping because order holds only
            // scaffold atoms.
            int[] m = new int[q.getAtomCount()];
            Arrays.fill(m, -1);
            map(0, m, new boolean[t.getAtomCount()]);
        }

        /** Starts the enumeration again from the first scaffold mapping. */
        void restart() {
            // mappings is kept, so a restart replays the same scaffold mappings without searching
            // them again.
            pending.clear();
            reported.clear();
            nextMapping = 0;
        }

        /**
         * @param keep false: hits differing only by swapped groups of R-atoms on one scaffold atom are reported once
         */
        public void setKeepUndefRgroupOrder(boolean keep) {
            keepUndefRgroupOrder = keep;
        }

        /**
         * Builds index-based adjacency from each atom's ligand list, with lookups by object
         * identity; when bondTypes is given, bondTypes[i][j] gets the type of the bond to
         * nbr[i][j].
         */
        private static int[][] neighbours(Molecule mol, int[][] bondTypes) {
            Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < mol.getAtomCount(); i++) {
                index.put(mol.getAtom(i), i);
            }
            int[][] nbr = new int[mol.getAtomCount()][];
            for (int i = 0; i < nbr.length; i++) {
                MolAtom a = mol.getAtom(i);
                nbr[i] = new int[a.getBondCount()];
                if (bondTypes != null) {
                    bondTypes[i] = new int[a.getBondCount()];
                }
                for (int j = 0; j < nbr[i].length; j++) {
                    nbr[i][j] = index.get(a.getLigand(j));
                    if (bondTypes != null) {
                        bondTypes[i][j] = a.getBond(j).getType();
                    }
                }
            }
            return nbr;
        }

        private boolean isR(int i) {
            return q.getAtom(i).getAtno() == 134;
        }

        private int qBondType(int a, int j) {
            return q.getAtom(a).getBond(j).getType();
        }

        /**
         * Query types 5, 6 and 7 each accept two target types, 0 accepts any, and every other type
         * needs an equal target type.
         */
        private static boolean bondMatches(int qtype, int ttype) {
            switch (qtype) {
                case 0:
                    return true;
                case 5:
                    return ttype == 1 || ttype == 2;
                case 6:
                    return ttype == 1 || ttype == 4;
                case 7:
                    return ttype == 2 || ttype == 4;
                default:
                    return qtype == ttype;
            }
        }

        private boolean atomMatches(int qi, int ti) {
            MolAtom qa = q.getAtom(qi);
            MolAtom ta = t.getAtom(ti);
            boolean match;
            // Query atom number 131 accepts any target atom, and 128 accepts any atom number in
            // its list, none when the list is null; others need equal atom number and charge.
            if (qa.getAtno() == 131) {
                match = true;
            } else if (qa.getAtno() == 128) {
                match = qa.getList() != null && Arrays.stream(qa.getList()).anyMatch(x -> x == ta.getAtno());
            } else {
                match = qa.getAtno() == ta.getAtno() && qa.getCharge() == ta.getCharge();
            }
            // When query property s is -2, the target atom's non-hydrogen neighbour count must
            // equal the query atom's neighbour count, R-atoms included; a query atom with two
            // scaffold neighbours and one R-atom needs exactly three.
            Object s = qa.getQProp("s");
            if (match && s != null && ((Integer) s).intValue() == -2) {
                int heavy = 0;
                for (int b : tNbr[ti]) {
                    heavy += t.getAtom(b).getAtno() != 1 ? 1 : 0;
                }
                match = heavy == qNbr[qi].length;
            }
            return match;
        }

        /**
         * Type of the target bond between a and b, or -1 if they are not bonded, which map treats
         * as a rejection.
         */
        private int tBond(int a, int b) {
            for (int j = 0; j < tNbr[a].length; j++) {
                if (tNbr[a][j] == b) {
                    return tBondType[a][j];
                }
            }
            return -1;
        }

        /**
         * Depth-first backtracking over order, where k is the position, m the partial mapping and
         * used the target atoms already taken; each complete m is stored as a clone because m is
         * undone on return.
         */
        private void map(int k, int[] m, boolean[] used) {
            if (k == order.size()) {
                mappings.add(m.clone());
                return;
            }
            int qa = order.get(k);
            // Candidates come from the target neighbours of the first mapped neighbour's image;
            // the first atom of each scaffold component has no mapped neighbour and tries every
            // target atom.
            int[] candidates = null;
            for (int b : qNbr[qa]) {
                if (m[b] >= 0) {
                    candidates = tNbr[m[b]];
                    break;
                }
            }
            if (candidates == null) {
                candidates = new int[t.getAtomCount()];
                Arrays.setAll(candidates, i -> i);
            }
            for (int ta : candidates) {
                if (used[ta] || !atomMatches(qa, ta)) {
                    continue;
                }
                // Every already mapped neighbour must be bonded to ta with a matching type;
                // unmapped neighbours are checked when they are placed themselves.
                boolean ok = true;
                for (int j = 0; j < qNbr[qa].length && ok; j++) {
                    int qb = qNbr[qa][j];
                    if (m[qb] >= 0) {
                        int type = tBond(ta, m[qb]);
                        ok = type >= 0 && bondMatches(qBondType(qa, j), type);
                    }
                }
                if (ok) {
                    m[qa] = ta;
                    used[ta] = true;
                    map(k + 1, m, used);
                    used[ta] = false;
                    m[qa] = -1;
                }
            }
        }

        /**
         * Drains pending first, skipping hits whose key was already reported, then expands the
         * next mapping; a mapping may add no hits, so the loop goes on until a new hit or the end.
         */
        int[][] next() {
            while (true) {
                if (!pending.isEmpty()) {
                    int[][] hit = pending.poll();
                    if (reported.add(reportKey(hit))) {
                        return hit;
                    }
                } else if (nextMapping < mappings.size()) {
                    assign(mappings.get(nextMapping++));
                } else {
                    return null;
                }
            }
        }

        private String reportKey(int[][] hit) {
            // Not order sensitive: the key is the set of all indexes in the hit, so hits covering
            // the same atoms, -1 included, count once whichever query atom takes them.
            if (!options.isOrderSensitiveSearch()) {
                Set<Integer> atoms = new TreeSet<Integer>();
                for (int[] g : hit) {
                    for (int x : g) {
                        atoms.add(x);
                    }
                }
                return atoms.toString();
            }
            // Each R-atom part is keyed by its neighbour list rather than its index, and the parts
            // are sorted; R-atoms 5 and 6 on atom 2 holding [7, 8] and [9] give the parts [2]<[7,
            // 8] and [2]<[9] either way round.
            if (!keepUndefRgroupOrder) {
                List<String> parts = new ArrayList<String>();
                for (int i = 0; i < hit.length; i++) {
                    parts.add((isR(i) ? Arrays.toString(qNbr[i]) + "<" : i + "=") + Arrays.toString(hit[i]));
                }
                parts.sort(null);
                return parts.toString();
            }
            // Keeping R-group order: the whole hit is the key, so only identical hits are merged.
            return Arrays.deepToString(hit);
        }

        /** Collects the group hits of one scaffold mapping. */
        private void assign(int[] m) {
            // image and the component lists stay in use by assignR, next, takesWhole and
            // allClaimedAt until the following assign replaces them.
            image = m;
            int n = t.getAtomCount();
            int[] comp = new int[n];
            Arrays.fill(comp, -1);
            boolean[] mapped = new boolean[n];
            for (int x : m) {
                if (x >= 0) {
                    mapped[x] = true;
                }
            }
            compAtoms = new ArrayList<int[]>();
            compBonds = new ArrayList<int[][]>();
            // Breadth-first walk from each unmapped, unvisited target atom, with comp giving the
            // component number and preventing revisits.
            for (int s = 0; s < n; s++) {
                if (mapped[s] || comp[s] >= 0) {
                    continue;
                }
                int c = compAtoms.size();
                List<Integer> atoms = new ArrayList<Integer>();
                List<int[]> bonds = new ArrayList<int[]>();
                ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
                comp[s] = c;
                queue.add(s);
                while (!queue.isEmpty()) {
                    int a = queue.poll();
                    atoms.add(a);
                    for (int j = 0; j < tNbr[a].length; j++) {
                        int b = tNbr[a][j];
                        // A bond to a mapped atom is recorded once per bond, so an atom bonded to
                        // two scaffold images adds two entries.
                        if (mapped[b]) {
                            bonds.add(new int[] {b, tBondType[a][j]});
                        } else if (comp[b] < 0) {
                            comp[b] = c;
                            queue.add(b);
                        }
                    }
                }
                compAtoms.add(atoms.stream().mapToInt(Integer::intValue).sorted().toArray());
                compBonds.add(bonds.toArray(new int[0][]));
            }
            // a scaffold atom without R-atoms may not hold a group
            for (int a = 0; a < lastR.length; a++) {
                // With null claims allClaimedAt is true only when no component bond lands on the
                // image, so a mapping where a scaffold atom without R-atoms has extra target bonds
                // gives no hits.
                if (!isR(a) && lastR[a] < 0 && !allClaimedAt(m[a], null)) {
                    return;
                }
            }
            claimed = new boolean[compBonds.size()][];
            for (int c = 0; c < claimed.length; c++) {
                claimed[c] = new boolean[compBonds.get(c).length];
            }
            // hUsed is indexed by target atom and choice by query atom; the scaffold entries of
            // choice are set once here for the whole mapping.
            hUsed = new int[n];
            choice = new int[q.getAtomCount()][];
            for (int i = 0; i < choice.length; i++) {
                if (!isR(i)) {
                    choice[i] = new int[] {m[i]};
                }
            }
            assignR(0);
        }

        /**
         * False if any component bond lands on ta without being marked in claims; with null claims
         * every such bond counts as untaken.
         */
        private boolean allClaimedAt(int ta, boolean[][] claims) {
            for (int c = 0; c < compBonds.size(); c++) {
                int[][] bonds = compBonds.get(c);
                for (int j = 0; j < bonds.length; j++) {
                    if (bonds[j][0] == ta && (claims == null || !claims[c][j])) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Backtracks over query atoms in index order; each branch sets choice[r], goes on through
         * next(r) and undoes its claims, so claimed and hUsed are restored on return.
         */
        private void assignR(int r) {
            if (r == q.getAtomCount()) {
                if (complete()) {
                    int[][] hit = new int[choice.length][];
                    for (int i = 0; i < hit.length; i++) {
                        hit[i] = choice[i].clone();
                    }
                    pending.add(hit);
                }
                return;
            }
            if (!isR(r)) {
                assignR(r + 1);
                return;
            }
            int[] nbrs = qNbr[r];
            int k = nbrs.length;
            // The first bond's type drives the one-bond cases below; an R-atom without bonds uses
            // 1.
            int bondType = k > 0 ? q.getAtom(r).getBond(0).getType() : 1;
            for (int c = 0; c < compBonds.size(); c++) {
                int[][] bonds = compBonds.get(c);
                boolean free = true;
                for (boolean b : claimed[c]) {
                    free &= !b;
                }
                // A whole component needs all its bonds untaken; otherwise the bridging branch
                // claims a single bond to the only neighbour's image, so several R-atoms can share
                // one component joined by several bonds.
                if (free && takesWhole(r, bonds)) {
                    Arrays.fill(claimed[c], true);
                    choice[r] = compAtoms.get(c);
                    next(r);
                    Arrays.fill(claimed[c], false);
                } else if (k == 1 && bonds.length > 1 && options.isBridgingRAllowed()) {
                    for (int j = 0; j < bonds.length; j++) {
                        if (!claimed[c][j] && bonds[j][0] == image[nbrs[0]] && bondMatches(bondType, bonds[j][1])) {
                            claimed[c][j] = true;
                            choice[r] = compAtoms.get(c);
                            next(r);
                            claimed[c][j] = false;
                        }
                    }
                }
            }
            int undefinedRAtom = options.getUndefinedRAtom();
            // An implicit H is offered only for undefinedRAtom 3 or 4, a single neighbour, a first
            // bond type up to 1 or equal to 5 or 6, and an H on the neighbour's image not yet
            // given out; two R-atoms on an image with two implicit H can both take {-1}.
            boolean h = undefinedRAtom >= 3 && k == 1 && (bondType <= 1 || bondType == 5 || bondType == 6)
                        && t.getAtom(image[nbrs[0]]).getImplicitHcount() > hUsed[image[nbrs[0]]];
            if (h) {
                hUsed[image[nbrs[0]]]++;
                choice[r] = new int[] {-1};
                next(r);
                hUsed[image[nbrs[0]]]--;
            } else if (undefinedRAtom == 4 && k <= 1) {
                choice[r] = new int[0];
                next(r);
            }
        }

        /** Goes on with the next R-atom once the scaffold atoms completed by R-atom r hold no untaken bond. */
        private void next(int r) {
            // Once r is the last R-atom of neighbour a, every component bond at a's image must be
            // claimed, since no later R-atom touches a; otherwise this branch ends without a hit.
            for (int a : qNbr[r]) {
                if (lastR[a] == r && !allClaimedAt(image[a], claimed)) {
                    return;
                }
            }
            assignR(r + 1);
        }

        /** A component joined by exactly one allowed bond at the image of each scaffold neighbour of R-atom r. */
        private boolean takesWhole(int r, int[][] bonds) {
            int[] nbrs = qNbr[r];
            // An R-atom bonded to scaffold atoms 1 and 3 takes a component only if it has exactly
            // two bonds, one matching at image[1] and one at image[3].
            if (bonds.length != nbrs.length) {
                return false;
            }
            for (int j = 0; j < nbrs.length; j++) {
                int found = 0;
                for (int[] b : bonds) {
                    if (b[0] == image[nbrs[j]] && bondMatches(qBondType(r, j), b[1])) {
                        found++;
                    }
                }
                if (found != 1) {
                    return false;
                }
            }
            return true;
        }

        /** Unbonded components in a full search, and R-ligand equality. */
        private boolean complete() {
            // Full search: each component must be the very array some R-atom holds, compared by
            // reference because choice shares the compAtoms entries; a bridged component counts
            // once any R-atom holds it.
            if (options.getSearchType() == SearchOptions.FULL) {
                for (int c = 0; c < compAtoms.size(); c++) {
                    boolean taken = false;
                    for (int[] g : choice) {
                        taken |= g == compAtoms.get(c);
                    }
                    if (!taken) {
                        return false;
                    }
                }
            }
            // R-atoms of one R-group must carry the same ligand; the first SMILES per R-group is
            // kept and any differing one rejects the hit.
            if (options.isRLigandEqualityCheck()) {
                Map<Integer, String> byRgroup = new HashMap<Integer, String>();
                for (int r = 0; r < choice.length; r++) {
                    if (isR(r)) {
                        String smiles = smiles(choice[r]);
                        String other = byRgroup.putIfAbsent(q.getAtom(r).getRgroup(), smiles);
                        if (other != null && !other.equals(smiles)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        private String smiles(int[] group) {
            // Empty and implicit-H groups are keyed by their text, [] or [-1], so each equals only
            // a group of the same kind.
            if (group.length == 0 || group[0] < 0) {
                return Arrays.toString(group);
            }
            // The cached SMILES comes from a copy of the group atoms with the bonds among them; an
            // export failure becomes an unchecked exception because it is raised inside the
            // lambda.
            return smilesCache.computeIfAbsent(Arrays.toString(group), key -> {
                TreeSet<Integer> atoms = new TreeSet<Integer>();
                for (int x : group) {
                    atoms.add(x);
                }
                try {
                    return MolExporter.exportToFormat(LigandHandler.part(t, atoms), "smiles:u");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
