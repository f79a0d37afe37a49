/*
 * Tests BuildAction end to end on a throwaway Android module. Each test builds the same small
 * project, sets the static projectName and the system properties that main reads, runs main, and
 * checks the files it leaves behind. The checks cover the package rename, every key written into
 * build.gradle, and how failures and edge cases leave the tree. The @After method clears the
 * shared static field and properties so one test's settings cannot leak into the next.
 */
package com.tencent.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs BuildAction.main on a small Android project, as the build server does. */
public class BuildActionTest {

    /**
     * Seventeen keys that each get a property in setup and a line in build.gradle; the checks
     * expect main to write exactly one line for each.
     */
    private static final String[] KEYS = {"MEIZU_APPKEY", "MEIZU_APPID", "XIAOMI_APPID", "XIAOMI_APPKEY",
            "OPPO_APPKEY", "OPPO_APPID", "OPPO_APPSECRET", "VIVO_APPKEY", "VIVO_APPID", "app_name",
            "application_number", "regist_code", "api_base_url", "oss_base_url", "base_h5_url",
            "oss_h5_base_url", "pns_secret_key"};

    /**
     * Gives every test a fresh directory, deleted afterwards, so renames from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The module directory, root/demo/app, where every fixture file is written and read.
     */
    private Path app;

    @Before
    public void makeProject() throws IOException {
        Path root = tmp.getRoot().toPath().resolve("project");
        // The middle folder matches the projectName property "demo" set below.
        app = root.resolve("demo/app");
        write("src/main/java/com/a/b/App.java", "package com.a.b;\n\nimport com.a.b.ui.Badge;\n\npublic class App {}\n");
        write("src/main/java/com/a/b/ui/Badge.java", "package com.a.b.ui;\n\npublic class Badge {}\n");
        write("src/main/res/layout/main.xml", "<com.a.b.ui.Badge android:id=\"@+id/badge\" />\n");
        write("schemas/com.a.b.db.AppDatabase/1.json", "{}\n");
        write("src/main/AndroidManifest.xml", "<manifest package=\"com.a.b\" />\n");
        write("proguard-rules.pro", "-keep class com.a.b.** { *; }\n");
        // Each key starts as `key : "old",` so the checks can tell a rewritten value from an
        // untouched one.
        StringBuilder gradle = new StringBuilder("android {\n    defaultConfig {\n        applicationId \"com.a.b\"\n");
        for (String key : KEYS) {
            gradle.append("        ").append(key).append(" : \"old\",\n");
        }
        write("build.gradle", gradle.append("    }\n}\n").toString());

        // A static field, so reset must restore it or later tests would run against this deleted
        // folder.
        BuildAction.projectName = root.toString();
        System.setProperty("oldPackageName", "com.a.b");
        System.setProperty("packageName", "com.x.y");
        System.setProperty("projectName", "demo");
        for (String key : KEYS) {
            // The padding spaces are deliberate; the assertions expect the written value without
            // them, e.g. "app-name-1".
            System.setProperty(key, " " + value(key) + " ");
        }
    }

