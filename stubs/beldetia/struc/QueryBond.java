// Stand-in for the maker's QueryBond: a MolBond with a query string.
package beldetia.struc;

/** Query bond. */
public class QueryBond extends MolBond {
    private String querystr;

    public QueryBond(MolAtom atom1, MolAtom atom2, int type) {
        super(atom1, atom2, type);
    }

    public void setQuerystr(String s) { this.querystr = s; }
}
