/*
 * Prepares library archives and resources so aapt can compile them and so each library's classes
 * can find their resource ids. It first deletes the previous output, then unpacks each archive,
 * rewrites library XML that aapt rejects, and builds an ids.xml. Only after that does it run one
 * aapt command over the app's res folder, each library's res folder and the ids folder. Once aapt
 * has written R.txt, it writes for each library package an R.java that holds only that library's
 * symbols, with the values from the merged R.txt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by maven-antrun with the JDK's source launcher): unpacks the AARs that
 * maven-dependency-plugin copied into target/aars, puts their classes on the class paths, compiles
 * the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and R.java,
 * and writes each library's R class with the ids aapt assigned.
 * Arguments: the project's folder and framework-res.apk.
 */
public class Aapt {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        // Both folders are rebuilt from nothing, so an archive or package dropped since the last
        // run leaves no stale res folder or R class behind.
        delete(unpacked);
        delete(gen);
        Files.createDirectories(gen);

        // list() sorts by file name, and this map keeps that order, so the -S folders reach aapt
        // in the same order on every run.
        Map<String, Path> libs = new LinkedHashMap<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            // Cutting ".aar" gives each library its own folder, e.g. aars/main/foo-1.0.aar unpacks
            // to aar-res/foo-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unpackAar(aar, dir, target.resolve("classes"));
            // Only main libraries are rewritten, since only their res folders are passed to aapt.
            if (Files.isDirectory(dir.resolve("res"))) mendRes(dir.resolve("res"));
            libs.put(aar.getFileName().toString(), dir);
        }
        // Test archives add only their classes to test-classes; their res lands under aar-res/test
        // and is never passed to aapt.
        for (Path aar : list(target.resolve("aars/test"))) {
            unpackAar(aar, unpacked.resolve("test").resolve(aar.getFileName().toString()), target.resolve("test-classes"));
        }
        Path ids = unpacked.resolve("ids/res/values");
        Files.createDirectories(ids);
        // idsReferenced runs before writeString creates the file, so it scans every unpacked XML
        // file, test archives included, but never its own output.
        Files.writeString(ids.resolve("ids.xml"), idsReferenced(unpacked));

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path dir : libs.values()) {
            if (Files.isDirectory(dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
        }
        // ids.getParent() is passed to aapt as a res folder, which is why the file sits at
        // values/ids.xml inside it; --output-text-symbols writes the R.txt that is read below.
        cmd.addAll(List.of("-S", ids.getParent().toString(), "-A", base.resolve("src/main/assets").toString(),
                "-I", args[1], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // R.txt is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // A line such as "int string app_name 0x7f0e0001" splits into type, kind, name and value,
        // and the limit of four keeps a styleable value like "{ 0x7f010001, 0x7f010002 }" whole;
        // the key "string app_name" leads to the line with aapt's final id.
        Map<String, String> merged = new TreeMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            merged.put(f[1] + " " + f[2], line);
        }
        // Archives that declare the same package share one R class, and both sorted collections
        // keep the output stable from run to run.
        Map<String, TreeSet<String>> byPackage = new TreeMap<>();
        for (Path dir : libs.values()) {
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // A manifest without a package attribute, or one naming the app's own package, gets no
            // class here; aapt's -J output already holds the app's R.
            if (!m.find() || m.group(1).equals("cn.ixdabex.market")) continue;
            TreeSet<String> symbols = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                // A symbol is kept only if the library declares it and aapt emitted it, and the
                // value always comes from the merged line, because the ids in a library's own
                // R.txt are not the ids of this build.
                if (f.length == 4 && merged.containsKey(f[1] + " " + f[2])) symbols.add(merged.get(f[1] + " " + f[2]));
            }
        }
        for (Map.Entry<String, TreeSet<String>> e : byPackage.entrySet()) writeR(gen, e.getKey(), e.getValue());
    }

    /**
     * Groups the lines into one nested class per resource kind, e.g. "int id title 0x7f0a0005"
     * becomes the field title = 0x7f0a0005 in R.id, and a styleable array's braces become an array
     * initializer.
     */
    private static void writeR(Path gen, String pkg, TreeSet<String> symbols) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : symbols) {
            String[] f = line.split(" ", 4);
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                    .append(f[3]).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        out.append("}\n");
        // Each dot in the package becomes a folder, so a.b.c is written to gen/a/b/c/R.java.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString());
    }

    /** Classes (classes.jar and libs/*.jar) go to classesDir; res, R.txt and the manifest to dir. */
    private static void unpackAar(Path aar, Path dir, Path classesDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            // Files.copy reads only to the end of the current entry, so each entry is copied
            // separately; other content such as assets is skipped.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unpackJar(zip, classesDir);
                } else if (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void unpackJar(InputStream in, Path classesDir) throws IOException {
        // The wrapper is not closed, because closing it would also close the archive stream it
        // reads from and end the outer loop.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.endsWith("module-info.class")) continue;
            // .kotlin_module files are kept because the Kotlin compiler reads them to find a
            // library's top-level declarations; the rest of META-INF is dropped, and a later jar's
            // file overwrites an earlier one at the same path.
            if (name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) continue;
            Path out = classesDir.resolve(name);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites what aapt v1 rejects in AGP-built resources. */
    private static void mendRes(Path res) throws IOException {
        for (Path xml : xmlFiles(res)) {
            String text = Files.readString(xml, StandardCharsets.UTF_8);
            // For example, <id name="x"/> becomes <item type="id" name="x"/>, and <attr
            // name="android:textColor" format="color"/> loses its format; the last pattern covers
            // format written before name.
            String mended = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // Files that need no change are left untouched.
            if (!mended.equals(text)) Files.writeString(xml, mended, StandardCharsets.UTF_8);
        }
    }

    /** Every @id/x the libraries' files name, declared once, for layouts that use one before its @+id. */
    private static String idsReferenced(Path unpacked) throws IOException {
        TreeSet<String> ids = new TreeSet<>();
        // Only quoted plain references match: "@+id/x" and "@android:id/x" do not, and the TreeSet
        // sorts the names and drops repeats; with no match the result is an empty resources
        // element.
        Pattern ref = Pattern.compile("\"@id/([A-Za-z0-9_]+)\"");
        for (Path xml : xmlFiles(unpacked)) {
            Matcher m = ref.matcher(Files.readString(xml, StandardCharsets.UTF_8));
            while (m.find()) ids.add(m.group(1));
        }
        StringBuilder out = new StringBuilder("<resources>\n");
        for (String id : ids) out.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        return out.append("</resources>\n").toString();
    }

    private static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".xml")).toList();
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder, such as aars/test when there are no test archives, yields an empty
        // list rather than an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts each folder's contents before the folder itself, so each
            // folder is empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
