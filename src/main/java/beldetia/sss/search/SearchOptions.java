package beldetia.sss.search;

/**
 * Search options: undefined R-atom matching and search type.
 */
public class SearchOptions {

    /** Search type: substructure search. */
    public static final int SUBSTRUCTURE = 1;
    /** Search type: full search, every target atom is matched. */
    public static final int FULL = 4;

    private int searchType;
    private int undefinedRAtom = 4;
    private boolean undefinedRAtomUserDefined = false;

    /**
     * @param searchType the search type
     */
    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * @return undefined R-atom matching: 0 all, 1 undefined-R, 2 g, 3 gh, 4 ghe
     */
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    /**
     * @param undefinedRAtom undefined R-atom matching: 0 all, 1 undefined-R, 2 g, 3 gh, 4 ghe
     * @param userDefined whether the value is the user's choice
     */
    public void setUndefinedRAtom(int undefinedRAtom, boolean userDefined) {
        this.undefinedRAtom = undefinedRAtom;
        this.undefinedRAtomUserDefined = userDefined;
    }

    public boolean isUndefinedRAtomUserDefined() {
        return undefinedRAtomUserDefined;
    }

    /**
     * Copies every option into the target.
     * @param target the options to overwrite
     */
    public void clonecopy(SearchOptions target) {
        target.searchType = searchType;
        target.undefinedRAtom = undefinedRAtom;
        target.undefinedRAtomUserDefined = undefinedRAtomUserDefined;
    }
}
