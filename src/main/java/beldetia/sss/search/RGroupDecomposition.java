package beldetia.sss.search;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.ExpansionUtilHelper;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.HitDisplayUtil;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class searches for common substructure queries with r-groups within a target.
 * The query structure contains the common substructure / scaffold, and the r-groups are defined
 * at specified positions of the query structure as {@see beldetia.struc.MolAtom#rgroup}
 * r-value of r-atoms or R# atoms, with R# representing 'any' atom.
 * <p> For MolSearch {@see beldetia.sss.search.StandardizedMolSearch} preferences
 * are true for {@see beldetia.sss.search.MolSearchOptions#setOrderSensitiveSearch()}
 * and for UND_R_MATCHING_ALL options that can be only used for regular, non-decomposition searches.
 * <p> The RGroupDecomposition has two operation modes,
 * depending on whether the query contains any undefined r-atoms or not
 * <ul><li>If the query contains no undefined r-atoms, r-atoms are added automatically
 * in place of the implicit hydrogens.</li>
 * <li>If the query contains undefined r-atoms, no r-atoms are added.</li></ul>
 * <h3> Handling normal queries:</h3>
 * For calculating the places of the new r-atoms, a skeleton of the query is used:
 * <ul>
 * <li>Any atoms are transformed to carbon atoms.
 * In case of atom lists representative atomic number is calculated.</li>
 * <li>Implicit Hydrogens are replaced by R-ligands</li>
 * <li>Aromatic N atoms with two aromatic bonds are treated as having one implicit hydrogen</li>
 * <li>Query bonds are replaced by their least bond type.</li>
 * </ul>
 * <h2>Search usage: </h2>
 * Single decomposition:
 * <pre> RGroupDecomposition match = new RGroupDecomposition();
 * match.setQuery(query);
 * match.setTarget(target);
 * Decomposition decomposition = match.findFirstDecomposition();</pre>
 * Getting all possible decompositions:
 * <pre>	for (Decomposition match = rgDecomp.findFirstDecomposition();
 * 			match != null; match = rgDecomp.findNextDecomposition()) {
 * 		// do something with Decomposition.
 * }</pre>
 * Getting hit table: see {@link #findLigandTable(int, int)}.<br>
 * Each query with fixed number of r-groups should have its own RGroupDecomposition instance.
 */
@PublicAPI
public class RGroupDecomposition extends StandardizedMolSearch
	implements Licensable
{
	private String licenseEnvironment = "";

	public static final int COL_MOLECULE = 1;
	public static final int COL_SCAFFOLD = 2;

	public static final int HEADER_NONE = 0;
		/**
		 * <code>HEADER_RGROUP</code> indicates that the R-group labels
		 * of instantiated groups are used as header of that group.
		 * @see #findLigandTable(int, int)
		 */
	public static final int HEADER_RGROUP = 1;
		/**
		 * <code>HEADER_MAP</code> indicates that the matching R-group IDs of the query
		 * are used as header of that group.
		 * @see #findLigandTable(int, int)
		 */
	public static final int HEADER_MAP = 2;

	public static final String SEPARATOR = ";";

		/**
		 * Relates query atom index to hit/result table column index.
		 * Used to set label of hit/result molecule to position of r-atom in row (in result table),
		 * regardless of actual sequence of instantiation of R-groups.
		 */
	private int[] ratomToColumn = null;
		/**
		 *  Table for column index - R-label  mapping.
		 */
	private int[] columnToRID = null;
	private boolean markushQuery = false;

	private LigandHandler ligandHandler = new LigandHandler();
	private Molecule origQuery = null;
	private Molecule rgrouppedQuery = null;

	public RGroupDecomposition() {
		setAttachmentType(1);
		getSearchOptions().setOrderSensitiveSearch(true);
	}

	/**
	 * Sets type of atom's attachmentType of extracted structures, the constructor sets 1.
	 * @param type the type of attachment
	 * @see LigandHandler#setAttachmentType(int)
	 */
	public void setAttachmentType(int type) {
		ligandHandler.setAttachmentType(type);
	}


	/**
	 * Adds r-atoms in places of atoms with implicit-hydrogens.
	 * @param query a molecule to be processed
	 * @return a set containing the atoms where the r-atoms were added
	 */
	public static Set<MolAtom> addRGroupsInPlaceOfImplHs(Molecule query) {
		return addRGroupsInPlaceOfImplHs(query,0);
	}
	
	/**
	 * Adds r-atoms in places of atoms with implicit-hydrogens.
	 * @param query a molecule to be processed
	 * @param bondtype type of bond between the new r-atoms and the hydrogen bearing atom
	 * @return a set containing the atoms where the r-atoms were added
	 */
	public static Set<MolAtom> addRGroupsInPlaceOfImplHs(Molecule query, int bondtype) {
		Set<MolAtom> nonStarableAtoms = Sets.newHashSet();

		// The valence check runs first, so the implicit H counts read below are current.
		query.valenceCheck();
		// A non-query molecule serves as its own skeleton, so its implicit H counts are read
		// directly.
		Molecule skeleton = query.isQuery() ? generateSkeleton(query) : query;

		int rgindex = 0;
		// Starts numbering after the highest r-group id already in the query. Example: existing R1
		// and R3 make the added atoms R4, R5 and so on.
		for(int i = query.getAtomCount()-1; i>=0; i--) {
			MolAtom atom = query.getAtom(i);
			if(atom.getAtno() == 134) {
				rgindex = Math.max(atom.getRgroup(),rgindex);
			}
		}
		List<MolAtom> atoms = null;
		int dim = query.getDim();
		// The atoms are recorded before R-atoms are added, so only the new atoms are moved by the
		// partial clean below.
		if(dim == 2) {
			// Save the original atoms of the 2D structure
			atoms = new ArrayList<MolAtom>();
			Collections.addAll(atoms, query.getAtomArray());
		}

		// The bound is read once before anything is added, so new R-atoms are never visited. The
		// skeleton is a clone with the same atom order, so index i names the same atom in both.
		for(int i = query.getAtomCount()-1; i>=0; i--) {
			MolAtom satom = skeleton.getAtom(i);
			MolAtom atom = query.getAtom(i);

			// number of R-atoms to be added, minus one
			int replacementCount = getImplHReplacementCount(satom,bondtype) - 1;

			if(replacementCount >= 0) {
				nonStarableAtoms.add(atom);
				for(int j = replacementCount; j >= 0; j--) {
					MolAtom rgatom = new MolAtom(134);

					rgatom.setRgroup(++rgindex);

					MolBond rgbond = new MolBond(rgatom,atom);
					rgbond.setType(bondtype);

					query.add(rgatom);
					query.add(rgbond);
				}
			}
		}

		if(dim == 2) {
			// Keep the original atoms fixed while placing the new R-atoms
			IntVector indexes = new IntVector(atoms.size());
			for (MolAtom atom : atoms) {
				indexes.add(query.indexOf(atom));
			}
			int[] fixed = indexes.toArray();
			Cleaner.partialClean(query, dim, fixed, null);
		} else if(dim != 0) {
			Cleaner.clean(query, dim, null);
		}
		return nonStarableAtoms;
	}


	/**
	 * Generates a skeleton structure (used for valence checking)
	 * of the given query molecule and returns it.
	 * Clones the structure and applies several changes on it:
	 * Replaces any-atoms with C and atom lists with a representative atom.
	 * Clears all query attributes and replaces query bonds with their least bond type.
	 *
	 * @param query Original query
	 * @return Skeleton structure
	 */
	private static Molecule generateSkeleton(Molecule query) {
		//create skeleton
		Molecule skeleton = query.clone(); // NOTE: Valences are already checked at finding atoms to be starred!
		// The skeleton is a clone, so clearing query properties and changing atoms leaves the
		// caller's query untouched.
		for (int i = skeleton.getAtomCount() - 1; i >= 0; i--) {
			MolAtom atom = skeleton.getAtom(i);

			atom.clearQProps();
			int atno = atom.getAtno();
			if (atno == 131) {
				atom.setAtno(6);
			} else if (atno == 128) {
				atom.setAtno(getRepresentativeAtno(atom.getList()));
			}
		}
		for (int i = skeleton.getBondCount() - 1; i >= 0; i--) {
			MolBond bond = skeleton.getBond(i);
			if (bond instanceof QueryBond) {
				((QueryBond) bond).setQuerystr(null);
			}
			int type = bond.getType();

			int leastType = getLeastBondType(type);
			if(leastType != type) bond.setType(leastType);
		}
		// Implicit H counts are recomputed after the atom and bond changes above.
		skeleton.valenceCheck();
		return skeleton;
	}

	private static int getRepresentativeAtno(int[] atnos) {
		if(atnos == null || atnos.length == 0) {
			// An empty or missing list leaves the atom number at 128, the same value that led
			// here.
			return 128;
		}
		// Halogens are skipped, and the element with the highest maximal oxidation state wins.
		// Ties keep the earlier element. If every element is a halogen, the first element is
		// returned.
		int repr = atnos[0];
		int m = Integer.MIN_VALUE;
		for (int atno : atnos) {
			if(isHalogen(atno)) {
				continue;
			}
			int state = getOxState(atno);
			if ( m < state ) {
				m = state;
				repr = atno;
			}
		}
		return repr;
	}

	private static int getOxState(int atno) {
		// An element with no oxidation states gives MIN_VALUE. Such an element cannot be chosen in
		// getRepresentativeAtno unless it is the first element.
		int m = Integer.MIN_VALUE;
		for (int k = MolAtom.numoxstatesOf(atno)-1; k >= 0; k--) {
			int oxstate = MolAtom.oxstateOf(atno,k);
			m = Math.max(oxstate,m);
		}
		return m;
	}

	private static boolean isHalogen(int atno) {
		return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
	}

	private static int getImplHReplacementCount(MolAtom atom, int newSubstType) {
		// The implicit H count divided by the bond multiplicity, capped by the free places left
		// out of 4. Example: CH3 with one bond takes min(3/1, 3) = 3 single-bonded R-atoms, or 3/2
		// = 1 with type 2. A negative result, from more than 4 bonds, becomes 0.
		int count = Math.min((getImplicitHcount(atom) / getMultiplicity(newSubstType)),
				                 (4 - atom.getBondCount()));
		return (count >= 0 ? count : 0);
	}

	private static int getImplicitHcount(MolAtom atom) {
		// Per the class rules, an N with exactly two bonds of type 4 counts as having one implicit
		// H, whatever its own count says.
		if(atom.getAtno() == 7 && atom.getBondCount() == 2 &&
			   atom.getBond(0).getType() == 4 && atom.getBond(1).getType() == 4
			) {
			return 1;
		}
		return atom.getImplicitHcount();
	}

	private static int getMultiplicity(int bondType) {
		switch(bondType) {
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return 1;
		}
	}

	/**
	 * Bond types 0, 5 and 6 map to 1, and 7 maps to 4. Every other type is returned unchanged.
	 */
	private static int getLeastBondType(int newSubstType) {
		switch(newSubstType) {
		case 0:
		case 5:
		case 6:
			return 1;
		case 7:
			return 4;
		default:
			return newSubstType;
		}
	}

	public void setAlign(boolean align) {
		if (align) {
			ligandHandler.setHitDecorator(createAligner());
		} else {
			ligandHandler.setHitDecorator(null);
		}
	}

	/**
	 * Creates the aligner which orients the hits according to the scaffold.
	 * @return The aligner.
	 */
	private LigandHandler.HitDecorator createAligner() {
		return new LigandHandler.HitDecorator() {

			public void decorateTarget(Molecule query, Molecule target, int[][] groupHits) {
				// groupHits may hold more entries than the original query has atoms, because of
				// added R-atoms. Those entries become -1, so only original query atoms take part
				// in the orientation. The other rows are copied rather than shared.
				int[][] modifiedGroupHits = new int[groupHits.length][];
				for (int i = 0; i < modifiedGroupHits.length; i++) {
					if (i >= getQuery().getAtomCount()) {
						// indexes beyond the original query atoms are left unmatched
						modifiedGroupHits[i] = new int[1];
						modifiedGroupHits[i][0] = -1;
					} else {
						modifiedGroupHits[i] = new int[groupHits[i].length];

						for (int j = 0; j < modifiedGroupHits[i].length; j++) {
							modifiedGroupHits[i][j] = groupHits[i][j];
						}
					}
				}

				HitDisplayUtil.getScaffoldOrientatedHit(query, target, modifiedGroupHits);
			}
		};
	}

	/**
	 *
	 * To determine whether the query is a Markush one or not.
	 *
	 * @return true if and only if the query contains a Markush structure
	 */
	public boolean isMarkushQuery() {
	  return this.markushQuery;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setQuery(Molecule mol) {
		// The column maps depend on the R-atoms of the query, so they must be rebuilt for a new
		// query.
		ratomToColumn = null;
		columnToRID = null;
		origQuery = mol;

		SearchOptions options = getSearchOptions();
		boolean hasUndefinedRAtom = SearchUtil.hasUndefinedRAtom(mol);

		// A default setting for undefined R-atom matching
		// (and it's allowed to modify it).
		if (!options.isUndefinedRAtomUserDefined()) {
			int undefinedRAtom = hasUndefinedRAtom ? 3 : 4;
			options.setUndefinedRAtom(undefinedRAtom, false);
		}

		Molecule optimizedRgrouppedQuery = calculateRgrouppedAndOptimizedQueries(mol, options, hasUndefinedRAtom);

		super.setQuery(optimizedRgrouppedQuery);

		ligandHandler.setQuery(optimizedRgrouppedQuery);

		 this.markushQuery = ExpansionUtilHelper.isMarkushMoleculeExceptHomologyAndRgroup(mol);
	}

	private Molecule calculateRgrouppedAndOptimizedQueries(Molecule mol, SearchOptions options, boolean hasUndefinedRAtom) {
		// The caller's molecule is not modified. It stays the value returned by getQuery.
		Molecule optimizedRgrouppedQuery = mol.cloneMoleculeWithDocument();

		// calculate where s property should be changed
		Set<MolAtom> sPropCandidates = RgDecompUtil.getStarableAtoms(optimizedRgrouppedQuery, hasUndefinedRAtom, options.getUndefinedRAtom());

		// Without undefined r-atoms the implicit hydrogens are replaced by r-atoms
		if (!hasUndefinedRAtom) {
			Set<MolAtom> nonStarableAtoms = addRGroupsInPlaceOfImplHs(optimizedRgrouppedQuery);
			// For undefined R-atom values 3 and 4, atoms that just received new R-atoms do not get
			// the 's' property.
			if (options.getUndefinedRAtom() == 4 || options.getUndefinedRAtom() == 3) {
				sPropCandidates.removeAll(nonStarableAtoms);
			}
		}

		// This copy is taken before the 's' properties are set, so getRGroupedQuery returns the
		// query without them. The returned copy, which carries them, is the one that is searched.
		rgrouppedQuery = optimizedRgrouppedQuery.cloneMoleculeWithDocument();

		// change 's' property of atoms
		for (MolAtom molAtom : sPropCandidates) {
			molAtom.setQProp("s", -2);
		}
		return optimizedRgrouppedQuery;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTarget(Molecule mol) {
		super.setTarget(mol);
		parametersInitialized = false;
		ligandHandler.setTarget(mol);
	}

	/**
	 * {@inheritDoc}
	 */
	public Molecule getQuery() {
		// Before setQuery, this falls back to the superclass query.
		return origQuery == null ? super.getQuery() : origQuery;
	}

	/**
	 * @return the R-grouped, not optimized version of the Query structure.
	 */ 
	public Molecule getRGroupedQuery() {
		return rgrouppedQuery;
	}

	/**
	 * Returns the number of R-Ligands.
	 *
	 * @throws java.lang.IllegalStateException if query is not set
	 * @return number of R-ligands
	 */
	public int getRLigandCount() throws IllegalStateException{
		Molecule mol = getRGroupedQuery();
		// rgrouppedQuery is null until setQuery has been called.
		if(mol == null) {
			throw new IllegalStateException("Query is not set.");
		}
		return getRLigandCount(mol);
	}

	private static int getRLigandCount(Molecule mol) {
		int n = 0;
		for(int i = mol.getAtomCount()-1; i>=0; i--) {
			if(mol.getAtom(i).getAtno() == 134) n++;
		}
		return n;
	}

	/**
	 * Returns the first R-group-decomposition of the target if it exists or <tt>null</tt>.
	 * 
	 * @return the decomposition or <tt>null</tt>
	 * @throws SearchException if anything went wrong during searching
	 */
	public Decomposition findFirstDecomposition() throws SearchException {
		return findDecomposition(true);
	}

	/**
	 * Returns the next R-group-decomposition of the target or <tt>null</tt>
	 * if no decomposition has been found.
	 * 
	 * @return the decomposition or <tt>null</tt>
	 * @throws SearchException if anything went wrong during searching
	 */
	public Decomposition findNextDecomposition() throws SearchException {
		return findDecomposition(false);
	}

	/**
	 * Searches the first decomposition and returns it.
	 * The search will start at the first part of search space.
	 *
	 * @return the decomposition or <tt>null</tt>
	 * @throws SearchException if anything went wrong during searching
	 */
	public Decomposition findDecomposition() throws SearchException {
		return findDecomposition(true);
	}

	/**
	 * Searches a decomposition and returns it.
	 *
	 * @param first whether findFirst or findNext should be used for search
	 * @return the decomposition or null.
	 * @throws beldetia.sss.search.SearchException on search exception.
	 */
	public Decomposition findDecomposition(boolean first) throws SearchException {
		return getDecomposition(first ? findFirstGroup() : findNextGroup());
	}

	private Decomposition getDecomposition(int[][] groupHit) {
		// These checks run after the search has already produced groupHit, and even when no hit
		// was found.
		checkLicense();
		checkOptions();
		if (groupHit == null) {
			return null;
		}
		boolean fullSearch = getSearchOptions().getSearchType() == SearchOptions.FULL;

		// Column maps are recalculated for Markush queries.
		if (markushQuery) {
			// Only the atom-to-column map is dropped here. columnToRID is kept, so the rebuild in
			// setColumnMaps is checked against the earlier column ids.
			ratomToColumn = null;
		}
		boolean success = ligandHandler.convertToLigands(groupHit, fullSearch);
		// This is checked only when assertions are enabled. Otherwise the result is ignored.
		assert success;

		return new Decomposition(rgrouppedQuery, ligandHandler.getTarget(), groupHit, ligandHandler.getQueryToRLigand(),
			ligandHandler.getScaffold());
	}

	/**
	 * Checks Searchoptions.
	 *
	 * @throws IllegalArgumentException if the undefined R-atom matching option cannot be used for decomposition
	 */
	private void checkOptions() throws IllegalArgumentException {
		// Only values 0 and 1 are rejected. Every other value passes.
		switch (getSearchOptions().getUndefinedRAtom()){
			case 0:
			case 1:
				throw new IllegalArgumentException ("Illegal undefinedRAtom matching option for RGroupDecomposition:\n" +
					"   UNDEF_R_MATCHING_ALL, UNDEF_R_MATCHING_UNDEF_R\n" +
					"   these can only be used in search without decomposition.\n" +
					"Legal values for decomposition:\n" +
					"   UNDEF_R_MATCHING_GROUP,\n" +
					"   UNDEF_R_MATCHING_GROUP_H,\n" +
					"   UNDEF_R_MATCHING_GROUP_H_EMPTY.");
		}
	}

	/**
	 * Returns table containing the ligands of R-groups for the given query (only those groups are included which
	 * contains r-atoms). Rows of the table contain the ligands: first the target (if requested), then the scaffold (if requested)
	 * then the r-ligands for a given R-group.
	 * (Similarly to the decomposition's presentation). Result set could contain 100 rows at maximum.
	 *
	 *
	 * @param headerType RGroup indicates that the R-group labels of instantiated groups are used as header of that group.<br>
	 * 						MAP indicates that the matching R-group IDs of the query  their used as header of that group.<br>
	 * 						NONE indicates, that no header will be put.
	 * @param addCols     'MOLECULE' indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    'SCAFFOLD' indicates that the scaffold of the match placed at the first column of the table (if 'MOLECULE' was not given, than at the 1st column).
	 * @return table of the header (if requested) and the decompositions
	 * @throws beldetia.sss.search.SearchException if anything went wrong during searching
	 */
	public Molecule[][] findLigandTable(int headerType, int addCols) throws SearchException {
	  return findLigandTable(headerType, addCols, null);
	}


	/**
	 * Returns table containing the ligands of R-groups for the given query (only those groups are included which
	 * contains r-atoms). Rows of the table contain the ligands: first the target (if requested), then the scaffold (if requested)
	 * then the r-ligands for a given R-group.
	 * (Similarly to the decomposition's presentation). Result set could contain 100 rows at maximum.
	 * Property values associated to property <code>name</code> are placed in each result molecules to preserve
	 * the colors and orientation of the R-groups, also in the header (if MOLECULEs are present in the header).
	 *
	 * @param headerType RGroup indicates that the R-group labels of instantiated groups are used as header of that group.<br>
	 * 						MAP indicates that the matching R-group IDs of the query  their used as header of that group.<br>
	 * 						NONE indicates, that no header will be put.
	 * @param addCols     MOLECULE indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    SCAFFOLD indicates that the scaffold of the match placed at the first column of the table (if MOLECULE was not given, than at the 1st column).
	 * @param name name of property storing the colors of the R-groups
	 * @return table of the header (if requested) and the decompositions
	 * @throws beldetia.sss.search.SearchException if anything went wrong during searching
	 */
	public Molecule[][] findLigandTable(int headerType, int addCols, String name) throws SearchException {
		ArrayList<Molecule[]> tableList = new ArrayList<Molecule[]>();
		ArrayList<Decomposition> decompositionList = new ArrayList<Decomposition>();
		if (headerType != HEADER_NONE) {
			tableList.add(getLigandTableHeader(headerType, addCols, name));
		}
		// At most 100 distinct decompositions are collected, and the header row does not count
		// toward them. Duplicates are skipped without counting, but the search still goes on past
		// them.
		for (Decomposition decomposition = findFirstDecomposition();
			 decomposition != null && decompositionList.size() < 100;
			 decomposition = findNextDecomposition()) {
			boolean duplicate = false;
			for (Decomposition d : decompositionList) {
				if (decomposition.equals(d)) {
					duplicate = true;
					break;
				}
			}
			if ( ! duplicate) {
				decompositionList.add(decomposition);
				tableList.add(getLigandTableRow(decomposition, addCols, name));
			}
		}
		Molecule[][] table = new Molecule[tableList.size()][];
		tableList.toArray(table);
		return table;
	}


	/**
	 * Returns a row of the table the hits of R-groups for the given query (only those groups are included which
	 * contains r-atoms). Columns of the row contain the fragments: first the target hit (if requested), then the scaffold hit (if requested)
	 * then the r-ligand hit for a given R-group.
	 * @param addCols MOLECULE indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    SCAFFOLD indicates that the scaffold of the match placed at the first column of the table (if MOLECULE was not given, than at the 1st column).
	 * @return the row if decomposition exists or null
	 * @throws beldetia.sss.search.SearchException if anything went wrong during searching
	 */
	public Molecule[] findLigandTableRow(int addCols) throws SearchException {
		return findLigandTableRow(addCols, null);
	}


	/**
	 * Returns a row of the table the hits of R-groups for the given query (only those groups are included which
	 * contains r-atoms). Columns of the row contain the fragments: first the target hit (if requested), then the scaffold hit (if requested)
	 * then the r-ligand hit for a given R-group.
	 * Property values associated to property <code>name</code> are placed in each result molecules to preserve
	 * the colors of the R-groups.
	 * @param addCols MOLECULE indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    SCAFFOLD indicates that the scaffold of the match placed at the first column of the table (if MOLECULE was not given, than at the 1st column).
	 * @param name name of property storing the colors of the R-groups
	 * @return the row if decomposition exists or null
	 * @throws beldetia.sss.search.SearchException if anything went wrong during searching
	 */
	public Molecule[] findLigandTableRow(int addCols, String name) throws SearchException {
		// This always restarts the search, so repeated calls return the row of the first
		// decomposition.
		Decomposition decomposition = findFirstDecomposition();
		if (decomposition == null) {
			return null;
		}
		return getLigandTableRow(decomposition, addCols, name);
	}


	/**
	 * Returns the header of ligand table. Valid only after setting the query!
	 *
	 * @param headerType RGroup indicates that the R-group labels of instantiated groups are used as header of that group.<br>
	 * 						MAP indicates that the matching R-group IDs of the query  their used as header of that group.
	 * @param addCols     MOLECULE indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    SCAFFOLD indicates that the scaffold of the match placed at the first column of the table (if MOLECULE was not given, than at the 1st column).
	 * @return header array containing the color-copy of the query molecules. Cell of the header contain a molecule which in turn
	 *         contains a single atom: an R# atom with the r-group-id, or with MAP an any atom with atom map = r-group-id
	 *         of the query represented by that header cell.
	 * @throws IllegalArgumentException if query was not properly set, and the columnToRID refresh fails
	 */
	public Molecule[] getLigandTableHeader(int headerType, int addCols) {
		return getLigandTableHeader(headerType, addCols, null);
	}

	/**
	 * Returns the header of ligand table. Valid only after setting the query!
	 * Property values associated to property <code>name</code> are placed in each result molecules to preserve
	 * the colors of the R-groups (also in the header if MOLECULEs are present in the header).
	 *
	 * @param headerType RGroup indicates that the R-group labels of instantiated groups are used as header of that group.<br>
	 * 						MAP indicates that the matching R-group IDs of the query  their used as header of that group.
	 * @param addCols     MOLECULE indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                    SCAFFOLD indicates that the scaffold of the match placed at the first column of the table (if MOLECULE was not given, than at the 1st column).
	 * @param name name of property storing the colors of the R-groups
   	 * @return header array containing the color-copy of the query molecules. Cell of the header contain a molecule which in turn
	 *         contains a single atom: an R# atom with the r-group-id, or with MAP an any atom with atom map = r-group-id
	 *         of the query represented by that header cell.
	 * @throws IllegalArgumentException if query was not properly set, and the columnToRID refresh fails
	 */
	public Molecule[] getLigandTableHeader(int headerType, int addCols, String name) {
		setColumnMaps();
		Molecule mol = rgrouppedQuery;
		int n = getRLigandCount(mol);
		// addCols is a bit set: 1 adds the molecule column, 2 adds the scaffold column, and 3 adds
		// both. Example: 3 R-atoms with addCols 3 give 5 cells.
		if((addCols & COL_MOLECULE) != 0) {
			n += 1;
		}
		if((addCols & COL_SCAFFOLD) != 0) {
			n += 1;
		}
		Molecule[] header = new Molecule[n];

		// Colored query molecule
		Molecule query = null;
		if (addCols != 0) {
			query = mol.clone();
		}
		Molecule scaffold = null;
		if ((addCols & COL_SCAFFOLD) != 0) {
			scaffold = mol.clone();
			// Removing while counting down leaves the indices of the atoms still to visit
			// unchanged.
			for (int i = scaffold.getAtomCount() - 1; i >= 0; i--) {
				MolAtom atom = scaffold.getAtom(i);
				if (atom.getAtno() == 134) {
					scaffold.removeAtom(atom);
				}
			}
			if (name != null) {
				Decomposition.color(scaffold, name);
			} else {
				Decomposition.color(scaffold);
			}
		}

		if((addCols & COL_MOLECULE) != 0) {
			if (name != null) {
				Decomposition.color(query, name);
			} else {
				Decomposition.color(query);
			}

			// In MAP mode, each R-atom in the header query becomes an any atom whose atom map is
			// its r-group id.
			if(headerType == HEADER_MAP) {
				for(int i = query.getAtomCount()-1; i>=0; i--) {
					MolAtom atom = query.getAtom(i);
					if(atom.getAtno() == 134) {
						atom.setAtomMap(atom.getRgroup());
						atom.setAtno(131); // R# -> *
					}
				}
			}
		}


		// Search for R-Atoms && Create headers
		int k = 0;
		if((addCols & COL_MOLECULE) != 0) {
			header[k++] = query;// Header of molecule table.
		}
		if((addCols & COL_SCAFFOLD) != 0) {
			header[k++] = scaffold;
		}
		int count = mol.getAtomCount();
		for(int i = 0; i<count; i++) {
			if(mol.getAtom(i).getAtno() == 134) {
				int rid = mol.getAtom(i).getRgroup();

				MolAtom rgatom = null;
				if(headerType == HEADER_MAP) {
					rgatom =  new MolAtom(131); // *
					rgatom.setAtomMap(rid);
				} else {
					rgatom = new MolAtom(134);// r
					rgatom.setRgroup(rid);
				}
				Molecule rgmol = new Molecule();
				rgmol.add(rgatom);

				// With a property name, the color key is the r-group id as text. Without one, the
				// id plus one goes into the set sequence.
				if (name != null) {
					rgmol.setProperty(name, "" + rid);
				} else {
					rgatom.setSetSeq(rid + 1);
				}
				assert (ratomToColumn[i] >= 0);
				// R-atom columns start after the optional molecule and scaffold cells, in r-group
				// id order. R-atoms that share an id each get their own column.
				header[k + ratomToColumn[i]] = rgmol;
			}
		}
		return header;
	}


	/**
	 * Creates a row where each cell contains the ligands of each R-Group for the current result.
	 *
	 *
	 * @param decomposition specifies the ligand hit of a certain search result
	 * @return row of ligand hits
	 * @param addCols 'MOLECULE' indicates that the matched part of the target molecule is placed at the first column of the table.<br>
	 *                'SCAFFOLD' indicates that the scaffold of the match placed at the first column of the table (if 'MOLECULE' was not given, than at the 1st column).
	 * @param name name of property storing the colors of the R-groups
	 */
	private Molecule[] getLigandTableRow(Decomposition decomposition, int addCols, String name) {
		setColumnMaps();
		// Copy the molecule to the table
		if (name == null) {
			decomposition.color();
		} else {
			decomposition.color(name);
		}
		int k = 0; // Number of R-Atoms in query.
		Molecule mol = getRGroupedQuery();
		// k counts the R-atoms of the R-grouped query here. It is reset below and reused as the
		// column offset.
		for(int i = mol.getAtomCount()-1; i>=0; i--) {
			if(mol.getAtom(i).getAtno() == 134) k++;
		}
		int n = 0;
		if((addCols & COL_MOLECULE) != 0) {
			n += 1;
		}
		if((addCols & COL_SCAFFOLD) != 0) {
			n += 1;
		}
		Molecule[] row = new Molecule[k + n];

		k = 0;
		// The row gets copies, so changing a cell does not alter the decomposition.
		Molecule scaffold = decomposition.getScaffold().cloneMoleculeWithDocument();
		Molecule target = decomposition.getTarget().cloneMoleculeWithDocument();
		if((addCols & COL_MOLECULE) != 0) {
			row[k++] = target;
		}
		if((addCols & COL_SCAFFOLD) != 0) {
			row[k++] = scaffold;
		}
		// Get mol data for the display
		Molecule[] ligands = decomposition.getLigands();
		// Ligands are indexed by query atom index, like ratomToColumn. A missing ligand leaves its
		// cell null.
		for(int i = 0; i< ligands.length; i++) {
			// Indexes without a ligand are null.
			if(ligands[i] != null) {
				assert (ratomToColumn[i] >= 0);
				row[k + ratomToColumn[i]] = ligands[i];
			}
		}
		return row;
	}

	/**
	 * Fetch R-group ids and store in array for speedup processing of multiple hits
	 */
	private void setColumnMaps() throws IllegalArgumentException {
		// The maps are cached. They are rebuilt only after setQuery resets them or a Markush
		// decomposition drops the atom map.
		if (ratomToColumn != null) {
			return;
		}
		Molecule mol = rgrouppedQuery;
		int count = mol.getAtomCount();
		ratomToColumn = new int[count];
		Arrays.fill(ratomToColumn, -1);
		IntVector v = new IntVector(count);
		for (int i = 0; i < count; i++) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == 134) {
				// Each R-atom gets a sort key of r-group id times atom count plus atom index.
				// Sorting the keys orders by r-group id, then by atom index, and the atom index
				// comes back as key % count because i < count. Example: with 10 atoms, R2 at atom
				// 7 gives 27 and R1 at atom 9 gives 19, so atom 9 gets column 0 and atom 7 gets
				// column 1.
				v.add(atom.getRgroup() * count + i);
			}
		}
		// Sorting orders the r-atoms by r-group id, then by atom index.
		v.sort();
		// columnToRID survives rebuilds of ratomToColumn, for example for Markush queries. A
		// rebuild must find the same number of R-atoms, or decomposition is refused.
		if (columnToRID == null) {
			columnToRID = new int[v.size()];
		} else if (columnToRID.length != v.size()) {
			throw new IllegalArgumentException("Original and matching queries have different R-group settings, R-group decomposition failed.");
		}
		for (int i = 0; i < columnToRID.length; i++) {
			int atomIndex = v.get(i) % count;
			int rid = mol.getAtom(atomIndex).getRgroup();
			ratomToColumn[atomIndex] = i;
			// Zero means the column has no id recorded yet. A later rebuild must give every column
			// the same r-group id as before, or this throws.
			if (columnToRID[i] == 0) {
				columnToRID[i] = rid;
			} else if (columnToRID[i] != rid) {
				throw new IllegalArgumentException("Original and matching queries have different R-group settings, R-group decomposition failed.");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(
			"Structure Search", licenseEnvironment, getClass());
	}

	/**
	 * Checks whether the module is licensed
	 * @throws LicenseException if the module is not licensed
	 */
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense(
			"Structure Search", licenseEnvironment, getClass());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLicenseEnvironment(String env) {
		this.licenseEnvironment = env;
	}

	@Override
	public void setSearchOptions(MolSearchOptions options) {
		// The caller's options are copied, so forcing order-sensitive search does not change the
		// caller's object.
		MolSearchOptions newSearchOptions = new MolSearchOptions(options.getSearchType());
		options.clonecopy(newSearchOptions);
		newSearchOptions.setOrderSensitiveSearch(true);
		super.setSearchOptions(newSearchOptions);
	}

	@Override
	protected void setParameters() throws SearchException {
		super.setParameters();

		// Keep the order of the undefined R-groups of the query.
		getSearcher().setKeepUndefRgroupOrder(true);
	}
}
