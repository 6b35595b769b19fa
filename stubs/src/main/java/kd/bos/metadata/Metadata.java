// Stand-in for the platform's metadata: reads every "metadata.txt" on the class path. Each line holds
// whitespace-separated words, the first naming the kind ('#' starts a comment):
//   form <formId> <plugin class>...                  a form (or bill) and its plug-ins
//   report <formId> <form plugin class> <data plugin class>
//   operation <entity> <plugin class> <op key>...   an operation plug-in of an entity, run on the
//                                                    operations named
//   convert <source entity> <target entity> <plugin class>
//   schedule <key> <task class>
//   control <formId> <key> <kind> [entity]           kind: toolbar, entrygrid, button, basedata,
//                                                    reportlist [its columns]
package kd.bos.metadata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class Metadata {

    private static List<String[]> lines;

    private Metadata() {
    }

    /** Lines of a kind whose second word is the key. */
    public static synchronized List<String[]> find(String kind, String key) {
        if (lines == null) {
            lines = read();
        }
        List<String[]> found = new ArrayList<>();
        for (String[] line : lines) {
            if (line.length > 1 && line[0].equals(kind) && line[1].equals(key)) {
                found.add(line);
            }
        }
        return found;
    }

    /** A new instance of a bound plug-in class. */
    @SuppressWarnings("unchecked")
    public static <T> T newPlugin(String className) {
        try {
            return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    private static List<String[]> read() {
        List<String[]> result = new ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("metadata.txt");
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.replaceAll("#.*", "").trim();
                        if (!line.isEmpty()) {
                            result.add(line.split("\\s+"));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
