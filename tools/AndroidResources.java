/*
 * Runs in a fixed order. Each listed AAR is unpacked under target/aar, its jars are merged into
 * target/classes, and its values files are patched before its res/ joins the aapt command;
 * SERVICES carries service files across all jars of the run so later copies append. The app's res/
 * is copied to target/app-res, so that a public.xml pinning the ids from both committed R.java
 * files can be added without writing into src. Only after aapt has run can checkIds compare aapt's
 * app R with those ids; that R is then deleted, and a properties file naming the manifest,
 * resource APK and package is written under test-classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: puts the classes of every AAR dependency into
 * target/classes, then builds the app's resources together with the AARs' res/ into
 * target/resources.ap_ with Debian's aapt. The ids of the two committed R classes are pinned
 * with a generated public.xml and checked against what aapt gave. The library R classes aapt
 * writes are compiled; the app's own generated R is not (the committed ones are).
 *
 * Usage: java tools/AndroidResources.java BASEDIR AAR_LIST_FILE FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /**
     * The app's own package: an AAR declaring it is left out of --extra-packages, and aapt's R for
     * it is the one that is checked and then deleted.
     */
    static final String APP_PACKAGE = "com.jalvaren.help911";
    /**
     * Matches a nested class line such as "public static final class string {" and gives the
     * resource type. The outer "public final class R" lacks static, so it never matches.
     */
    static final Pattern R_TYPE = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Reads committed R fields written in decimal on one line, e.g. "public static int app_name =
     * 2131361792;". Final or hex fields and int[] styleables are not matched.
     */
    static final Pattern R_FIELD = Pattern.compile("public static int (\\w+) = (\\d+);");
    /**
     * Opening tag of a named value: group 1 is the tag, group 3 the name, and groups 2 and 4 the
     * attributes around the name. Alternation order lets string-array win over string.
     * <declare-styleable> and plain <id> tags are not listed.
     */
    static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|bool|integer|array|style|attr|plurals|drawable|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>?");
    /** Service descriptor files already written in this run; later jars append to them. */
    private static final Set<Path> SERVICES = new HashSet<>();

    /**
     * Arguments: base dir, a file of AAR paths joined by the platform path separator, and the
     * framework APK for aapt -I. target/classes is added to, never cleared.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarDir = target.resolve("aar");
        Path gen = target.resolve("generated-sources/aapt");
        Path appRes = target.resolve("app-res");
        Files.createDirectories(classes);
        // Generated sources and the copied res are rebuilt each run, so a resource removed from
        // res/ or an AAR does not linger.
        deleteTree(gen);
        deleteTree(appRes);
        deleteTree(target.resolve("generated-sources/annotations")); // javac's processors write it anew
        Files.createDirectories(gen);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        String list = Files.readString(Paths.get(args[1])).trim();
        // An empty list file gives no AARs rather than one empty path.
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            Path aarPath = Paths.get(aar);
            Path out = aarDir.resolve(aarPath.getFileName().toString().replaceAll("\\.aar$", ""));
            deleteTree(out);
            unzip(aarPath, out, null);
            for (Path jar : jarsOf(out)) {
                // From the jars, META-INF is dropped except service descriptors and .kotlin_module
                // files. For example, META-INF/MANIFEST.MF is skipped and META-INF/services/x is
                // kept.
                unzip(jar, classes, name -> !name.startsWith("META-INF/") || name.startsWith("META-INF/services/") || name.endsWith(".kotlin_module"));
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // Each library package becomes an --extra-packages entry, so aapt writes an R
                // class for it too.
                if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
            }
            Path res = out.resolve("res");
            // A res/ with no file at any depth is not passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                rewriteIds(res);
                resDirs.add(res.toString());
            }
        }

        copyTree(base.resolve("src/main/res"), appRes);
        Map<String, Map<String, Integer>> committed = new TreeMap<>();
        // Both committed R files fill one type-to-name map; a name present in both keeps the
        // second file's id.
        readR(base.resolve("src/main/java/com/jalvaren/help911/core/R.java"), committed);
        readR(base.resolve("src/main/java/com/jalvaren/help911/R.java"), committed);
        Map<String, Set<String>> defined = definedResources(appRes);
        writePublic(appRes, committed, defined);

        // -m writes R under package directories in -J. --auto-add-overlay lets later -S dirs add
        // resources the first lacks. The app's res comes first, so it wins over the libraries.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[2], "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", appRes.toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // The TreeSet makes the list sorted and free of duplicates; aapt takes it joined by
            // colons.
            cmd.add(String.join(":", packages));
        }
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Deleting aapt's app R after the check keeps javac from seeing a second class beside the
        // committed one.
        Path generatedAppR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        checkIds(generatedAppR, committed);
        Files.delete(generatedAppR);

        // Lands on the test classpath at com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Gives classes.jar if present, then each .jar directly under libs/.
     */
    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        Path libs = aar.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * A null filter takes every entry. An entry whose normalized path leaves out, such as ../x, is
     * skipped, and existing files are replaced.
     */
    static void unzip(Path zip, Path out, java.util.function.Predicate<String> filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.test(e.getName()))) continue;
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                // SERVICES.add is false once this run has written the path, so a second jar's list
                // is appended after a newline. The set starts empty, so a file left by an earlier
                // run is overwritten by the first copy.
                if (e.getName().startsWith("META-INF/services/") && !SERVICES.add(dest)) {
                    Files.write(dest, "\n".getBytes(), StandardOpenOption.APPEND);
                    Files.write(dest, in.readAllBytes(), StandardOpenOption.APPEND);
                    continue;
                }
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /** Old aapt rejects aapt2's {@code <id name="x"/>} in library values. */
    static void rewriteIds(Path res) throws IOException {
        // Only XML files directly in a values* folder of the unpacked AAR are touched. For
        // example, <id name="a"/> becomes <item type="id" name="a"/>, and a file is rewritten only
        // when it changed.
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(p);
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=");
                if (!fixed.equals(text)) Files.writeString(p, fixed);
            }
        }
    }

    /**
     * type is the latest class line seen, so each field lands under the class it sits in; fields
     * before any class line are ignored.
     */
    static void readR(Path file, Map<String, Map<String, Integer>> ids) throws IOException {
        String type = null;
        for (String line : Files.readAllLines(file)) {
            Matcher t = R_TYPE.matcher(line);
            if (t.find()) type = t.group(1);
            Matcher f = R_FIELD.matcher(line);
            if (type != null && f.find()) {
                ids.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Integer.valueOf(f.group(2)));
            }
        }
    }

    /** Every (type, name as in R) that the app's res/ defines. */
    static Map<String, Set<String>> definedResources(Path res) throws IOException {
        // The type is the folder name before its first '-': drawable-hdpi gives drawable, and
        // values-fr gives values. Outside values, each file yields one name cut at its first dot,
        // so ic_menu.9.png gives ic_menu.
        Map<String, Set<String>> defined = new TreeMap<>();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String dir = p.getParent().getFileName().toString();
                String type = dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(Files.readString(p));
                    while (m.find()) {
                        String kind = m.group(1);
                        if (kind.endsWith("-array")) kind = "array";
                        // Style items carry no type attribute and are skipped; <item type="dimen"
                        // name="x"> counts as dimen x.
                        if (kind.equals("item")) {
                            Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(2) + m.group(4));
                            if (!it.find()) continue;
                            kind = it.group(1);
                        }
                        // Names are stored as R spells them, so style Theme.App is recorded as
                        // Theme_App.
                        defined.computeIfAbsent(kind, k -> new TreeSet<>()).add(m.group(3).replace('.', '_'));
                    }
                } else {
                    String name = p.getFileName().toString();
                    name = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
                    defined.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
                }
            }
        }
        return defined;
    }

    /**
     * Every committed id is declared first, so each exists even if res/ never declares it. After
     * that, each committed resource that res/ defines gets a <public> tag with its committed
     * number.
     */
    static void writePublic(Path res, Map<String, Map<String, Integer>> committed,
                            Map<String, Set<String>> defined) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String name : committed.getOrDefault("id", Map.of()).keySet()) {
            xml.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
        }
        // The ids just declared count as defined, so each committed id gets its <public> number
        // below.
        defined.computeIfAbsent("id", k -> new TreeSet<>()).addAll(committed.getOrDefault("id", Map.of()).keySet());
        Map<String, String> styleNames = new HashMap<>();
        for (String file : listValues(res)) {
            Matcher m = Pattern.compile("<(?:style|string)\\b[^>]*\\bname=\"([^\"]+)\"").matcher(file);
            while (m.find()) styleNames.put(m.group(1).replace('.', '_'), m.group(1));
        }
        for (Map.Entry<String, Map<String, Integer>> type : committed.entrySet()) {
            Set<String> names = defined.getOrDefault(type.getKey(), Set.of());
            for (Map.Entry<String, Integer> e : type.getValue().entrySet()) {
                // Committed names that res/ no longer defines are left out. Styleable indexes are
                // always left out, since definedResources records no styleable type.
                if (!names.contains(e.getKey())) continue;
                String name = type.getKey().matches("style|string") ? styleNames.getOrDefault(e.getKey(), e.getKey()) : e.getKey();
                // For example, committed 2131361792 prints id="0x7f0a0000".
                xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                        type.getKey(), name, e.getValue()));
            }
        }
        xml.append("</resources>\n");
        // The copied res may have no values folder.
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/public.xml"), xml);
    }

    /**
     * Reads every .xml directly in a values* folder of the copied res into memory.
     */
    static List<String> listValues(Path res) throws IOException {
        List<String> texts = new ArrayList<>();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")
                    && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                texts.add(Files.readString(p));
            }
        }
        return texts;
    }

    /**
     * aapt writes hex fields such as "public static final int name=0x7f0a0000;". parseUnsignedInt
     * keeps any 8-digit hex from overflowing. A committed name aapt did not generate is not
     * reported; only differing numbers fail.
     */
    static void checkIds(Path generated, Map<String, Map<String, Integer>> committed) throws IOException {
        Map<String, Map<String, Integer>> given = new TreeMap<>();
        String type = null;
        Pattern field = Pattern.compile("public static final int (\\w+)\\s*=\\s*0x([0-9a-f]+);");
        for (String line : Files.readAllLines(generated)) {
            Matcher t = R_TYPE.matcher(line);
            if (t.find()) type = t.group(1);
            Matcher f = field.matcher(line);
            if (type != null && f.find()) {
                given.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Integer.parseUnsignedInt(f.group(2), 16));
            }
        }
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> t : committed.entrySet()) {
            for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
                Integer id = given.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
                if (id != null && !id.equals(e.getValue())) {
                    wrong.add(String.format("R.%s.%s: committed 0x%08x, aapt gave 0x%08x", t.getKey(), e.getKey(), e.getValue(), id));
                }
            }
        }
        // Lists each mismatch on its own line, so every wrong id shows in one failure.
        if (!wrong.isEmpty()) throw new IllegalStateException("resource ids differ from the committed R classes:\n" + String.join("\n", wrong));
    }

    /**
     * Files.walk yields a parent before its children, so directories exist before their files are
     * copied. A missing source is a no-op.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts a/b/c before a/b, so each directory is empty when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
