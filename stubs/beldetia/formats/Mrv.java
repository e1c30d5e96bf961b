// Stand-in for the maker's MRV format: plain Marvin XML, element symbols from CDK's Elements.
package beldetia.formats;

import beldetia.struc.*;
import java.io.StringReader;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.openscience.cdk.config.Elements;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

/** MRV reader and writer of one molecule. */
public class Mrv {
    /** Reads the first molecule element of the text; explicit H become implicit. */
    static Molecule read(String xml) throws Exception {
        Element m = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("molecule").item(0);
        Molecule mol = new Molecule();
        Map<String, MolAtom> ids = new HashMap<>();
        for (Map<String, String> p : rows(m, "atom")) {
            String e = p.getOrDefault("elementType", "C");
            MolAtom a = new MolAtom(e.equals("R") ? 134 : p.containsKey("mrvPseudo") ? 138
                    : e.matches("\\*|A") ? 131 : Elements.ofString(e).number());
            a.setRgroup(num(p, "rgroupRef"));
            a.setCharge(num(p, "formalCharge"));
            a.setAtomMap(num(p, "mrvMap"));
            a.setSetSeq(num(p, "mrvSetSeq"));
            a.setAttach(num(p, "attachmentPoint"));
            a.setAliasstr(p.getOrDefault("mrvPseudo", p.get("mrvAlias")));
            if (p.containsKey("x2")) {
                a.setXYZ(Double.parseDouble(p.get("x2")), Double.parseDouble(p.get("y2")), 0);
                mol.setDim(2);
            }
            ids.put(p.get("atomID"), a);
            mol.add(a);
        }
        for (Map<String, String> p : rows(m, "bond")) {
            String[] r = p.getOrDefault("atomRefs2", p.get("atomRef1") + " " + p.get("atomRef2")).split(" ");
            String o = p.getOrDefault("order", "1");
            mol.add(new MolBond(ids.get(r[0]), ids.get(r[1]), o.equals("A") ? 4 : Integer.parseInt(o)));
        }
        for (MolAtom a : mol.getAtomArray()) {
            if (a.getAtno() == 1 && a.getBondCount() == 1 && a.getCharge() == 0 && a.getAtomMap() == 0) {
                mol.removeAtom(a);
            }
        }
        mol.valenceCheck();
        return mol;
    }

    // attributes of each atom (bond) element, or of the atomArray (bondArray) in the attribute-array form
    private static List<Map<String, String>> rows(Element m, String tag) {
        List<Map<String, String>> l = new ArrayList<>();
        NodeList c = m.getElementsByTagName(tag);
        boolean arr = c.getLength() == 0;
        c = arr ? m.getElementsByTagName(tag + "Array") : c;
        for (int i = 0; i < c.getLength(); i++) {
            NamedNodeMap at = c.item(i).getAttributes();
            for (int j = 0; j < at.getLength(); j++) {
                String n = at.item(j).getNodeName(), v = at.item(j).getNodeValue().trim();
                String[] vs = arr ? v.split("\\s+") : new String[] {v};
                for (int k = 0; k < vs.length; k++) {
                    while (l.size() <= i + k) {
                        l.add(new HashMap<>());
                    }
                    l.get(i + k).put(n.equals("id") ? tag + "ID" : n, vs[k]);
                }
            }
        }
        return l;
    }

    private static int num(Map<String, String> p, String k) {
        return Integer.parseInt(p.getOrDefault(k, "0"));
    }

    /** The molecule as a molecule element. */
    static String write(Molecule mol) {
        StringBuilder s = new StringBuilder("<molecule molID=\"m1\"><atomArray>");
        for (MolAtom a : mol.atoms()) {
            int n = a.getAtno();
            boolean d2 = mol.getDim() == 2;
            at(s.append("<atom"), "id", "a" + (mol.indexOf(a) + 1), "elementType",
                    n == 134 ? "R" : n >= 128 ? "*" : Elements.ofNumber(n).symbol(), "x2", d2 ? a.getX() : null,
                    "y2", d2 ? a.getY() : null, "formalCharge", a.getCharge(), "mrvMap", a.getAtomMap(),
                    "mrvSetSeq", a.getSetSeq(), "rgroupRef", n == 134 ? a.getRgroup() : 0,
                    "attachmentPoint", a.getAttach(), "mrvPseudo", n == 138 ? a.getAliasstr() : null,
                    "mrvAlias", n == 138 ? a.getAliasstr() : null);
        }
        s.append("</atomArray><bondArray>");
        for (MolBond b : mol.bonds()) {
            int t = b.getType();
            at(s.append("<bond"), "id", "b" + (mol.indexOf(b) + 1), "atomRefs2", "a"
                    + (mol.indexOf(b.getAtom1()) + 1) + " a" + (mol.indexOf(b.getAtom2()) + 1),
                    "order", t == 4 ? "A" : t >= 1 && t <= 3 ? t : 1);
        }
        return s.append("</bondArray></molecule>").toString();
    }

    // appends the name="value" pairs whose value is neither null nor 0, and closes the element
    private static void at(StringBuilder s, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null && !kv[i + 1].equals(0)) {
                s.append(' ').append(kv[i]).append("=\"").append(kv[i + 1].toString().replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
        }
        s.append("/>");
    }
}
