// Stand-in for the maker's command-line query parser.
package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/** Command-line parser: options are looked up one by one; the arguments no lookup took are left over. */
public class CLQ {
    private final String[] args;
    private final boolean[] used;

    /** A found option. */
    public static class Parameter {
        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        public String getString() { return value; }
    }

    public CLQ(String[] args) {
        this.args = args;
        this.used = new boolean[args.length];
    }

    /**
     * Looks up an option.
     * @param type 1 switch, 2 option with value (also as name:value)
     * @return the option or null when absent
     */
    public Parameter lookup(String shortName, String longName, String description, int type,
                            boolean mandatory, boolean multiple) {
        for (int i = 0; i < args.length; i++) {
            if (used[i]) {
                continue;
            }
            String a = args[i];
            if (a.length() > 0 && (a.equals(shortName) || a.equals(longName))) {
                used[i] = true;
                if (type == 1) {
                    return new Parameter(null);
                }
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Missing value of option " + a);
                }
                used[i + 1] = true;
                return new Parameter(args[i + 1]);
            }
            if (type == 2 && longName.length() > 0 && a.startsWith(longName + ":")) {
                used[i] = true;
                return new Parameter(a.substring(longName.length() + 1));
            }
        }
        if (mandatory) {
            throw new IllegalArgumentException("Missing mandatory option: " + shortName + ", " + longName);
        }
        return null;
    }

    /** The arguments that no lookup took. */
    public String[] getRemaining() {
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                rest.add(args[i]);
            }
        }
        return rest.toArray(new String[0]);
    }
}
