/*
 * Unit tests for UpgradeHelper, run against a temporary product home. The helper methods make
 * empty jars with chosen manifest attributes, a .ppm holding only inf.xml, and a class path set
 * through the java.class.path property. os.name is also overwritten to reach the Windows form of
 * the command. These properties and the installer's static state outlive a single test, so restore
 * puts them back after each one.
 */
package com.zoho.tools.update.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeHelperTest {
    private static final String VERSION = "Implementation-Version";
    /**
     * Two preinstall classes and one postinstall class sit in NoContext, and Server has none, so
     * the order across both lists and an empty context can both be checked.
     */
    private static final String INF_XML = "<patch version=\"2051\">"
            + "<context name=\"NoContext\"><preinstall class=\"com/a/First.class\"/><preinstall class=\"com/a/Second.class\"/>"
            + "<postinstall class=\"com/a/Last.class\"/></context><context name=\"Server\"/></patch>";

    @TempDir
    Path home;

    /**
     * Read when each test instance is made, before any test changes them.
     */
    private final String classPath = System.getProperty("java.class.path");
    private final String osName = System.getProperty("os.name");

    @AfterEach
    void restore() {
        System.setProperty("java.class.path", classPath);
        System.setProperty("os.name", osName);
        // UpdateManagerUtil and UpdateManager keep static state, so a window, an inf.xml or a
        // class name left by one test would reach the next.
        UpdateManagerUtil.setParent(null);
        UpdateManagerUtil.setXmlData(null);
        UpdateManager.getUpdateState().setCurrentPrePostClassInProgress(null);
    }

    @Test
    void readsTheInstallerVersionFromItsManifest() throws IOException {
        // Implementation-Version wins over UpdateManager-Version and is trimmed. The older
        // attribute is the fallback, and a jar without either attribute, or a missing file, gives
        // -1.
        assertEquals("2051", UpgradeHelper.getSemanticUMVersion(jar("a.jar", VERSION, " 2051 ", "UpdateManager-Version", "2040")));
        Path oldJar = jar("b.jar", "UpdateManager-Version", "2040");
        assertEquals("2040", UpgradeHelper.getSemanticUMVersion(oldJar));
        assertEquals("-1", UpgradeHelper.getSemanticUMVersion(jar("c.jar")));
        assertEquals("-1", UpgradeHelper.getSemanticUMVersion(home.resolve("missing.jar")));
        assertEquals(2040, UpgradeHelper.getUpdateManagerVersion(oldJar.toFile()));
        assertEquals(-1, UpgradeHelper.getUpdateManagerVersion(home.resolve("c.jar").toFile()));
    }

    @Test
    void comparesVersionsPartByPart() {
        // Parts compare as numbers, not text, so 9 below 10 makes 1.10 higher. Equal is not higher
        // and an extra part is. The first part decides 2050 against 1.0, -1 loses to any version,
        // and a non-numeric part throws.
        assertTrue(UpgradeHelper.isNewUMVersionHigher("1.9", "1.10"));
        assertFalse(UpgradeHelper.isNewUMVersionHigher("1.10", "1.9"));
        assertFalse(UpgradeHelper.isNewUMVersionHigher("1.2", "1.2"));
        assertTrue(UpgradeHelper.isNewUMVersionHigher("1.2", "1.2.1"));
        assertTrue(UpgradeHelper.isNewUMVersionHigher("2050", "1.0"));
        assertFalse(UpgradeHelper.isNewUMVersionHigher("1.0", "2050"));
        assertTrue(UpgradeHelper.isNewUMVersionHigher("-1", "2025"));
        assertThrows(NumberFormatException.class, () -> UpgradeHelper.isNewUMVersionHigher("1.x", "1.2"));
    }

    @Test
    void findsTheNewerInstallerJarInThePatch() throws IOException {
        Properties p = properties();
        Path existing = jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2050");
        // The existing installer jar is picked out of a class path that also lists another jar.
        useClassPath(home.resolve("other.jar"), existing);
        assertEquals(existing.toFile(), UpgradeHelper.getExistingUMInstallerJarPath(p));
        // The backup folder is home/Patch/patchversion/context, built from the properties.
        assertEquals(Paths.get(home.toString(), "Patch", "2051", "NoContext").toString(), UpgradeHelper.getPatchBackupDir(p));
        Path newJar = jar(newJarName(), VERSION, "2051");
        // 2051 in the patch against 2050 running counts as a newer installer, and its path is kept
        // for getNewUMInstallerJarPath.
        assertTrue(UpgradeHelper.isInstallerJarModified(p));
        assertEquals(newJar, UpgradeHelper.getNewUMInstallerJarPath());
    }

    @Test
    void refusesATamperedInstallerJar() throws IOException {
        Properties p = properties();
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2050"));
        jar(newJarName(), VERSION, "2024");
        // Each call rewrites the same jar_new file. A version below 2025 is refused, the same
        // version with different bytes is refused, and an older version is simply not an upgrade.
        assertTrue(assertThrows(IllegalStateException.class, () -> UpgradeHelper.isInstallerJarModified(p)).getMessage().contains("less than 2025"));
        jar(newJarName(), VERSION, "2050", "Built-By", "someone else");
        assertTrue(assertThrows(IllegalStateException.class, () -> UpgradeHelper.isInstallerJarModified(p)).getMessage().contains("same with Jar diff"));
        jar(newJarName(), VERSION, "2049");
        assertFalse(UpgradeHelper.isInstallerJarModified(p));
    }

    @Test
    void tellsWhetherThisJvmRunsTheNewJar() {
        useClassPath(home.resolve("lib/AdventNetUpdateManagerInstaller.jar"));
        // Decided by the class path alone, so p may be null; only the second class path lists the
        // jar_new file.
        assertFalse(UpgradeHelper.isNewUMInstallerJarPresentInClassPath(null));
        useClassPath(home.resolve("other.jar"), home.resolve(newJarName()));
        assertTrue(UpgradeHelper.isNewUMInstallerJarPresentInClassPath(null));
    }

    @Test
    void buildsTheReInvokeCommandFromTheNewJar() throws IOException {
        Properties p = properties();
        Path other = home.resolve("other.jar");
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2030"), other);
        Path newJar = home.resolve(newJarName());
        List<String> command = UpgradeHelper.getReInvokePatchInstallCommands(p, newJar, null, null);
        assertEquals(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), command.get(0));
        // The new jar goes first, and the running installer jar is dropped from the rest of the
        // class path.
        assertEquals(Arrays.asList("-cp", newJar + File.pathSeparator + other), command.subList(1, 3));
        int mainClass = command.indexOf(UpdateManager.class.getName());
        // Values come from p and the statics in UpdateManager. -u defaults to conf and no mode
        // gives -c. ppmPath and the completed class stay null, as nothing in this JVM or this call
        // sets them. -option i is added although p holds no such value.
        assertEquals(Arrays.asList("-u", "conf", "-h", home.toString(), "-c", "-ppmPath", null, "-option", "i", "-alreadyCompletedPrePostClassName", null),
                command.subList(mainClass + 1, command.size()));
    }

    @Test
    void swapsTheJarFoldersLoadedAfterUpgrade() throws IOException {
        // The folders are relative to home, which is not the working folder here.
        Properties p = properties();
        // The folders are comma-separated and relative to home.
        p.setProperty("load.jarFolders.after.upgrade", "lib/ext,lib/gone");
        Path newJar = home.resolve(newJarName());
        Path newJarInFolder = home.resolve("lib/ext_new/sub/b.jar");
        Files.createDirectories(newJarInFolder.getParent());
        Files.createFile(newJarInFolder);
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2030"), home.resolve("lib/ext/a.jar"), home.resolve("lib/gone/c.jar"));
        List<String> command = UpgradeHelper.getReInvokePatchInstallCommands(p, newJar, null, null);
        // lib/ext has a lib/ext_new sibling, so a.jar is replaced by the jars found under it, sub
        // folders included, and these are appended at the end. lib/gone has no such sibling, so
        // c.jar stays where it was.
        assertEquals(String.join(File.pathSeparator, newJar.toString(), home.resolve("lib/gone/c.jar").toString(), newJarInFolder.toString()),
                command.get(2));
    }

    @Test
    void handsTheMigrationStatesOnInAFile() throws Exception {
        Properties p = properties();
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2050"));
        HashMap<String, String> states = new HashMap<>(Collections.singletonMap("schema", "migrated"));
        Path statesFile = home.resolve("states.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(statesFile))) {
            out.writeObject(states);
        }
        StateKeeper.readFromFile(statesFile.toString());
        // Created first, as the states file is written into it.
        Path backupDir = Files.createDirectories(Paths.get(UpgradeHelper.getPatchBackupDir(p)));
        List<String> command = UpgradeHelper.getReInvokePatchInstallCommands(p, home.resolve(newJarName()), null, null);
        Path written = backupDir.resolve("migrationStates.ser");
        // The states read into StateKeeper come back out as migrationStates.ser in the backup
        // folder, named after -migrationStates.
        assertEquals(written.toString(), command.get(command.indexOf("-migrationStates") + 1));
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(written))) {
            assertEquals(states, in.readObject());
        }
    }

    @Test
    void looksUpTheCompletedClassInInfXmlWhenTheStateGivesNone() throws IOException {
        Properties p = properties();
        // A home with a space in it, and inf.xml at Patch/2051/inf.xml, beside the NoContext
        // folder rather than in it.
        p.setProperty("home", home.resolve("product home").toString());
        p.setProperty("isUMScriptUpgraded", "true");
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2030"));
        Path infXml = Files.createDirectories(home.resolve("product home/Patch/2051/NoContext")).resolveSibling("inf.xml");
        Files.write(infXml, INF_XML.getBytes(StandardCharsets.UTF_8));
        UpdateManagerUtil.setXmlData(new XmlParser(infXml.toString()).getXmlData());
        // Nothing stands before the first class, so the live state hands on no name.
        UpdateManager.getUpdateState().setCurrentPrePostClassInProgress("com/a/First.class");
        // The completed class is the entry before the named one in inf.xml's order; com.a.Second
        // matches com/a/Second.class, so First is handed on.
        List<String> command = UpgradeHelper.getReInvokePatchInstallCommands(p, home.resolve(newJarName()), null, "com.a.Second");
        assertEquals(Arrays.asList("-alreadyCompletedPrePostClassName", "com/a/First.class"), command.subList(command.size() - 2, command.size()));
        // The order runs through preinstall and then postinstall, so the class before Last is
        // Second.
        command = UpgradeHelper.getReInvokePatchInstallCommands(p, home.resolve(newJarName()), null, "com.a.Last");
        assertEquals(Arrays.asList("-alreadyCompletedPrePostClassName", "com/a/Second.class"), command.subList(command.size() - 2, command.size()));
        // On Windows the quote opened before java closes on the class name, the last value.
        System.setProperty("os.name", "Windows 10");
        command = UpgradeHelper.getReInvokePatchInstallCommands(p, home.resolve(newJarName()), null, "com.a.Second");
        assertTrue(command.get(0).startsWith("\""));
        assertEquals("com/a/First.class\"", command.get(command.size() - 1));
    }

    @Test
    void runsTheCommandAndClosesTheOldWindowsInGuiMode() throws Exception {
        Properties p = new Properties();
        // GUI mode, with no wait before the old windows close.
        p.setProperty("mode", "true");
        p.setProperty("um.oldui.close.waittime.inseconds", "0");
        useClassPath(jar("lib/AdventNetUpdateManagerInstaller.jar", VERSION, "2050"));
        SwingUtilities.invokeAndWait(() -> UpdateManagerUtil.setParent(new InstallUI(new UpdateManagerUI("patch.ppm"))));
        InstallUI installUI = (InstallUI) UpdateManagerUtil.getParent();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // executeProcess runs with an empty context class loader, and finally restores the
        // previous one.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0]));
        try {
            // The child's exit code 3 is returned as it is; the command needs sh, so this test
            // needs a Unix-like shell.
            assertEquals(3, UpgradeHelper.executeProcess(Arrays.asList("sh", "-c", "sleep 1; exit 3"), p));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // After the child ends, both the dialog and its main window are disposed, which also ends
        // the wait loop in main.
        assertFalse(installUI.isDisplayable());
        assertFalse(installUI.getTopFrame().isDisplayable());
    }

    @Test
    void readsInfXmlStraightFromThePpm() throws IOException {
        Path ppm = home.resolve("patch.ppm");
        writePpm(ppm, INF_XML);
        XmlData infXmlData = UpgradeHelper.getinfXmlData(ppm.toString());
        assertEquals("2051", infXmlData.getPatchVersion());
        assertEquals(new HashSet<>(Arrays.asList("NoContext", "Server")), infXmlData.getContextTable().keySet());
        UpdateData updateData = infXmlData.getContextTable().get("NoContext");
        // Each class takes four slots with the name in the first; the other three stay null.
        assertArrayEquals(new Object[] { "com/a/First.class", null, null, null, "com/a/Second.class", null, null, null }, updateData.getPreInstallArray());
        assertArrayEquals(new Object[] { "com/a/Last.class", null, null, null }, updateData.getPostInstallArray());
        // A .ppm that cannot be opened throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> UpgradeHelper.getinfXmlData(home.resolve("missing.ppm").toString()));
    }

    @Test
    void tellsWhetherAPatchIsInstalledForTheSubProduct() throws IOException {
        Path ppm = home.resolve("patch.ppm");
        writePpm(ppm, "<patch version=\"2051\"><context name=\"Server\"/><context name=\"Agent\"/></patch>");
        // Home comes from UpdateManagerUtil, not from an argument.
        UpdateManagerUtil.setHomeDirectory(home.toString());
        Path unpacked = Files.createDirectories(home.resolve("Patch/2051/Server"));
        // The unpacked folder alone is not enough; the installed record must exist.
        assertFalse(UpgradeHelper.isPatchAppliedSuccessfully(ppm, "conf/Server"));
        Files.createFile(unpacked.resolve("installed"));
        assertTrue(UpgradeHelper.isPatchAppliedSuccessfully(ppm, "conf/Server"));
        // Only the context named by the configuration folder counts: Agent, also in inf.xml, stays
        // false while Server is installed.
        assertFalse(UpgradeHelper.isPatchAppliedSuccessfully(ppm, "conf/Agent"));
    }

    private Properties properties() {
        // Matches newJarName: version 2051 and context NoContext.
        Properties p = new Properties();
        p.setProperty("home", home.toString());
        p.setProperty("patchversion", "2051");
        p.setProperty("context", "NoContext");
        return p;
    }

    private static String newJarName() {
        // Laid out as Patch/patchversion/context/PreInstall/lib under home.
        return "Patch/2051/NoContext/PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new";
    }

    private static void useClassPath(Path... entries) {
        String[] paths = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            paths[i] = entries[i].toString();
        }
        // Joined with the platform's separator, as the JVM lists its own class path.
        System.setProperty("java.class.path", String.join(File.pathSeparator, paths));
    }

    /**
     * A jar under home whose manifest holds the given name and value pairs.
     */
    private Path jar(String name, String... attributes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Attributes come as name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) {
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        }
        Path jar = home.resolve(name);
        Files.createDirectories(jar.getParent());
        // The jar holds just the manifest, and an existing file of that name is overwritten.
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        return jar;
    }

    private static void writePpm(Path ppm, String infXml) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ppm))) {
            // The .ppm holds only inf.xml, which is enough for getinfXmlData and
            // isPatchAppliedSuccessfully.
            zip.putNextEntry(new ZipEntry("inf.xml"));
            zip.write(infXml.getBytes(StandardCharsets.UTF_8));
        }
    }
}
