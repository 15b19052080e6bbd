/*
 * A lazily created single instance parses the resource once into a table from Integer id to text.
 * getString looks an id up, and format builds on getString by swapping placeholders.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Texts of the controller screens, read once from the resource /unnamed/controller.txt: one
 * "id=text" line each, UTF-8. format puts its arguments in place of {0}, {1}, ...
 */
public final class ResourceStrings {
    private static ResourceStrings instance = null;

    private final Hashtable strings = new Hashtable();

    public static synchronized ResourceStrings getInstance() {
        if (instance == null)
            instance = new ResourceStrings();
        return instance;
    }

    private ResourceStrings() {
        try {
            String text = TextUtil.readResource("/unnamed/controller.txt");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Lines without '=', or starting with it, are skipped. A non-numeric id throws
                // NumberFormatException. Trimming also drops a trailing '\r'.
                if (eq > 0)
                    this.strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                start = end + 1;
            }
        } catch (IOException e) {
            // The assignment in getInstance never happens on failure, so the next call tries the
            // read again.
            throw new RuntimeException(e.toString());
        }
    }

    public String getString(int id) {
        return (String) this.strings.get(new Integer(id));
    }

    public String format(int id, String[] args) {
        String text = getString(id);
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            // Only the first occurrence of each {i} is replaced; for example, "{0} of {1}" with
            // {"3", "5"} gives "3 of 5".
            int at = text.indexOf(key);
            if (at >= 0)
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
        }
        return text;
    }
}
