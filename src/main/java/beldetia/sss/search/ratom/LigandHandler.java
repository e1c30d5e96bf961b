package beldetia.sss.search.ratom;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Turns the group hits of an R-group search into the matched target, its scaffold and the R-ligands.
 */
public class LigandHandler {

    /** Decorates the copied target of a hit before the ligands are cut out of it. */
    public interface HitDecorator {
        void decorateTarget(Molecule query, Molecule target, int[][] groupHits);
    }

    private Molecule query = null;
    private Molecule target = null;
    private int attachmentType = 1;
    private HitDecorator hitDecorator = null;

    private Molecule hitTarget = null;
    private Molecule scaffold = null;
    private Molecule[] queryToRLigand = null;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * @param type attachment on the ligands: 0 none, 1 attachment point, 2 atom map, 3 pseudo atom label,
     *             4 any atom, 5 R-atom
     */
    public void setAttachmentType(int type) {
        this.attachmentType = type;
    }

    public void setHitDecorator(HitDecorator decorator) {
        this.hitDecorator = decorator;
    }

    /**
     * Cuts the matched target, the scaffold and the ligands of a group hit.
     * @param groupHit the group hit by query atom
     * @param fullSearch whether every target atom must be covered
     * @return false if a full search hit leaves a target atom uncovered
     */
    public boolean convertToLigands(int[][] groupHit, boolean fullSearch) {
        TreeSet<Integer> covered = new TreeSet<Integer>();
        TreeSet<Integer> scaffoldAtoms = new TreeSet<Integer>();
        for (int i = 0; i < groupHit.length; i++) {
            for (int t : groupHit[i]) {
                if (t >= 0) {
                    covered.add(t);
                    if (query.getAtom(i).getAtno() != 134) {
                        scaffoldAtoms.add(t);
                    }
                }
            }
        }
        if (fullSearch && covered.size() != target.getAtomCount()) {
            return false;
        }
        int[] rank = new int[target.getAtomCount()];
        if (fullSearch) {
            hitTarget = target.cloneMoleculeWithDocument();
            Arrays.setAll(rank, i -> i);
        } else {
            hitTarget = part(target, covered);
            hitTarget.properties().putAll(target.properties());
            int r = 0;
            for (int t : covered) {
                rank[t] = r++;
            }
        }
        if (hitDecorator != null) {
            hitDecorator.decorateTarget(query, hitTarget, groupHit);
        }
        TreeSet<Integer> scaffoldRanks = ranks(scaffoldAtoms, rank);
        scaffold = part(hitTarget, scaffoldRanks);
        queryToRLigand = new Molecule[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            MolAtom ratom = query.getAtom(i);
            if (ratom.getAtno() != 134) {
                continue;
            }
            Molecule ligand = new Molecule();
            if (groupHit[i].length == 1 && groupHit[i][0] == -1) {
                MolAtom h = new MolAtom(1);
                ligand.add(h);
                attach(ligand, h, h, 1, ratom.getRgroup(), 1);
            } else if (groupHit[i].length > 0) {
                TreeSet<Integer> group = new TreeSet<Integer>();
                for (int t : groupHit[i]) {
                    group.add(rank[t]);
                }
                ligand = part(hitTarget, group);
                int p = 0;
                int k = 0;
                for (int t : group) {
                    MolAtom source = hitTarget.getAtom(t);
                    for (int j = 0; j < source.getBondCount(); j++) {
                        if (scaffoldRanks.contains(hitTarget.indexOf(source.getLigand(j)))) {
                            attach(ligand, ligand.getAtom(p), source.getLigand(j), source.getBond(j).getType(),
                                   ratom.getRgroup(), ++k);
                        }
                    }
                    p++;
                }
            }
            queryToRLigand[i] = ligand;
        }
        return true;
    }

    private static TreeSet<Integer> ranks(TreeSet<Integer> indexes, int[] rank) {
        TreeSet<Integer> r = new TreeSet<Integer>();
        for (int t : indexes) {
            r.add(rank[t]);
        }
        return r;
    }

    /**
     * @param mol a molecule
     * @param indexes atom indexes
     * @return a copy of the given atoms with their bonds, atoms in ascending order
     */
    public static Molecule part(Molecule mol, TreeSet<Integer> indexes) {
        Molecule m = new Molecule();
        MolAtom[] copies = new MolAtom[mol.getAtomCount()];
        for (int t : indexes) {
            copies[t] = mol.getAtom(t).cloneAtom();
            m.add(copies[t]);
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            MolAtom a1 = copies[mol.indexOf(bond.getAtom1())];
            MolAtom a2 = copies[mol.indexOf(bond.getAtom2())];
            if (a1 != null && a2 != null) {
                m.add(new MolBond(a1, a2, bond.getType()));
            }
        }
        m.setDim(mol.getDim());
        return m;
    }

    /** Marks one attachment of the ligand atom; an added atom takes the place of the scaffold atom. */
    private void attach(Molecule ligand, MolAtom atom, MolAtom scaffoldAtom, int bondType, int rid, int count) {
        MolAtom added = null;
        switch (attachmentType) {
            case 1:
                atom.setAttach(count);
                break;
            case 2:
                atom.setAtomMap(rid);
                break;
            case 3:
                added = new MolAtom(138);
                added.setAliasstr("" + rid);
                break;
            case 4:
                added = new MolAtom(131);
                break;
            case 5:
                added = new MolAtom(134);
                added.setRgroup(rid);
                break;
            default:
                break;
        }
        if (added != null) {
            added.setXYZ(scaffoldAtom.getX(), scaffoldAtom.getY(), scaffoldAtom.getZ());
            ligand.add(added);
            ligand.add(new MolBond(atom, added, bondType));
        }
    }

    /**
     * @return a copy of the matched target: the whole target for a full search, else the matched atoms
     */
    public Molecule getTarget() {
        return hitTarget;
    }

    /**
     * @return the target atoms hit by scaffold atoms
     */
    public Molecule getScaffold() {
        return scaffold;
    }

    /**
     * @return the ligands by query atom: the group with its bonds, one H atom, or an empty molecule
     */
    public Molecule[] getQueryToRLigand() {
        return queryToRLigand;
    }
}
