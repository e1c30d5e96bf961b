// Stand-in for the maker's Markush enumeration helper: only atom lists are Markush features here.
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Markush feature checks. */
public class ExpansionUtilHelper {
    /** True when the molecule has an atom list. */
    public static boolean isMarkushMoleculeExceptHomologyAndRgroup(Molecule mol) {
        for (MolAtom a : mol.atoms()) {
            if (a.getAtno() == 128) {
                return true;
            }
        }
        return false;
    }
}
