// Stand-in for the maker's MPropHandler: property values as strings.
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/** Property conversion. */
public class MPropHandler {
    public static String convertToString(MPropertyContainer props, String name) {
        return props.get(name);
    }
}
