/*
 * Finds the query atoms that may be starred. It keeps atoms that pass an atomic-number and "s"
 * query-property filter, then removes the single neighbour of each undefined R atom when the
 * option lets such atoms match hydrogen.
 */
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;

public class RgDecompUtil {

    /**
     * The returned set is the candidate set after the non-starable atoms are removed from it.
     */
    public static Set<MolAtom> getStarableAtoms(Molecule query, boolean hasUndefinedRAtom, int undefRatomOption) {
        Set<MolAtom> notStarableAtoms = getNonStarableAtoms(query, hasUndefinedRAtom, undefRatomOption);
        Set<MolAtom> starableAtoms = getStarableCandidates(query);
        starableAtoms.removeAll(notStarableAtoms);
        return starableAtoms;
    }

    private static Set<MolAtom> getStarableCandidates(Molecule query) {
        return query.atoms().stream()
                .filter(atom ->
                        atom.getAtno() != 134 &&
                                atom.getAtno() != 138 &&
                                (atom.getQProp("s") == null ||
                                        ((Integer) atom.getQProp("s")).intValue() == -1)
                ).collect(Collectors.toSet());
    }

    private static Set<MolAtom> getNonStarableAtoms(Molecule query, boolean hasUndefinedRAtom, int undefRatomOption) {
        Set<MolAtom> notStarableAtoms = Sets.newHashSet();
        // If either check fails, the set stays empty, so no candidate is removed.
        if (hasUndefinedRAtom && undefRatomCanMatchH(undefRatomOption)) {
            // A query that is not an RgMolecule passes null to the R-atom test.
            RgMolecule rgmol = query instanceof RgMolecule ? (RgMolecule) query : null;
            for (MolAtom atom : query.atoms()) {
                // Only an undefined R atom with exactly one ligand excludes that ligand. The set
                // ignores repeated neighbours.
                if (SearchUtil.isUndefinedRAtom(atom, rgmol)
                        && atom.getLigands().length == 1) {
                    notStarableAtoms.add(atom.getLigand(0));
                }
            }
        }
        return notStarableAtoms;
    }

    /**
     * Returns true only for options 0, 3 and 4.
     */
    static boolean undefRatomCanMatchH(int undefRatomOption) {
        return undefRatomOption == 0 ||
                undefRatomOption == 3 ||
                undefRatomOption == 4;
    }

    /**
     * Empty constructor.
     */
    public RgDecompUtil() {

    }

}
