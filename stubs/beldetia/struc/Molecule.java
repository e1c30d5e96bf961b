// Stand-in for the maker's Molecule: atoms, bonds, properties; file formats are handed on to CDK by beldetia.formats.
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Molecule graph. */
public class Molecule implements Cloneable {
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private MPropertyContainer properties = new MPropertyContainer();
    private int dim;

    // lowest valences by atno (0: none)
    private static final int[][] VALENCES = new int[140][];
    static {
        int[][] t = {{1, 1}, {5, 3}, {6, 4}, {7, 3, 5}, {8, 2}, {9, 1}, {14, 4}, {15, 3, 5}, {16, 2, 4, 6},
                     {17, 1}, {35, 1}, {53, 1}};
        for (int[] row : t) {
            VALENCES[row[0]] = java.util.Arrays.copyOfRange(row, 1, row.length);
        }
    }

    public List<MolAtom> atoms() { return atoms; }
    public List<MolBond> bonds() { return bonds; }
    public MolAtom getAtom(int i) { return atoms.get(i); }
    public int getAtomCount() { return atoms.size(); }
    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }
    public int indexOf(MolAtom a) { return atoms.indexOf(a); }
    public int indexOf(MolBond b) { return bonds.indexOf(b); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public int getBondCount() { return bonds.size(); }
    public boolean isEmpty() { return atoms.isEmpty(); }
    public int getDim() { return dim; }
    public void setDim(int dim) { this.dim = dim; }
    public MPropertyContainer properties() { return properties; }
    public void setProperty(String name, String value) { properties.put(name, value); }

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /** Removes the atom with its bonds. */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(a);
    }

    /** True for any or list atoms, query properties or query bond types. */
    public boolean isQuery() {
        for (MolAtom a : atoms) {
            if (a.getAtno() == 128 || a.getAtno() == 131 || a.hasQProps()) {
                return true;
            }
        }
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 0 || t >= 5) {
                return true;
            }
        }
        return false;
    }

    /** Sets implicit H counts from the standard valences. */
    public void valenceCheck() {
        for (MolAtom a : atoms) {
            int atno = a.getAtno() - a.getCharge();
            int[] vals = a.getAtno() < 128 && atno > 0 && atno < VALENCES.length ? VALENCES[atno] : null;
            int sum = 0;
            boolean arom = false;
            for (MolBond b : a.bonds) {
                int t = b.getType();
                arom |= t == 4;
                sum += t == 2 || t == 3 ? t : 1;
            }
            sum += arom ? 1 : 0;
            int h = 0;
            if (vals != null) {
                for (int v : vals) {
                    if (v >= sum) {
                        h = v - sum;
                        break;
                    }
                }
            }
            a.setImplicitHcount(h);
        }
    }

    /** Copies atoms, bonds and properties into an empty molecule. */
    protected void copyTo(Molecule m) {
        Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            m.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = b instanceof QueryBond
                    ? new QueryBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType())
                    : new MolBond(map.get(b.getAtom1()), map.get(b.getAtom2()), b.getType());
            m.add(c);
        }
        m.properties.putAll(properties);
        m.dim = dim;
    }

    @Override
    public Molecule clone() {
        Molecule m = new Molecule();
        copyTo(m);
        return m;
    }

    public Molecule cloneMoleculeWithDocument() {
        return clone();
    }
}
