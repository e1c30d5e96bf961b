// Stand-in for the maker's Standardizer: aromatize and A>>B transforms through CDK.
package beldetia.standardizer;

import beldetia.formats.CdkConverter;
import beldetia.struc.*;
import java.util.*;
import org.openscience.cdk.aromaticity.*;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.*;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmilesParser;

/** Standardizer of actions separated by "..". */
public class Standardizer {
    private final List<Object[]> actions = new ArrayList<>(); // {} aromatize, {pattern, product} transform

    /** Parses the actions: "aromatize" and "A>>B" transforms. */
    public Standardizer(String config) {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        sp.kekulise(false);
        for (String s : config.trim().split("\\s*(\\.\\.|\n)\\s*")) {
            String[] ab = s.split(">>");
            try {
                actions.add(s.equals("aromatize") ? new Object[0]
                        : new Object[] {SmartsPattern.create(ab[0]), sp.parseSmiles(ab[1])});
            } catch (Exception e) {
                throw new IllegalArgumentException("Unknown standardizer action: " + s, e);
            }
        }
    }

    /** Standardizes in place: only the existing atoms and bonds change. */
    public void standardize(Molecule mol) {
        for (Object[] a : actions) {
            IAtomContainer c = CdkConverter.toCdk(mol);
            try {
                Kekulization.kekulize(c);
                if (a.length > 0) {
                    transform(mol, c, (SmartsPattern) a[0], (IAtomContainer) a[1]);
                    continue;
                }
                new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.relevant())).apply(c);
            } catch (Exception e) {
                continue; // CDK cannot decide: leave the molecule as it is
            }
            for (MolBond mb : mol.bonds()) {
                IBond b = c.getBond(c.getAtom(mol.indexOf(mb.getAtom1())), c.getAtom(mol.indexOf(mb.getAtom2())));
                if (b != null && b.isAromatic()) {
                    mb.setType(4);
                }
            }
        }
    }

    // B's atoms take A's matches by order; implicit H is recomputed for the changed atoms only
    private static void transform(Molecule mol, IAtomContainer c, SmartsPattern p, IAtomContainer b) {
        int n = mol.getAtomCount();
        int[] h = new int[n];
        for (int i = 0; i < n; i++) {
            h[i] = mol.getAtom(i).getImplicitHcount();
        }
        boolean[] used = new boolean[c.getAtomCount()];
        for (int[] m : p.matchAll(c)) {
            if (Arrays.stream(m).anyMatch(i -> i >= n || used[i])) {
                continue;
            }
            for (int i = 0; i < m.length; i++) {
                used[m[i]] = true;
                if (i < b.getAtomCount()) {
                    IAtom ba = b.getAtom(i);
                    mol.getAtom(m[i]).setAtno(ba.getAtomicNumber());
                    mol.getAtom(m[i]).setCharge(ba.getFormalCharge() == null ? 0 : ba.getFormalCharge());
                    h[m[i]] = -1;
                }
            }
            for (IBond bb : b.bonds()) {
                int i = b.indexOf(bb.getBegin()), j = b.indexOf(bb.getEnd());
                MolBond mb = i < m.length && j < m.length ? bond(mol, m[i], m[j]) : null;
                if (mb != null) {
                    mb.setType(bb.isAromatic() ? 4 : bb.getOrder().numeric());
                }
            }
        }
        mol.valenceCheck();
        for (int i = 0; i < n; i++) {
            if (h[i] >= 0) {
                mol.getAtom(i).setImplicitHcount(h[i]);
            }
        }
    }

    private static MolBond bond(Molecule mol, int i, int j) {
        MolAtom a = mol.getAtom(i);
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getLigand(k) == mol.getAtom(j)) {
                return a.getBond(k);
            }
        }
        return null;
    }
}
