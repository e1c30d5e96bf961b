// Stand-in for the maker's MolAtom: a plain atom record; chemistry is handed on to CDK by beldetia.formats.
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atom: atno (128 list, 131 any, 134 R-atom, 138 pseudo), charge, R-group, implicit H, atom map,
 * set sequence, attachment point, alias label, atom list, query properties, coordinates and bonds.
 */
public class MolAtom {
    private int atno;
    private int charge;
    private int rgroup;
    private int implicitH;
    private int atomMap;
    private int setSeq;
    private int attach;
    private String aliasstr;
    private int[] list;
    private Map<String, Object> qprops = new HashMap<String, Object>();
    private double x, y, z;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    // atno -> oxidation states of common elements
    private static final int[][] OXSTATES = new int[140][];
    static {
        int[][] t = {{1, 1}, {5, 3}, {6, 2, 4}, {7, 3, 5}, {8, 2}, {9, 1}, {14, 4}, {15, 3, 5},
                     {16, 2, 4, 6}, {17, 1, 3, 5, 7}, {35, 1, 3, 5}, {53, 1, 3, 5, 7}};
        for (int[] row : t) {
            OXSTATES[row[0]] = java.util.Arrays.copyOfRange(row, 1, row.length);
        }
    }

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    public static int numoxstatesOf(int atno) {
        return atno < OXSTATES.length && OXSTATES[atno] != null ? OXSTATES[atno].length : 0;
    }

    public static int oxstateOf(int atno, int k) {
        return OXSTATES[atno][k];
    }

    /** Copy of this atom without its bonds. */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.rgroup = rgroup;
        a.implicitH = implicitH;
        a.atomMap = atomMap;
        a.setSeq = setSeq;
        a.attach = attach;
        a.aliasstr = aliasstr;
        a.list = list == null ? null : list.clone();
        a.qprops.putAll(qprops);
        return a;
    }

    public int getAtno() { return atno; }
    public void setAtno(int atno) { this.atno = atno; }
    public int getCharge() { return charge; }
    public void setCharge(int charge) { this.charge = charge; }
    public int getRgroup() { return rgroup; }
    public void setRgroup(int rgroup) { this.rgroup = rgroup; }
    public int getImplicitHcount() { return implicitH; }
    public void setImplicitHcount(int h) { this.implicitH = h; }
    public int getAtomMap() { return atomMap; }
    public void setAtomMap(int map) { this.atomMap = map; }
    public int getSetSeq() { return setSeq; }
    public void setSetSeq(int seq) { this.setSeq = seq; }
    public int getAttach() { return attach; }
    public void setAttach(int attach) { this.attach = attach; }
    public String getAliasstr() { return aliasstr; }
    public void setAliasstr(String s) { this.aliasstr = s; }
    public int[] getList() { return list; }
    public void setList(int[] list) { this.list = list; }
    public Object getQProp(String name) { return qprops.get(name); }
    public void setQProp(String name, int value) { qprops.put(name, value); }
    public void clearQProps() { qprops.clear(); }
    boolean hasQProps() { return !qprops.isEmpty(); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setXYZ(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int i) { return bonds.get(i); }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bonds.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }
}
