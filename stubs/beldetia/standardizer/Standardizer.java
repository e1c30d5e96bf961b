// Stand-in for the maker's Standardizer: aromatize and A>>B transforms through CDK.
package beldetia.standardizer;

import beldetia.struc.Molecule;

/** Standardizer of actions separated by "..". */
public class Standardizer {
    public Standardizer(String config) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Standardizes in place. */
    public void standardize(Molecule mol) {
        throw new UnsupportedOperationException("TODO");
    }
}
