// Stand-in for the maker's structure conversion: hands beldetia.struc molecules on to CDK and back.
package beldetia.formats;

import beldetia.struc.*;
import java.util.*;
import java.util.stream.IntStream;
import javax.vecmath.Point2d;
import org.openscience.cdk.*;
import org.openscience.cdk.interfaces.*;
import org.openscience.cdk.isomorphism.matchers.*;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.*;

/** Conversion between beldetia.struc molecules and CDK atom containers. */
public final class CdkConverter {
    private CdkConverter() {
    }

    /** CDK copy: atom i is mol atom i; each attachment point adds a "*" pseudo atom after them. */
    public static IAtomContainer toCdk(Molecule mol) {
        return toCdk(mol, true);
    }

    static IAtomContainer toCdk(Molecule mol, boolean apAtoms) {
        IAtomContainer c = new AtomContainer();
        for (MolAtom a : mol.atoms()) {
            int n = a.getAtno();
            IAtom x = n == 134 ? new PseudoAtom("R" + (a.getRgroup() == 0 ? "" : a.getRgroup()))
                    : n == 138 ? new PseudoAtom(a.getAliasstr()) : n >= 128 ? new PseudoAtom("*") : new Atom(n);
            x.setFormalCharge(a.getCharge());
            x.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.getAtomMap() != 0) {
                x.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
            }
            x.setPoint2d(mol.getDim() == 2 ? new Point2d(a.getX(), a.getY()) : null);
            c.addAtom(x);
        }
        for (MolBond b : mol.bonds()) {
            int t = b.getType();
            IBond y = c.newBond(c.getAtom(mol.indexOf(b.getAtom1())), c.getAtom(mol.indexOf(b.getAtom2())),
                    t == 4 ? IBond.Order.UNSET : IBond.Order.values()[t == 2 || t == 3 ? t - 1 : 0]);
            if (t == 4) {
                y.setIsAromatic(true);
                y.getBegin().setIsAromatic(true);
                y.getEnd().setIsAromatic(true);
            }
        }
        for (int i = 0; apAtoms && i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAttach() != 0) {
                IPseudoAtom p = new PseudoAtom("*");
                p.setAttachPointNum(mol.getAtom(i).getAttach());
                p.setImplicitHydrogenCount(0);
                c.addAtom(p);
                c.newBond(c.getAtom(i), c.getAtom(c.getAtomCount() - 1));
            }
        }
        return c;
    }

    /** Molecule of a CDK container (also of a SMARTS query); explicit H and attachment atoms go to neighbours. */
    public static Molecule fromCdk(IAtomContainer c) {
        Molecule mol = new Molecule();
        int n = c.getAtomCount();
        MolAtom[] m = new MolAtom[n];
        int[] h = new int[n];
        int[] exh = new int[n];
        boolean[] arom = new boolean[n];
        for (int i = 0; i < n; i++) {
            IAtom x = AtomRef.deref(c.getAtom(i));
            String l = !(x instanceof IPseudoAtom p) ? "" : p.getAttachPointNum() > 0 ? "_AP" : "" + p.getLabel();
            if (c.getAtom(i).getBondCount() == 1 && (l.startsWith("_AP") || !(x instanceof QueryAtom)
                    && x.getAtomicNumber() == 1 && x.getMassNumber() == null)) {
                continue; // explicit H or attachment point: taken by the neighbour below
            }
            MolAtom a = m[i] = new MolAtom(x.getAtomicNumber() == null ? 0 : x.getAtomicNumber());
            a.setCharge(Objects.requireNonNullElse(x.getFormalCharge(), 0));
            if (x instanceof QueryAtom q && q.getExpression() != null) {
                a.setAtno(131);
                arom[i] = expr(q.getExpression(), a);
            } else if (x instanceof IPseudoAtom) {
                a.setAtno(l.matches("_?R\\d*") ? 134 : l.matches("\\*|A|Q") ? 131 : 138);
                a.setRgroup(l.matches("_?R\\d+") ? Integer.parseInt(l.replaceAll("\\D", "")) : 0);
                a.setAliasstr(a.getAtno() == 138 ? l : null);
            }
            h[i] = Objects.requireNonNullElse(x.getImplicitHydrogenCount(), -1);
            a.setAtomMap(Objects.requireNonNullElse(x.getProperty(CDKConstants.ATOM_ATOM_MAPPING), 0));
            if (x.getPoint2d() != null) {
                a.setXYZ(x.getPoint2d().x, x.getPoint2d().y, 0);
                mol.setDim(a.getX() != 0 || a.getY() != 0 ? 2 : mol.getDim());
            }
            mol.add(a);
        }
        for (IBond b : c.bonds()) {
            int i = c.indexOf(b.getBegin());
            int j = c.indexOf(b.getEnd());
            int k = m[i] == null ? i : j;
            if (m[k] != null) {
                int t = BondRef.deref(b) instanceof QueryBond q ? bondExpr(q.getExpression(), arom[i] && arom[j])
                        : b.isAromatic() ? 4 : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 1
                        : b.getOrder().numeric();
                mol.add(new MolBond(m[i], m[j], t));
            } else if (m[i + j - k] != null && c.getAtom(k) instanceof IPseudoAtom p) {
                m[i + j - k].setAttach(p.getAttachPointNum() > 0 ? p.getAttachPointNum()
                        : Integer.parseInt("0" + p.getLabel().substring(3)));
            } else if (m[i + j - k] != null) {
                exh[i + j - k]++;
            }
        }
        if (IntStream.of(h).anyMatch(v -> v < 0)) {
            mol.valenceCheck();
        }
        for (int i = 0; i < n; i++) {
            if (m[i] != null) {
                m[i].setImplicitHcount(h[i] < 0 ? Math.max(m[i].getImplicitHcount(), exh[i]) : h[i] + exh[i]);
            }
        }
        return mol;
    }

    // SMARTS atom expression -> element, element list, charge; true when aromatic
    private static boolean expr(Expr e, MolAtom a) {
        switch (e.type()) {
            case AND:
                return expr(e.left(), a) | expr(e.right(), a);
            case ELEMENT, ALIPHATIC_ELEMENT, AROMATIC_ELEMENT:
                a.setAtno(e.value());
                return e.type() == Expr.Type.AROMATIC_ELEMENT;
            case FORMAL_CHARGE:
                a.setCharge(e.value());
                return false;
            case OR:
                int[] v = {};
                boolean ar = false;
                for (Expr x : List.of(e.left(), e.right())) {
                    MolAtom t = new MolAtom(0);
                    ar |= expr(x, t);
                    v = IntStream.concat(IntStream.of(v), IntStream.of(t.getList() != null ? t.getList()
                            : new int[] {t.getAtno()})).toArray();
                }
                if (IntStream.of(v).allMatch(i -> i > 0)) {
                    a.setAtno(128);
                    a.setList(v);
                }
                return ar;
            default:
                return e.type() == Expr.Type.IS_AROMATIC;
        }
    }

    // SMARTS / MDL query bond expression -> bond type; an implicit SMARTS bond is aromatic between aromatic atoms
    private static int bondExpr(Expr e, boolean aromaticAtoms) {
        return switch (e.type()) {
            case TRUE -> 0;
            case IS_AROMATIC -> 4;
            case ORDER, ALIPHATIC_ORDER -> e.value();
            case SINGLE_OR_DOUBLE -> 5;
            case DOUBLE_OR_AROMATIC -> 7;
            default -> aromaticAtoms ? 4 : 1;
        };
    }
}
