package beldetia.sss.search;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Markush structure of targets decomposed by a query.
 */
public class MarkushGenerator {
    public MolSearchOptions getSearchOptions() { return null; }
    public void setSearchOptions(MolSearchOptions options) { }
    public void setStandardizer(Standardizer standardizer) { }
    public void setTargets(Molecule[] targets) { }
    public void setQuery(Molecule query) throws SearchException { }
    public RgMolecule generate() throws SearchException { return null; }
    public int[] getSkippedTargetIndexes() { return null; }
}
