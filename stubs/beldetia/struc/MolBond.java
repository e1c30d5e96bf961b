// Stand-in for the maker's MolBond: a bond with its type (0 any, 1-3, 4 aromatic, 5 single/double, 6 single/aromatic, 7 double/aromatic).
package beldetia.struc;

/** Bond between two atoms. */
public class MolBond {
    private final MolAtom atom1;
    private final MolAtom atom2;
    private int type = 1;

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this(atom1, atom2);
        this.type = type;
    }

    public MolAtom getAtom1() { return atom1; }
    public MolAtom getAtom2() { return atom2; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }
}
