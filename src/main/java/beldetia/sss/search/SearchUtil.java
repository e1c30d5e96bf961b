package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * R-atom helpers of the search.
 */
public class SearchUtil {

    /**
     * @param atom the atom
     * @param rgmol the molecule holding the R-group definitions, or null
     * @return true for an R-atom whose R-group has no definition
     */
    public static boolean isUndefinedRAtom(MolAtom atom, RgMolecule rgmol) {
        return atom.getAtno() == 134 && (rgmol == null || rgmol.getRgroupMembers(atom.getRgroup()).isEmpty());
    }

    /**
     * @param mol the molecule
     * @return true if the molecule has an undefined R-atom
     */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rgmol = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        for (MolAtom atom : mol.atoms()) {
            if (isUndefinedRAtom(atom, rgmol)) {
                return true;
            }
        }
        return false;
    }
}
