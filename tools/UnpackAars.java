import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. Unpacks each AAR's classes.jar into the classes
 * folder, and writes the library's R class from its R.txt as a test source, each resource id a
 * distinct value (an AAR's R.txt gives 0 for all of them).
 * Arguments: the folder of AARs, the classes folder, the folder for the R sources.
 */
public class UnpackAars {

    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    private static int nextId = 0x7f000001;

    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        try (Stream<Path> aars = Files.list(Paths.get(args[0]))) {
            for (Path aar : (Iterable<Path>) aars.sorted()::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpack(zip, classes);
                    writeR(zip, Paths.get(args[2]));
                }
            }
        }
    }

    private static void unpack(ZipFile zip, Path classes) throws IOException {
        ZipEntry jar = zip.getEntry("classes.jar");
        if (jar == null) return;
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = classes.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !target.startsWith(classes)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void writeR(ZipFile zip, Path sources) throws IOException {
        String rTxt = read(zip, "R.txt").trim();
        Matcher manifest = PACKAGE.matcher(read(zip, "AndroidManifest.xml"));
        if (rTxt.isEmpty() || !manifest.find()) return;
        String pkg = manifest.group(1);
        // "int anim abc_fade_in 0x0", "int[] styleable ActionBar { 0x0, 0x101031f }" or
        // "int styleable ActionBar_background 0", grouped by type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rTxt.split("\n")) {
            String[] parts = line.trim().split(" ", 4);
            String value = parts[3];
            if (parts[0].equals("int[]")) {
                StringBuilder ids = new StringBuilder();
                for (String id : value.replaceAll("[{} ]", "").split(",")) {
                    ids.append(ids.length() == 0 ? "" : ", ").append(renumber(id));
                }
                value = "{ " + ids + " }";
            } else {
                value = renumber(value);
            }
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("    public static final ").append(parts[0]).append(' ')
                    .append(parts[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("  public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("  }\n");
        }
        Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.write(file, java.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Gives an id of 0x0 the next free id; the framework's own ids and styleable indexes stay. */
    private static String renumber(String id) {
        return id.equals("0x0") ? "0x" + Integer.toHexString(nextId++) : id;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) return "";
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
