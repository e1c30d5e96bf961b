// Stand-in for the maker's RgMolecule: a root structure (this molecule) and R-group definitions.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Root structure with R-group definitions: R-group id -> member molecules. */
public class RgMolecule extends Molecule {
    private final Map<Integer, List<Molecule>> rgroups = new TreeMap<Integer, List<Molecule>>();

    public RgMolecule() {
    }

    /** R-grouped copy of a root structure. */
    public RgMolecule(Molecule root) {
        root.copyTo(this);
    }

    public void addRgroupMember(int rid, Molecule member) {
        rgroups.computeIfAbsent(rid, k -> new ArrayList<Molecule>()).add(member);
    }

    /** R-group ids with a definition, ascending. */
    public Iterable<Integer> getRgroupIds() { return rgroups.keySet(); }

    public List<Molecule> getRgroupMembers(int rid) {
        List<Molecule> l = rgroups.get(rid);
        return l == null ? new ArrayList<Molecule>() : l;
    }

    @Override
    public RgMolecule clone() {
        RgMolecule m = new RgMolecule(this);
        for (Map.Entry<Integer, List<Molecule>> e : rgroups.entrySet()) {
            for (Molecule member : e.getValue()) {
                m.addRgroupMember(e.getKey(), member.clone());
            }
        }
        return m;
    }
}
