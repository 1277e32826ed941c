// The build's Android step, run by exec-maven-plugin as a JDK single-file program:
//   java build-tools/AndroidPrep.java <basedir> <package> <framework-res.apk> <android-all.jar>
// 1. copies src/main/java, less the paths in pending-sources.txt, and stubs/ into target/generated-sources/main;
// 2. explodes the classes of the AARs (target/aars/main: main, target/aars/all: also test) into the class folders;
// 3. copies the AARs' res/ to target/android/res, rewritten to what Debian's aapt (v1, API 29) reads;
// 4. runs aapt on the manifest, src/main/res and the AARs' res, writing target/android/resources.ap_;
// 5. writes R.java for the app and for each AAR package from aapt's R.txt;
// 6. writes Robolectric's test_config.properties.
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidPrep {
    static Path base, target;
    static String appPackage;
    static final Set<String> framework = new HashSet<>();
    static final Map<String, String> macros = new HashMap<>();
    static final Set<String> definedAttrs = new HashSet<>();
    static final Set<String> libArrays = new HashSet<>();
    static final Set<String> formatted = new HashSet<>();
    static final Pattern FRAMEWORK_REF = Pattern.compile("[@?]\\*?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        appPackage = args[1];
        Path frameworkApk = Paths.get(args[2]);
        Path androidAll = Paths.get(args[3]);
        target = base.resolve("target");
        copySources();
        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(target.resolve("aars/all")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
        // Class folders start empty, so that no class of an earlier build (a removed or changed
        // declaration) stands beside the new one on the compilers' class path.
        for (String dir : List.of("classes", "test-classes", "kotlin-classes", "kotlin-test-classes")) {
            deleteTree(target.resolve(dir));
        }
        explode(mainAars, target.resolve("classes"));
        explode(testAars, target.resolve("test-classes"));
        Path android = target.resolve("android");
        String stamp = stamp(mainAars);
        Path stampFile = android.resolve("stamp.txt");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)
                || !Files.exists(target.resolve("generated-sources/aapt"))) {
            resources(mainAars, frameworkApk, androidAll, android);
            Files.writeString(stampFile, stamp);
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    // -- 1. sources -------------------------------------------------------------------------------

    static void copySources() throws IOException {
        Set<String> pending = new HashSet<>();
        Path list = base.resolve("pending-sources.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) pending.add(line);
            }
        }
        Path out = target.resolve("generated-sources/main");
        deleteTree(out);
        for (Path root : List.of(base.resolve("src/main/java"), base.resolve("stubs"))) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (pending.contains(rel)) continue;
                    Path dest = out.resolve(root.relativize(p));
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    // -- 2. classes -------------------------------------------------------------------------------

    static void explode(List<Path> aars, Path into) throws IOException {
        Files.createDirectories(into);
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), into);
                    }
                }
            }
        }
    }

    static void unjar(InputStream in, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path dest = into.resolve(n);
            Files.createDirectories(dest.getParent());
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // -- 3. to 5. resources -----------------------------------------------------------------------

    static String stamp(List<Path> aars) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path aar : aars) sb.append(aar.getFileName()).append('\n');
        for (Path root : List.of(base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("build-tools/AndroidPrep.java"))) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile).sorted()::iterator) {
                    sb.append(base.relativize(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis())
                            .append(' ').append(Files.size(p)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    static void resources(List<Path> aars, Path frameworkApk, Path androidAll, Path android) throws Exception {
        deleteTree(android);
        Files.createDirectories(android);
        readFramework(frameworkApk);
        // Library packages and their own R.txt; res copied in AAR order.
        Map<String, Set<String>> libSymbols = new TreeMap<>();
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--max-res-version", "29", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkApk.toString(), "-S", base.resolve("src/main/res").toString()));
        List<Map<String, byte[]>> resSets = new ArrayList<>();
        List<String> resNames = new ArrayList<>();
        for (Path aar : aars) {
            Map<String, byte[]> res = new TreeMap<>();
            String pkg = null;
            String rtxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.startsWith("res/") && !e.isDirectory()) res.put(n.substring(4), zip.getInputStream(e).readAllBytes());
                    else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) rtxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (pkg != null && rtxt != null && !rtxt.isBlank() && !pkg.equals(appPackage)) {
                Set<String> syms = libSymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>());
                for (String line : rtxt.split("\n")) {
                    String[] f = line.trim().split(" ");
                    if (f.length >= 3) syms.add(f[1] + " " + f[2]);
                    if (f.length >= 3 && f[0].equals("int[]")) libArrays.add(f[1] + " " + f[2]);
                }
            }
            if (!res.isEmpty()) {
                resSets.add(res);
                resNames.add(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            }
        }
        for (Map<String, byte[]> res : resSets) {
            for (Map.Entry<String, byte[]> e : res.entrySet()) {
                if (e.getKey().startsWith("values") && e.getKey().endsWith(".xml")) collectMacros(e.getValue());
            }
        }
        for (int i = 0; i < resSets.size(); i++) {
            Path dir = android.resolve(String.format("res/%03d-%s", i, resNames.get(i)));
            boolean any = false;
            for (Map.Entry<String, byte[]> e : resSets.get(i).entrySet()) {
                String rel = e.getKey();
                String folder = rel.substring(0, rel.indexOf('/'));
                Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                byte[] data = e.getValue();
                if (rel.endsWith(".xml")) data = rewrite(folder, data);
                if (data == null) continue;
                Path dest = dir.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.write(dest, data);
                any = true;
            }
            if (any) {
                aapt.add("-S");
                aapt.add(dir.toString());
            }
        }
        Path junk = android.resolve("aapt-java");
        Files.createDirectories(junk);
        aapt.addAll(List.of("-F", android.resolve("resources.ap_").toString(), "-J", junk.toString(),
                "--output-text-symbols", android.toString()));
        Files.writeString(android.resolve("aapt-command.txt"), String.join(" ", aapt));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: see the messages above");
        writeR(android.resolve("R.txt"), libSymbols, androidAll, android);
    }

    static void readFramework(Path apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) framework.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.waitFor();
    }

    static void collectMacros(byte[] data) throws Exception {
        Document doc = parse(data);
        NodeList list = doc.getDocumentElement().getElementsByTagName("macro");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            macros.put(m.getAttribute("name"), m.getTextContent().trim());
        }
        NodeList attrs = doc.getDocumentElement().getElementsByTagName("attr");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element a = (Element) attrs.item(i);
            if (a.hasAttribute("format") || !children(a).isEmpty()) formatted.add(a.getAttribute("name"));
        }
    }

    static Document parse(byte[] data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    static String expandMacros(String s) {
        for (int round = 0; round < 10 && s.contains("@macro/"); round++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    /** True when the text names a framework resource or attribute that API 29's framework lacks. */
    static boolean namesMissingFramework(String s) {
        Matcher m = FRAMEWORK_REF.matcher(s);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (s.charAt(m.start()) == '?' && m.group(1) == null) type = "attr";
            if (!framework.contains(type + "/" + m.group(2))) return true;
        }
        return false;
    }

    static byte[] rewrite(String folder, byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.contains("@macro/")) data = expandMacros(text).getBytes(StandardCharsets.UTF_8);
        Document doc = parse(data);
        Element root = doc.getDocumentElement();
        if (folder.startsWith("values")) rewriteValues(doc, root);
        else rewriteElement(root, folder.startsWith("layout"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    static void rewriteElement(Element e, boolean layout) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && !framework.contains("attr/" + a.getLocalName())
                    || namesMissingFramework(a.getValue())) {
                e.removeAttributeNode(a);
            } else if (layout && a.getValue().startsWith("@id/")) {
                a.setValue("@+id/" + a.getValue().substring(4));
            }
        }
        for (Element child : children(e)) rewriteElement(child, layout);
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static void rewriteValues(Document doc, Element root) {
        for (Element e : children(root)) {
            String tag = e.getTagName();
            if (tag.equals("macro")) {
                root.removeChild(e);
            } else if (tag.equals("id")) {
                Element item = doc.createElement("item");
                item.setAttribute("type", "id");
                item.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(item, e);
            } else if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                e.getOwnerDocument().renameNode(e, null, "item");
                e.setAttribute("type", "dimen");
                e.setAttribute("format", "fraction");
            } else if (tag.equals("attr")) {
                // A top-level declaration clashes with the definition (with a format) in another library.
                boolean bare = !e.hasAttribute("format") && children(e).isEmpty();
                String name = e.getAttribute("name");
                if (bare && formatted.contains(name) || !bare && definedAttrs.contains(name) || !keepAttr(e)) {
                    root.removeChild(e);
                }
            } else if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                for (Element a : children(e)) {
                    if (!a.getTagName().equals("attr") || !seen.add(a.getAttribute("name")) || !keepAttr(a)) e.removeChild(a);
                }
            } else if (tag.equals("style") || tag.endsWith("array")) {
                for (Element item : children(e)) {
                    String name = item.getAttribute("name");
                    if (name.startsWith("android:") && !framework.contains("attr/" + name.substring(8))
                            || namesMissingFramework(item.getTextContent())) {
                        e.removeChild(item);
                    }
                }
                if (namesMissingFramework(e.getAttribute("parent"))) root.removeChild(e);
            } else if (namesMissingFramework(e.getTextContent())) {
                root.removeChild(e);
            }
        }
    }

    /** Framework attributes lose their format (and go if API 29 lacks them); other attributes are defined once. */
    static boolean keepAttr(Element a) {
        String name = a.getAttribute("name");
        boolean defines = a.hasAttribute("format") || !children(a).isEmpty();
        if (name.startsWith("android:")) {
            if (!framework.contains("attr/" + name.substring(8))) return false;
            strip(a);
        } else if (defines && !definedAttrs.add(name)) {
            strip(a);
        }
        return true;
    }

    static void strip(Element a) {
        a.removeAttribute("format");
        for (Element c : children(a)) a.removeChild(c);
    }

    // -- R classes --------------------------------------------------------------------------------

    static void writeR(Path rtxt, Map<String, Set<String>> libSymbols, Path androidAll, Path android) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();   // "type name" -> value text
        for (String line : Files.readAllLines(rtxt)) {
            Matcher m = Pattern.compile("^int(\\[\\])? (\\w+) (\\w+) (.*)$").matcher(line.trim());
            if (m.matches()) values.put(m.group(2) + " " + m.group(3), m.group(4).trim());
        }
        restoreFrameworkAttrs(values, libSymbols, androidAll);
        Path out = target.resolve("generated-sources/aapt");
        deleteTree(out);
        writeRClass(out, appPackage, values.keySet(), values, null);
        List<String> absent = new ArrayList<>();
        for (Map.Entry<String, Set<String>> lib : libSymbols.entrySet()) {
            writeRClass(out, lib.getKey(), lib.getValue(), values, absent);
        }
        Files.write(android.resolve("absent-symbols.txt"), absent);
    }

    /**
     * Styleable entries of framework attributes that API 29 lacks (android:lStar and the like) were dropped from the
     * res; they are put back into the styleable arrays with their real ids, so the indices match the runtime's.
     */
    static void restoreFrameworkAttrs(Map<String, String> values, Map<String, Set<String>> libSymbols, Path androidAll)
            throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, loader);
            for (var f : attr.getFields()) ids.put(f.getName(), f.getInt(null));
        }
        Set<String> wanted = new TreeSet<>();
        for (Set<String> syms : libSymbols.values()) wanted.addAll(syms);
        for (String key : wanted) {
            if (!key.startsWith("styleable ") || values.containsKey(key)) continue;
            String entry = key.substring(10);
            int at = entry.indexOf("_android_");
            if (at < 0) continue;
            String styleable = entry.substring(0, at);
            Integer id = ids.get(entry.substring(at + 9));
            String arrayKey = "styleable " + styleable;
            if (id == null || !values.containsKey(arrayKey)) continue;
            // Current entries of the styleable, by index.
            List<Integer> array = parseArray(values.get(arrayKey));
            Map<Integer, String> byIndex = new HashMap<>();
            for (Map.Entry<String, String> v : values.entrySet()) {
                if (v.getKey().startsWith(arrayKey + "_") && !v.getValue().startsWith("{")
                        && arrayKey.equals(owner(values, v.getKey()))) byIndex.put(Integer.parseInt(v.getValue()), v.getKey());
            }
            List<Object[]> entries = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) entries.add(new Object[]{array.get(i), byIndex.get(i)});
            entries.add(new Object[]{id, key});
            entries.sort(Comparator.comparingLong(o -> Integer.toUnsignedLong((Integer) o[0])));
            StringBuilder sb = new StringBuilder("{ ");
            for (int i = 0; i < entries.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(String.format("0x%08x", (Integer) entries.get(i)[0]));
                if (entries.get(i)[1] != null) values.put((String) entries.get(i)[1], Integer.toString(i));
            }
            values.put(arrayKey, sb.append(" }").toString());
        }
    }

    /** The styleable array with the longest name that the given entry key extends. */
    private static String owner(Map<String, String> values, String key) {
        String best = null;
        for (Map.Entry<String, String> v : values.entrySet()) {
            if (v.getValue().startsWith("{") && key.startsWith(v.getKey() + "_")
                    && (best == null || v.getKey().length() > best.length())) best = v.getKey();
        }
        return best;
    }

    static List<Integer> parseArray(String text) {
        List<Integer> out = new ArrayList<>();
        for (String s : text.replaceAll("[{}\\s]", "").split(",")) if (!s.isEmpty()) out.add(Integer.decode(s));
        return out;
    }

    static void writeRClass(Path out, String pkg, Collection<String> keys, Map<String, String> values, List<String> absent)
            throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        for (String key : keys) {
            String[] tn = key.split(" ");
            String value = values.get(key);
            if (value == null) {
                if (absent != null) absent.add(pkg + " " + key);
                value = libArrays.contains(key) ? "{ }" : "0";
            }
            String decl = value.startsWith("{")
                    ? "public static final int[] " + tn[1] + " = " + value + ";"
                    : "public static final int " + tn[1] + " = " + value + ";";
            byType.computeIfAbsent(tn[0], k -> new ArrayList<>()).add(decl);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> t : byType.entrySet()) {
            sb.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (String d : t.getValue()) sb.append("        ").append(d).append('\n');
            sb.append("    }\n");
        }
        sb.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }
}
