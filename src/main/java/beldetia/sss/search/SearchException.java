package beldetia.sss.search;

/**
 * Exception of the structure search.
 */
public class SearchException extends Exception {

    /**
     * @param message the error message
     */
    public SearchException(String message) {
        super(message);
    }
}
