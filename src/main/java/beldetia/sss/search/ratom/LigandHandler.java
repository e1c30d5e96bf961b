package beldetia.sss.search.ratom;

import beldetia.struc.Molecule;

/**
 * Turns group hits into ligands.
 */
public class LigandHandler {

    /** Decorates the copied target of a hit. */
    public interface HitDecorator {
        void decorateTarget(Molecule query, Molecule target, int[][] groupHits);
    }

    public void setQuery(Molecule query) { }
    public void setTarget(Molecule target) { }
    public void setAttachmentType(int type) { }
    public void setHitDecorator(HitDecorator decorator) { }
    public boolean convertToLigands(int[][] groupHit, boolean fullSearch) { return false; }
    public Molecule getTarget() { return null; }
    public Molecule getScaffold() { return null; }
    public Molecule[] getQueryToRLigand() { return null; }
}
