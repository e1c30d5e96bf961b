// Stand-in for the maker's Cleaner: 2D layout by CDK's StructureDiagramGenerator.
package beldetia.calculations.clean;

import beldetia.formats.CdkConverter;
import beldetia.struc.*;
import java.util.*;
import javax.vecmath.Point2d;
import org.openscience.cdk.interfaces.*;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/** 2D coordinate generation. */
public class Cleaner {
    /** Lays out the molecule in 2D. */
    public static void clean(Molecule mol, int dim) {
        clean(mol, dim, null);
    }

    /** Lays out the molecule in 2D (options ignored). */
    public static void clean(Molecule mol, int dim, String options) {
        partialClean(mol, dim, new int[0], options);
    }

    /** Lays out the molecule; the fixed atoms keep their place. */
    public static void partialClean(Molecule mol, int dim, int[] fixed, String options) {
        if (!mol.isEmpty()) {
            IAtomContainer c = CdkConverter.toCdk(mol);
            Set<IAtom> af = new HashSet<>();
            for (int i : fixed) {
                MolAtom a = mol.getAtom(i);
                c.getAtom(i).setPoint2d(new Point2d(a.getX(), a.getY()));
                af.add(c.getAtom(i));
            }
            Set<IBond> bf = new HashSet<>();
            double len = 0;
            for (IBond b : c.bonds()) {
                if (af.contains(b.getBegin()) && af.contains(b.getEnd()) && bf.add(b)) {
                    len += b.getBegin().getPoint2d().distance(b.getEnd().getPoint2d()) / 1.5;
                }
            }
            double f = len > 0 ? len / bf.size() : 1; // the fixed part's scale, SDG's bond length being 1.5
            for (IAtom a : af) {
                a.getPoint2d().scale(1 / f);
            }
            try {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(c, false, af, bf);
                sdg.generateCoordinates();
            } catch (Exception e) {
                throw new IllegalStateException("2D layout failed: " + e.getMessage(), e);
            }
            for (int i = 0; i < mol.getAtomCount(); i++) {
                Point2d p = c.getAtom(i).getPoint2d();
                mol.getAtom(i).setXYZ(p.x * f, p.y * f, 0);
            }
        }
        mol.setDim(2);
    }
}
