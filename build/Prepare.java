/*
 * Prepares Android library classes and resources so that the old aapt tool can compile the app's
 * resources for host tests. main unpacks the jars of each AAR into the class directories. It also
 * copies each main AAR's res/ tree into aar-res, recording the macros its values files define,
 * then rewrites every copied XML with fixXml before passing all res directories to a single aapt
 * package call. The R.txt that aapt writes supplies the final ids, which writeR pairs with each
 * library's own R.txt names to emit one R class per library package. The static macros map is
 * filled during copying and only read during the rewrite pass, so all copying must finish first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** generate-sources step: unpacks the AARs, fixes their res/ for Debian's aapt, runs aapt, writes library R classes
 *  and Robolectric's test_config.properties. Argument: the target directory. */
public class Prepare {
    /**
     * Pairs of class-name prefixes, old then new, applied in order by renameSupport as plain
     * substring replacements; the last pair ends in a slash, so it renames a whole package.
     */
    static final String[][] SUPPORT = {
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/util/SparseArrayCompat", "androidx/collection/SparseArrayCompat"},
        {"android/support/annotation/", "androidx/annotation/"}};
    /**
     * Maps each macro name to its trimmed body, gathered from the values XML of all AARs; a later
     * AAR defining the same name overwrites the earlier value.
     */
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), mainAars = target.resolve("aar/main"), classes = target.resolve("classes");
        Path resOut = target.resolve("aar-res"), gen = target.resolve("generated-sources/aapt"), aaptOut = target.resolve("aapt");
        // resOut and gen are wiped so that resources or R classes from an earlier run cannot
        // linger; classes and aaptOut are only created, so their existing content is kept.
        for (Path p : List.of(resOut, gen)) deleteTree(p);
        for (Path p : List.of(classes, gen, aaptOut)) Files.createDirectories(p);
        List<Path> aars = list(mainAars);
        // A test AAR that also sits under aar/main, matched by file name, is skipped here because
        // its classes are unpacked into classes below; only test-only AARs go to test-classes.
        for (Path aar : list(target.resolve("aar/test")))
            if (!Files.exists(mainAars.resolve(aar.getFileName()))) unpackClasses(aar, target.resolve("test-classes"));
        // -m with -J makes aapt write R.java into gen, --output-text-symbols writes R.txt into
        // aaptOut, and -F produces the resource package that test_config.properties points to;
        // --auto-add-overlay lets library -S directories add resources that the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", gen.toString(), "--output-text-symbols", aaptOut.toString(), "-F", aaptOut.resolve("resources.ap_").toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        // The app's own res comes first, and each library res directory is appended after it in
        // sorted AAR order.
        cmd.addAll(List.of("-S", "src/main/res"));
        // Inner maps are keyed by "type name", so within a package a duplicate line from a second
        // AAR replaces the first, and lines come out sorted by resource type, which keeps each
        // type contiguous for writeR.
        Map<String, Map<String, String>> libs = new TreeMap<>(); // package -> R.txt lines by "type name"
        for (Path aar : aars) {
            unpackClasses(aar, classes);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                // An AAR without a manifest yields "", and attr then throws, stopping the build.
                String pkg = attr(text(z, "AndroidManifest.xml"), "package");
                // A missing R.txt yields "", whose single blank line is skipped, so that AAR adds
                // no entries and may get no R class.
                for (String line : text(z, "R.txt").split("\n"))
                    if (!line.isBlank()) libs.computeIfAbsent(pkg, k -> new TreeMap<>()).put(key(line), line);
                Path res = resOut.resolve(aar.getFileName().toString());
                for (ZipEntry e : Collections.list(z.entries())) {
                    // The group captures the API level of a -vNN qualifier, e.g.
                    // res/values-v31/values.xml gives 31.
                    Matcher v = Pattern.compile("res/[^/]*-v(\\d+)/.*").matcher(e.getName());
                    // Only files under res/ are copied, and qualifiers above level 29 are dropped,
                    // e.g. values-v31 is skipped while values-v21 is kept; directories without a
                    // -vNN qualifier always pass.
                    if (!e.getName().startsWith("res/") || e.isDirectory() || v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path out = res.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    // The copy relies on resOut having been wiped at the start, so the target path
                    // does not exist yet.
                    Files.copy(z.getInputStream(e), out);
                    // Macros are read from the original text because fixXml later strips the macro
                    // definitions.
                    if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) collectMacros(Files.readString(out));
                }
                if (Files.isDirectory(res.resolve("res"))) cmd.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        // This pass runs after every AAR is copied, so an @macro reference in one library can
        // resolve to a macro defined in another.
        try (Stream<Path> s = Files.walk(resOut)) {
            for (Path p : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()))
                Files.writeString(p, fixXml(Files.readString(p), p.getParent().getFileName().toString().startsWith("values")));
        }
        Process proc = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output is shown through inheritIO; a non-zero exit aborts before any R class or
        // config is written.
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> values = new HashMap<>();
        // The split limit of 4 keeps the value whole even when it contains spaces, as a styleable
        // array such as "{ 0x1, 0x2 }" does.
        for (String line : Files.readAllLines(aaptOut.resolve("R.txt"))) values.put(key(line), line.split(" ", 4)[3]);
        // Each library package gets its own names paired with the ids aapt assigned for the merged
        // resources.
        for (var lib : libs.entrySet()) writeR(gen, lib.getKey(), lib.getValue(), values);
        String manifest = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
            + "\nandroid_resource_apk=" + aaptOut.resolve("resources.ap_").toAbsolutePath()
            + "\nandroid_custom_package=" + attr(manifest, "package") + "\n");
    }

    /**
     * Returns the .aar files sorted by path, so the -S order and the unpack order are repeatable;
     * a missing directory gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order lists children before their parent directory, so each directory is already
        // empty when it is deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
    }

    static String text(ZipFile z, String name) throws IOException {
        ZipEntry e = z.getEntry(name);
        // A missing entry gives "" rather than null.
        return e == null ? "" : new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    static String attr(String xml, String name) {
        // Returns the first match only, e.g. attr(xml, "package") reads the first package="..." in
        // the text.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException("no " + name);
        return m.group(1);
    }

    /**
     * "int id foo 0x7f010001" gives "id foo", the key that joins a library's R.txt lines to the
     * app's.
     */
    static String key(String rLine) { String[] f = rLine.split(" "); return f[1] + " " + f[2]; }

    /** classes.jar and libs/*.jar of an AAR into dir; material-calendarview's support classes are renamed to androidx. */
    static void unpackClasses(Path aar, Path dir) throws IOException {
        // Decided by a file-name prefix; only .class entries of matching AARs are rewritten, and
        // all other entries are copied byte for byte.
        boolean support = aar.getFileName().toString().startsWith("material-calendarview");
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Only classes.jar and jars directly inside libs/ are expanded; deeper jars are
                // ignored.
                if (!e.getName().equals("classes.jar") && !e.getName().matches("libs/[^/]+\\.jar")) continue;
                ZipInputStream jar = new ZipInputStream(z.getInputStream(e));
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    if (c.isDirectory()) continue;
                    Path out = dir.resolve(c.getName());
                    Files.createDirectories(out.getParent());
                    byte[] b = jar.readAllBytes();
                    // Files.write truncates an existing file, so when two jars hold the same class
                    // path, the one unpacked later in sorted order wins.
                    Files.write(out, support && c.getName().endsWith(".class") ? renameSupport(b) : b);
                }
            }
        }
    }

    /** Rewrites the Utf8 entries of a class file's constant pool; the rest is copied unchanged. */
    static byte[] renameSupport(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One readLong consumes the 4-byte magic and the two 2-byte version numbers together.
        out.writeLong(in.readLong()); // magic and version
        // The count is one more than the number of pool slots, since indices start at 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                // ISO-8859-1 maps each byte to one char, so the written length equals the byte
                // count; e.g. "Landroid/support/v4/view/ViewPager;" (35) becomes
                // "Landroidx/viewpager/widget/ViewPager;" (37).
                String s = new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.ISO_8859_1);
                for (String[] r : SUPPORT) s = s.replace(r[0], r[1]);
                out.writeShort(s.length());
                out.write(s.getBytes(StandardCharsets.ISO_8859_1));
                continue;
            }
            // Class, String, MethodType, Module and Package take 2 bytes, MethodHandle 3, Long and
            // Double 8; every other tag is read as 4.
            int size = switch (tag) { case 7, 8, 16, 19, 20 -> 2; case 15 -> 3; case 5, 6 -> 8; default -> 4; };
            out.write(in.readNBytes(size));
            // Long and Double occupy two pool slots, so the index skips one.
            if (tag == 5 || tag == 6) i++;
        }
        // Access flags, fields, methods and attributes are copied unchanged; their pool indices
        // stay valid because only string contents changed.
        in.transferTo(out);
        return bytes.toByteArray();
    }

    static void collectMacros(String xml) {
        // Only macros whose body holds no child element match.
        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    /** Rewrites aapt2-only resource syntax into what Debian's aapt accepts. */
    static String fixXml(String xml, boolean values) {
        // Repeats until nothing changes, so a macro whose body is another @macro reference
        // resolves fully over several passes.
        for (String before = null; !xml.equals(before); ) {
            before = xml;
            xml = Pattern.compile("@macro/([\\w.]+)").matcher(xml).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
        }
        // Applies to every XML: "@id/ becomes "@+id/ so the id is declared where it is referenced,
        // and any android:lStar attribute is removed.
        xml = xml.replace("\"@id/", "\"@+id/").replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        if (!values) return xml;
        // Example: <dimen name="x">50%</dimen> becomes <item type="dimen" name="x">50%</item>;
        // format is removed from android: attrs whether it comes before or after the name.
        xml = xml.replaceAll("<macro [^>]*>[^<]*</macro>", "")
            .replaceAll("<id name=", "<item type=\"id\" name=")
            .replaceAll("<attr name=\"android:lStar\"[^>]*/>", "")
            .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
            .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
            .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
            .replaceAll("<dimen (name=\"[^\"]+\")>([^<]*%)</dimen>", "<item type=\"dimen\" $1>$2</item>");
        return xml;
    }

    /** A library package's R: the names from its R.txt, the values aapt gave them. */
    static void writeR(Path gen, String pkg, Map<String, String> lines, Map<String, String> values) throws IOException {
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        String type = null;
        for (String line : lines.values()) {
            // f[0] is the Java type, f[1] the resource type that names the nested class, and f[2]
            // the field name.
            String[] f = line.split(" ", 4);
            String value = values.get(f[1] + " " + f[2]);
            // Example: a name "Foo_android_lStar" with no id of its own takes the value of
            // "Foo_lStar".
            if (value == null && f[2].endsWith("_android_lStar")) value = values.get(f[1] + " " + f[2].replace("_android_lStar", "_lStar"));
            // Names with no id in the app's R.txt are left out, so a type whose names are all
            // missing gets no nested class.
            if (value == null) continue;
            if (!f[1].equals(type)) {
                // Closes the previous nested class before opening the next one, which works
                // because lines arrive grouped by type.
                src.append(type == null ? "" : "    }\n").append("    public static final class ").append(f[1]).append(" {\n");
                type = f[1];
            }
            src.append("        public static final ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        // The last nested class is closed only if one was opened; if no name had an id, the output
        // is an empty R.
        Files.writeString(file, src.append(type == null ? "" : "    }\n").append("}\n"));
    }
}
