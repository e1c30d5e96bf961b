package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Results of an R-group decomposition of target structures by a query.
 * The decomposition is computed by {@link #run()} unless the results are
 * given at construction.
 */
@PublicAPI
public class RgDecompResults {

    /** Markush query structure */
    private Molecule query = null;

    /** The array of target structures. */
    private Molecule[] targets = null;

    /** Search options for for MarkushGenerator and RGroupDecomposition */
    private MolSearchOptions searchOptions = new MolSearchOptions(2);

    /** Attachment type for rgroup decomposition */
    private int attachmentType = 1;

    /** Original ids if targets was filtered */
    private int[] originalIds = null;

    /** Common part of query and scaffold */
    private Molecule scaffold = null;

    /** All ligands number */
    private int noLigands = Integer.MIN_VALUE;

    /** Decomposition datas for each target */
    private Decomposition[] decompositions = null;
    /** Decomposed molecular part of the targets store in rowwise. */
    private Molecule[][] rgDecomps = null;

    /** Decomposed molecular part of the targets store in table. */
    private Molecule[][] rgDecompTable = null;

    /** Create RgMolecule from generated decompozition. */
    private RgMolecule markush = null;

    /** Indexes of the skipped targets */
    private int[] skipped = null;

    /** Stores if decompozition run properly. */
    private boolean hasResults = false;

    /**
     * Creates results from an already computed decompozition.
     * @param scaffold without rgroups
     * @param noLigands total number of ligands
     * @param rgDecomps reconstructed part of targets
     * @param markush markush created from decompozition
     * @param skippedIds indexes of the skipped targets
     */
    public RgDecompResults(final Molecule scaffold, final int noLigands, final Molecule[][] rgDecomps,
                                   final RgMolecule markush, final int[] skippedIds) {
        // Leaves originalIds null, so getSkippedIds and getIncludedIds return plain target
        // indexes.
        this(scaffold, noLigands, rgDecomps, markush, skippedIds, null);
    }

    /**
     *
     * @param scaffold without rgroups
     * @param noLigands total number of ligands
     * @param rgDecomps reconstructed part of targets
     * @param markush markush created from decompozition
     * @param skippedIds indexes of the skipped targets
     * @param originalIds original ids in original fragment group
     */
    public RgDecompResults(final Molecule scaffold, final int noLigands, final Molecule[][] rgDecomps,
                           final RgMolecule markush, final int[] skippedIds, final int[] originalIds) {
        // Marks results as present, so run() does nothing afterwards. decompositions and the
        // ligand table stay null, so getDecompositions and getHitsAsTable return null for these
        // results.
        this.scaffold = scaffold;
        this.noLigands = noLigands;
        this.rgDecomps = rgDecomps;
        this.markush = markush;
        this.skipped = skippedIds;
        this.originalIds = originalIds;
        searchOptions.setHitOrdering(1);
        hasResults = true;
    }

    /**
     * Constructs a structure RgDecompResults structure.
     *
     * @param query Markush query structure
     * @param targets array of target structures.
     * @param options search options for for MarkushGenerator and RGroupDecomposition
     * @param attachmentType attachment type for rgroup decomposition
     */
    public RgDecompResults(final Molecule query, final Molecule[] targets, final SearchOptions options,
                                   final int attachmentType) {
        this(query, targets, options, attachmentType, null);
    }

    /**
     * Constructs a structure RgDecompResults structure with original ids
     *
     * @param query Markush query structure
     * @param targets array of target structures.
     * @param options search options for for MarkushGenerator and RGroupDecomposition
     * @param attachmentType attachment type for rgroup decomposition
     * @param originalIds original ids in original fragment group
     */
    public RgDecompResults(final Molecule query, final Molecule[] targets, final SearchOptions options,
                                   final int attachmentType, final int[] originalIds) {
        // No decomposition happens here; hasResults stays false until run() completes.
        this.query = query;
        this.targets = targets;
        // Copies the caller's options into this object's own instance. Hit ordering is set to 1
        // after the copy so that the copied value does not overwrite it.
        options.clonecopy(this.searchOptions);
        this.searchOptions.setHitOrdering(1);
        this.attachmentType = attachmentType;
        this.originalIds = originalIds;
    }

    /**
     * Returns Common part of query and scaffold
     *
     * @return Molecule Common part of query and scaffold
     */
    public Molecule getScaffold() {
        if (hasResults) {
            return scaffold;
        }
        return null;
    }

    /**
     * Returns Number of ligands.
     *
     * @return int Number of ligand
     */
    public int getLigandsNumber() {
        if (hasResults) {
            return noLigands;
        }
        // Same sentinel as the field's initial value, so callers can tell "no results" from a real
        // count of zero.
        return Integer.MIN_VALUE;
    }

    /**
     * Reconstructed decompozition.
     * <br>rgDecomped[i][j]; i: Fragment of the i-th target molecule. j: j-th
     * Group of i-th target molecule. [i].length = rgroup number
     *
     * @return Reconstructed part of targets or null if {@link #hasResults} equals to false.
     */
    public Molecule[][] getHitsAsRgDecomp() {
        if (hasResults) {
            return rgDecomps;
        } else {
            return null;
        }
    }

    /**
     *
     * @return Array of decompozition data for correct mapping of the ligands of parts
     * or null if {@link #hasResults} equals to false.
     */
    public Decomposition[] getDecompositions() {
        if (hasResults) {
            return decompositions;
        } else {
            return null;
        }
    }

    /**
     * Ligand table filled by {@link #run()}.
     *
     * @return ligands[i][j]; <br> i=0 Table header. <br> i&gt;0 Ligand row of a
     *         target molecule. <br> or null if no table is available.
     */
    public Molecule[][] getHitsAsTable() {
        // Row 0 holds the header and is filled only when at least one target was decomposed. If
        // every target was skipped, this returns null.
        if (hasResults && rgDecompTable != null && rgDecompTable[0] != null) {
            return rgDecompTable;
        } else {
            return null;
        }
    }

    /**
     * Returns a markush structure that stores generated decompozition.
     *
     * @return markush structure that stores generated decompozition or null
     *         if {@link #hasResults} equals to false.
     */
    public RgMolecule getHitsAsMarkush() {
        if (hasResults) {
            return markush;
        } else {
            return null;
        }
    }

    /**
     * Returns skipped Ids.
     * @return Indexes of the skipped targets, mapped to the original ids if set,
     *         or null if {@link #hasResults} equals to false.
     */
    public int[] getSkippedIds() {
        if (hasResults) {
            if (originalIds == null) {
                return skipped;
            }
            // Each skipped index is used as a position in originalIds, so originalIds must cover
            // every target index.
            final int[] ret = new int[skipped.length];
            for (int i = 0; i < ret.length; ++i) {
                ret[i] = originalIds[skipped[i]];
            }
            return ret;
        }
        return null;
    }

    /**
     * Returns the indexes of the targets that were not skipped, mapped to the
     * original ids if set.
     * @return included ids or null if {@link #hasResults} equals to false.
     */
    public int[] getIncludedIds() {
        // Walks both arrays from the end. This relies on skipped being ascending, without
        // duplicates and within range. Example: 5 targets with skipped {1,3} give {0,2,4}; with
        // originalIds {10,11,12,13,14} they give {10,12,14}.
        if (hasResults) {
            final boolean orig = originalIds != null;
            int sk = skipped.length - 1;
            int i = rgDecomps.length - 1;
            final int[] ret = new int[i - sk];
            int r = i - sk - 1;
            for (; i >= 0; --i) {
                if (sk >= 0 && skipped[sk] == i) {
                    --sk;
                } else {
                    ret[r--] = orig ? originalIds[i] : i;
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Runs customized decompozition on the targets.
     * @throws SearchException if decompozition cannot performed.
     */
    public void run() throws SearchException {
        if (!hasResults) {
            MarkushGenerator mg = new MarkushGenerator();
            mg.setSearchOptions(searchOptions);

            try {
                mg.setQuery(query);
            } catch (SearchException e) {
                // MarkushGenerator rejects a query that has no undefined R-atom. In that case the
                // query is replaced by the R-grouped query from RGroupDecomposition, and that
                // replacement is kept for later runs. Any other failure is rethrown. The match is
                // on the exact message text.
                if (e.getMessage().equals("The query should contain at least one undefined R-atom.")) {
                    RGroupDecomposition rgd = new RGroupDecomposition();
                    rgd.setQuery(query);
                    query = rgd.getRGroupedQuery();
                    mg.setQuery(query);
                } else {
                    throw e;
                }
            }

            mg.setTargets(targets);
            markush = mg.generate();
            skipped = mg.getSkippedTargetIndexes();

            RGroupDecomposition rgd = new RGroupDecomposition();
            rgd.setSearchOptions(searchOptions);
            rgd.setAttachmentType(attachmentType);
            rgd.setQuery(query);
            Decomposition d = null;
            // Processes targets from last to first and consumes skipped from its end, so skipped
            // must be ascending.
            int sk = skipped.length - 1;
            int nr = targets.length;
            rgDecomps = new Molecule[nr][];
            decompositions = new Decomposition[nr];
            // Table length is the included count plus one for the header. Example: 5 targets with
            // 2 skipped give 4 rows.
            rgDecompTable = new Molecule[nr - sk][];
            noLigands = 0;
            for (int i = targets.length - 1; i >= 0; --i) {
                if (sk >= 0 && skipped[sk] == i) {
                    --sk;
                    rgDecomps[--nr] = null;
                    decompositions[nr] = null;
                } else {
                    rgd.setTarget(targets[i]);
                    d = rgd.findDecomposition();
                    // nr - sk - 1 is the 1-based rank of target i among the included targets. For
                    // 5 targets with skipped {1,3}, targets 4, 2 and 0 go to rows 3, 2 and 1.
                    rgDecompTable[nr - sk - 1] = rgd.findLigandTableRow(RGroupDecomposition.COL_MOLECULE);
                    rgDecomps[--nr] = d.getLigands();
                    decompositions[nr] = d;

                    // The header is built once, from the first target decomposed, which is the
                    // last included target.
                    if (rgDecompTable[0] == null) {
                        rgDecompTable[0] = rgd.getLigandTableHeader(RGroupDecomposition.HEADER_RGROUP,
                                                              RGroupDecomposition.COL_MOLECULE);
                    }
                    // Overwritten for each included target, so it ends as the ligand count of the
                    // lowest-indexed included target.
                    noLigands = rgDecomps[nr].length;
                }
            }

            // When at least one target is included, d is non-null and comes from the
            // lowest-indexed included target. Otherwise the possibly R-grouped query serves as the
            // scaffold.
            if (targets.length > skipped.length) {
                scaffold = d.getQuery();
            } else {
                scaffold = query;
            }
            hasResults = true;
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Setters">

    /**
     * Sets new query and marks that decompozition not ran.
     * @param query new query.
     */
    public void setQuery(final Molecule query) {
        this.query = query;
        // Clearing the flag hides the old arrays from the getters and lets run() recompute them.
        hasResults = false;
    }

    /**
     * Sets new targets and marks that decompozition not ran.
     * @param targets new targets.
     */
    public void setTargets(final Molecule[] targets) {
        this.targets = targets;
        hasResults = false;
    }

    /**
     * Sets new search parameters and marks that decompozition not ran.
     * @param options new search parameters
     */
    public void setSearchOptions(final SearchOptions options) {
        options.clonecopy(this.searchOptions);
        hasResults = false;
    }

    /**
     * Sets new attachment way for rgroup decompozition marks that
     * decompozition not ran.
     * @param attachmentType new attachment type
     */
    public void setAttachmentType(final int attachmentType) {
        this.attachmentType = attachmentType;
        hasResults = false;
    }

    /**
     * Does not clear hasResults. The ids only remap the output of getSkippedIds and
     * getIncludedIds, so no rerun is needed.
     */
    public void setOriginalIds(final int[] originalIds) {
        this.originalIds = originalIds;
    }
    //</editor-fold>

    /**
     * Returns true if decompgzition properly ran.
     * @return true if decompgzition properly ran.
     */
    public boolean hasResults() {
        return hasResults;
    }
}