    @After
    public void reset() {
        // Puts back the value the later tests are expected to start from.
        BuildAction.projectName = "project";
        for (String name : new String[]{"oldPackageName", "packageName", "projectName"}) {
            System.clearProperty(name);
        }
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    @Test
    public void renamesPackageAndWritesEveryKey() throws Exception {
        BuildAction.main(new String[0]);

        // The old package folder must be gone, not merely copied.
        assertFalse(Files.exists(app.resolve("src/main/java/com/a/b")));
        assertEquals("package com.x.y;\n\nimport com.x.y.ui.Badge;\n\npublic class App {}\n",
                read("src/main/java/com/x/y/App.java"));
        assertEquals("package com.x.y.ui;\n\npublic class Badge {}\n", read("src/main/java/com/x/y/ui/Badge.java"));
        assertEquals("<com.x.y.ui.Badge android:id=\"@+id/badge\" />\n", read("src/main/res/layout/main.xml"));
        assertEquals("<manifest package=\"com.x.y\" />\n", read("src/main/AndroidManifest.xml"));
        assertEquals("-keep class com.x.y.** { *; }\n", read("proguard-rules.pro"));
        assertEquals("{}\n", read("schemas/com.x.y.db.AppDatabase/1.json"));
        // The Room-style schema folder, named after the package, is expected to be renamed too.
        assertFalse(Files.exists(app.resolve("schemas/com.a.b.db.AppDatabase")));

        String gradle = read("build.gradle");
        assertTrue(gradle.contains("applicationId \"com.x.y\""));
        for (String key : KEYS) {
            // Keys and values contain no regex metacharacters, so they match literally; spaces
            // around the colon and the trailing comma are optional.
            Pattern line = Pattern.compile(key + " *: *\"" + value(key) + "\",?");
            // Exactly one line per key proves main replaces the old line rather than adding a
            // second one.
            assertEquals(key, 1, gradle.lines().filter(l -> l.contains(key)).count());
            assertTrue(key, gradle.lines().anyMatch(l -> line.matcher(l).matches()));
        }
    }

    @Test
    public void samePackageChangesNoFile() throws Exception {
        System.setProperty("packageName", "com.a.b");
        Map<String, String> before = snapshot();

        BuildAction.main(new String[0]);

        // Any rename, new file or changed content would make the path-to-content maps differ.
        assertEquals(before, snapshot());
    }

    @Test
    public void missingValueStillRenamesButWritesNoKey() throws Exception {
        String gradle = read("build.gradle");
        System.clearProperty("OPPO_APPSECRET");

        BuildAction.main(new String[0]);

        assertTrue(Files.exists(app.resolve("src/main/java/com/x/y/App.java")));
        // The only change allowed is the package swap, so not one key is written when any value is
        // missing.
        assertEquals(gradle.replace("com.a.b", "com.x.y"), read("build.gradle"));
    }

    @Test
    public void missingSchemasFolderStillDoesTheRest() throws Exception {
        Files.delete(app.resolve("schemas/com.a.b.db.AppDatabase/1.json"));
        Files.delete(app.resolve("schemas/com.a.b.db.AppDatabase"));
        Files.delete(app.resolve("schemas"));

        BuildAction.main(new String[0]);

        assertEquals("package com.x.y.ui;\n\npublic class Badge {}\n", read("src/main/java/com/x/y/ui/Badge.java"));
        assertEquals("<manifest package=\"com.x.y\" />\n", read("src/main/AndroidManifest.xml"));
        // Pins the exact spacing main writes, two spaces before the colon.
        assertTrue(read("build.gradle").contains("pns_secret_key  : \"" + value("pns_secret_key") + "\""));
    }

    @Test
    public void missingOldPackageThrowsBeforeTouchingFiles() throws Exception {
        System.clearProperty("oldPackageName");
        // Main must fail with no property set and must not have moved or edited anything first.
        assertMainThrowsChangingNothing(NullPointerException.class);
    }

    @Test
    public void occupiedNewPackageFolderStopsBeforeRewriting() throws Exception {
        // A file already in the target package folder must stop the run before any rewrite.
        write("src/main/java/com/x/y/Old.java", "package com.x.y;\n");
        assertMainThrowsChangingNothing(IOException.class);
    }

    @Test
    public void unreadableFileFailsTheRun() throws Exception {
        // A symbolic link to a path that does not exist fails when read, making the package
        // rewrite throw.
        Files.createSymbolicLink(app.resolve("src/main/java/com/a/b/Gen.java"), app.resolve("missing"));
        assertThrows("the package rewrite", IOException.class, () -> BuildAction.main(new String[0]));
        // With build.gradle gone, a direct call with seventeen values must throw instead of
        // silently skipping.
        Files.delete(app.resolve("build.gradle"));
        assertThrows("the key writes", IOException.class, () -> BuildAction.setBuildGradle(
                "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a", "a"));
    }

    /**
     * Takes the snapshot before the call so the comparison shows whether the failed run had
     * already changed anything.
     */
    private void assertMainThrowsChangingNothing(Class<? extends Throwable> type) throws IOException {
        Map<String, String> before = snapshot();
        assertThrows(type, () -> BuildAction.main(new String[0]));
        assertEquals(before, snapshot());
    }

    private static String value(String key) {
        // For example "app_name" gives "app-name-1", unique per key and free of spaces.
        return key.toLowerCase().replace('_', '-') + "-1";
    }

    private void write(String path, String text) throws IOException {
        Path file = app.resolve(path);
        // Creates any missing parent folders so deep package paths can be written in one call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private String read(String path) throws IOException {
        return Files.readString(app.resolve(path));
    }

    private Map<String, String> snapshot() throws IOException {
        // The walk stream holds open directory handles, so try-with-resources closes it.
        try (Stream<Path> files = Files.walk(app)) {
            Map<String, String> out = new TreeMap<>();
            for (Path file : files.collect(Collectors.toList())) {
                // Directories map to an empty string, so a leftover empty folder still counts as a
                // change; the module itself appears under the empty path.
                out.put(app.relativize(file).toString(), Files.isDirectory(file) ? "" : Files.readString(file));
            }
            return out;
        }
    }
}
