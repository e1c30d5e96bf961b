package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Generates one Markush structure from targets decomposed by a query with undefined R-atoms:
 * the R-grouped query as root, and each R-group's distinct ligands as its members.
 */
public class MarkushGenerator {

    private MolSearchOptions searchOptions = new MolSearchOptions(SearchOptions.SUBSTRUCTURE);
    private Standardizer standardizer = null;
    private Molecule query = null;
    private Molecule[] targets = new Molecule[0];
    private int[] skipped = new int[0];

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(MolSearchOptions options) {
        this.searchOptions = options;
    }

    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    public void setTargets(Molecule[] targets) {
        this.targets = targets;
    }

    /**
     * @param query the query, with at least one undefined R-atom
     * @throws SearchException if the query has no undefined R-atom
     */
    public void setQuery(Molecule query) throws SearchException {
        if (!SearchUtil.hasUndefinedRAtom(query)) {
            throw new SearchException("The query should contain at least one undefined R-atom.");
        }
        this.query = query;
    }

    /**
     * Decomposes every target and collects the distinct ligands by R-group.
     * @return the Markush structure
     * @throws SearchException on search error
     */
    public RgMolecule generate() throws SearchException {
        RGroupDecomposition rgd = new RGroupDecomposition();
        rgd.setSearchOptions(searchOptions);
        rgd.setStandardizer(standardizer);
        rgd.setAttachmentType(1);
        rgd.setQuery(query);
        Molecule root = rgd.getRGroupedQuery();
        RgMolecule markush = new RgMolecule(root);
        // implicit H-s of the atoms that got R-atoms
        markush.valenceCheck();
        Map<Integer, Set<String>> members = new HashMap<Integer, Set<String>>();
        IntVector skippedIndexes = new IntVector(targets.length);
        for (int i = 0; i < targets.length; i++) {
            rgd.setTarget(targets[i]);
            Decomposition d = rgd.findFirstDecomposition();
            if (d == null) {
                skippedIndexes.add(i);
                continue;
            }
            Molecule[] ligands = d.getLigands();
            for (int j = 0; j < ligands.length; j++) {
                if (ligands[j] == null || ligands[j].isEmpty()) {
                    continue;
                }
                int rid = root.getAtom(j).getRgroup();
                try {
                    String smiles = MolExporter.exportToFormat(ligands[j], "smiles:u");
                    if (members.computeIfAbsent(rid, k -> new HashSet<String>()).add(smiles)) {
                        markush.addRgroupMember(rid, ligands[j]);
                    }
                } catch (IOException e) {
                    throw new SearchException(e.getMessage());
                }
            }
        }
        skipped = skippedIndexes.toArray();
        return markush;
    }

    /**
     * @return the ascending indexes of the targets without decomposition
     */
    public int[] getSkippedTargetIndexes() {
        return skipped;
    }
}
