/*
 * Extends the base search options with order sensitivity, hit ordering, a bridging R-atom flag and
 * an R-ligand equality flag, and makes clonecopy carry them along with the base fields.
 */
package beldetia.sss.search;

/**
 * Search options of molecule searches.
 */
public class MolSearchOptions extends SearchOptions {

    private boolean orderSensitiveSearch = false;
    private int hitOrdering = 0;
    private boolean bridgingRAllowed = false;
    /**
     * Only R-ligand equality checking starts on; the other flags start off and the hit ordering
     * starts at 0.
     */
    private boolean rLigandEqualityCheck = true;

    /**
     * @param searchType the search type
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * Sets a user defined undefined R-atom matching.
     * @param undefinedRAtom 0 all, 1 undefined-R, 2 g, 3 gh, 4 ghe
     */
    public void setUndefinedRAtom(int undefinedRAtom) {
        // Unlike the two-argument base setter, this always marks the value as the user's choice.
        setUndefinedRAtom(undefinedRAtom, true);
    }

    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    /**
     * @param orderSensitive false: one hit per set of matched target atoms
     */
    public void setOrderSensitiveSearch(boolean orderSensitive) {
        this.orderSensitiveSearch = orderSensitive;
    }

    public int getHitOrdering() {
        return hitOrdering;
    }

    public void setHitOrdering(int hitOrdering) {
        this.hitOrdering = hitOrdering;
    }

    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    public void setBridgingRAllowed(boolean allowed) {
        this.bridgingRAllowed = allowed;
    }

    public boolean isRLigandEqualityCheck() {
        return rLigandEqualityCheck;
    }

    public void setRLigandEqualityCheck(boolean check) {
        this.rLigandEqualityCheck = check;
    }

    @Override
    public void clonecopy(SearchOptions target) {
        // Base fields are copied first; the added fields are copied only into another
        // MolSearchOptions, so a plain SearchOptions target receives just the search type and
        // undefined R-atom settings.
        super.clonecopy(target);
        if (target instanceof MolSearchOptions) {
            MolSearchOptions t = (MolSearchOptions) target;
            t.orderSensitiveSearch = orderSensitiveSearch;
            t.hitOrdering = hitOrdering;
            t.bridgingRAllowed = bridgingRAllowed;
            t.rLigandEqualityCheck = rLigandEqualityCheck;
        }
    }
}
