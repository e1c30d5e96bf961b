// Stand-in for the maker's MPropertyContainer: named string properties of a molecule, in insertion order.
package beldetia.struc;

import java.util.LinkedHashMap;

/** Molecule properties (SDF data fields). */
public class MPropertyContainer extends LinkedHashMap<String, String> {
}
