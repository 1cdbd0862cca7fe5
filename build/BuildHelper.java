import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build steps that Maven's plugins cannot do alone (JDK only, run with "java BuildHelper.java").
 *   unpack DIR OUT          unzip classes.jar and libs/*.jar of every AAR in DIR into OUT
 *   stable-ids R.java OUT IDS  write aapt2's stable-ids file and a values file declaring every R.id name
 *   check R.java GEN_R.java    fail when a linked resource's id differs from, or is missing in, R.java
 */
public class BuildHelper {
  /**
   * Prefix of every line written to the stable-ids file, in the form package:type/name = id.
   */
  private static final String PACKAGE = "jp.ralvinor.myschedule.woc2014";

  public static void main(String[] args) throws IOException {
    // Missing arguments end in an index exception; an unknown subcommand is rejected by name.
    switch (args[0]) {
      case "unpack" -> unpack(Paths.get(args[1]), Paths.get(args[2]));
      case "stable-ids" -> stableIds(Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
      case "check" -> check(Paths.get(args[1]), Paths.get(args[2]));
      default -> throw new IllegalArgumentException(args[0]);
    }
  }

  private static void unpack(Path dir, Path out) throws IOException {
    // A missing AAR directory is not an error; nothing is unpacked.
    if (!Files.isDirectory(dir)) return;
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
      for (Path aar : aars) {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
          for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            // Only the AAR's main classes.jar and jars directly or deeply under libs/ are
            // extracted; resources and manifests in the AAR are ignored.
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
              unzipJar(zip.getInputStream(entry), out);
            }
          }
        }
      }
    }
  }

  private static void unzipJar(InputStream in, Path out) throws IOException {
    ZipInputStream jar = new ZipInputStream(in);
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      // Directory entries need no copy because createDirectories below makes every parent, and
      // META-INF content is never copied.
      if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
      Path target = out.resolve(e.getName()).normalize();
      Files.createDirectories(target.getParent());
      // Files.copy reads the ZipInputStream only to the end of the current entry; REPLACE_EXISTING
      // lets a later jar overwrite a same-named class from an earlier one.
      Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** type -> (name -> id) of an R.java, styleable left out. */
  private static Map<String, Map<String, String>> readR(Path file) throws IOException {
    Map<String, Map<String, String>> types = new TreeMap<>();
    Pattern clazz = Pattern.compile("static final class (\\w+)");
    // Only hexadecimal literals are matched, so a field with a decimal or computed value is not
    // recorded.
    Pattern field = Pattern.compile("static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
    // Stays null until the first nested class line, so int fields before any class are skipped.
    String type = null;
    for (String line : Files.readAllLines(file)) {
      Matcher m = clazz.matcher(line);
      if (m.find()) {
        type = m.group(1);
        continue;
      }
      m = field.matcher(line);
      if (type != null && !type.equals("styleable") && m.find()) {
        // Lower-casing makes 0x7F0A0001 and 0x7f0a0001 compare equal in check.
        types.computeIfAbsent(type, t -> new TreeMap<>()).put(m.group(1), m.group(2).toLowerCase());
      }
    }
    return types;
  }

  private static void stableIds(Path rJava, Path out, Path idsXml) throws IOException {
    Map<String, Map<String, String>> types = readR(rJava);
    StringBuilder ids = new StringBuilder();
    for (Map.Entry<String, Map<String, String>> type : types.entrySet()) {
      for (Map.Entry<String, String> e : type.getValue().entrySet()) {
        ids.append(PACKAGE).append(':').append(type.getKey()).append('/').append(e.getKey())
            .append(" = ").append(e.getValue()).append('\n');
      }
    }
    Files.createDirectories(out.getParent());
    Files.writeString(out, ids);
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // With no id class in R.java the values file is written with an empty resources element.
    for (String name : types.getOrDefault("id", Map.of()).keySet()) {
      xml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
    }
    Files.createDirectories(idsXml.getParent());
    Files.writeString(idsXml, xml.append("</resources>\n"));
  }

  private static void check(Path given, Path linked) throws IOException {
    Map<String, Map<String, String>> want = readR(given);
    List<String> wrong = new ArrayList<>();
    readR(linked).forEach((type, fields) -> fields.forEach((name, id) -> {
      // A name absent from R.java gives null, which never equals the linked id, so it is reported
      // as "R.java has null".
      String expected = want.getOrDefault(type, Map.of()).get(name);
      if (!id.equals(expected)) {
        wrong.add(type + "/" + name + " linked as " + id + ", R.java has " + expected);
      }
    }));
    if (!wrong.isEmpty()) {
      wrong.forEach(System.err::println);
      // Exiting with status 1 fails the calling build step after all mismatches are printed.
      System.exit(1);
    }
  }
}
