/*
 * Drives one installer run: main hands the arguments to install, waits for a GUI run's main window
 * to close, and halts with the exit code. install copies the options into a Properties object and
 * static fields, reads inf.xml from the .ppm, and publishes home and inf.xml through
 * UpdateManagerUtil. It then opens the windows in GUI mode, stages the patch unless this JVM
 * already runs the patch's installer jar, and calls UMPreInvoke with a class loader over the
 * staged jars. The static fields are filled while parsing and read later through the getters.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.zoho.tools.update.installer.UMPreInvoke;
import com.zoho.tools.update.installer.UpgradeHelper;
import com.zoho.update.state.StateKeeper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * The start of the installer, run from the product home:
 * UpdateManager -u &lt;updateconf.dir&gt; -h &lt;home&gt; (-c | -cgui) -ppmPath &lt;patch.ppm&gt; [options].
 * It takes every option that UpgradeHelper.getReInvokePatchInstallCommands writes, stages the patch
 * under home/Patch/&lt;patchversion&gt; and runs its self-upgrade step, UMPreInvoke.
 */
public class UpdateManager {
    /**
     * These JVM system properties are copied into the run's Properties when set, so steps that see
     * only that object get them too.
     */
    private static final String[] SYSTEM_PROPERTY_KEYS = { "jarpath", "load.jarFolders.after.upgrade", "isUMScriptUpgraded", "um.oldui.close.waittime.inseconds" };

    private static boolean invokedFromAutoUpgrade;
    private static String patchesCompatibilityVerifierImplementationClass;
    private static boolean invokedForAutoApplyOfPatches;
    private static int successfullyAppliedPatchesCount;
    private static String patchPath;
    private static String readmeVersion;
    private static String readmeEdition;
    /**
     * Holds the value of -skip.prevalidation under prevalidation.completed, which is read through
     * getProductStat.
     */
    private static final Properties PRODUCT_STATS = new Properties();
    /**
     * Starts with the value of -alreadyCompletedPrePostClassName; install replaces it with
     * UMPreInvoke before that step runs.
     */
    private static final UpdateState UPDATE_STATE = new UpdateState();

    public static void main(String[] args) throws Exception {
        int exitCode;
        try {
            exitCode = install(args);
        } catch (IllegalArgumentException | IllegalStateException e) {
            ConsoleOut.println(e.getMessage());
            exitCode = 1;
        }
        // A GUI run ends when its main window is closed, by the user or, after a re-invoke, by
        // UpgradeHelper.
        InstallUI installUI = (InstallUI) UpdateManagerUtil.getParent();
        // Polls every 500 ms; in a console run the parent is null, so the run halts at once.
        while (installUI != null && installUI.getTopFrame().isDisplayable()) {
            Thread.sleep(500);
        }
        UpgradeHelper.halt(exitCode);
    }

    private static int install(String[] args) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < args.length; i++) {
            // Options with a value read it as args[++i], so the loop steps past the value and the
            // order of options does not matter.
            switch (args[i]) {
                case "-u":
                    p.setProperty("updateconf.dir", args[++i]);
                    break;
                case "-h":
                    p.setProperty("home", args[++i]);
                    break;
                // Without -c or -cgui the mode stays unset, and parseBoolean(null) below then
                // makes the run a console one.
                case "-c":
                    p.setProperty("mode", "false");
                    break;
                case "-cgui":
                    p.setProperty("mode", "true");
                    break;
                case "-ppmPath":
                    patchPath = args[++i];
                    break;
                // The value of -option is skipped and not used in this run.
                case "-option":
                    i++;
                    break;
                case "-au":
                    invokedFromAutoUpgrade = true;
                    break;
                case "-pcv":
                    patchesCompatibilityVerifierImplementationClass = args[++i];
                    break;
                case "-a":
                    invokedForAutoApplyOfPatches = true;
                    break;
                case "-alreadyAppliedPatchesCount":
                    // A non-number throws NumberFormatException, which the catch in main does not
                    // take.
                    successfullyAppliedPatchesCount = Integer.parseInt(args[++i]);
                    break;
                case "-skip.prevalidation":
                    PRODUCT_STATS.setProperty("prevalidation.completed", args[++i]);
                    break;
                case "-alreadyCompletedPrePostClassName":
                    UPDATE_STATE.setCurrentPrePostClassInProgress(args[++i]);
                    break;
                case "-readmeVersion":
                    readmeVersion = args[++i];
                    break;
                case "-readmeEdition":
                    readmeEdition = args[++i];
                    break;
                case "-migrationStates":
                    StateKeeper.readFromFile(args[++i]);
                    break;
                default:
                    // Any option not listed here stops the run before inf.xml is read.
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }

        String home = p.getProperty("home");
        XmlData infXmlData = UpgradeHelper.getinfXmlData(patchPath);
        p.setProperty("patchversion", infXmlData.getPatchVersion());
        // NoContext wins when inf.xml declares it; otherwise the context is the last element of
        // the update configuration folder, so -u conf/Server gives Server and no -u gives conf.
        p.setProperty("context", infXmlData.getContextTable().containsKey("NoContext") ? "NoContext" : getSubProductName(p.getProperty("updateconf.dir", "conf")));
        for (String key : SYSTEM_PROPERTY_KEYS) {
            if (System.getProperty(key) != null) {
                p.setProperty(key, System.getProperty(key));
            }
        }
        // Published before the windows open and UMPreInvoke runs, so anything that reads
        // UpdateManagerUtil during those steps finds this run's values.
        UpdateManagerUtil.setHomeDirectory(home);
        UpdateManagerUtil.setXmlData(infXmlData);

        if (Boolean.parseBoolean(p.getProperty("mode"))) {
            // invokeAndWait builds the windows on the event thread and returns only once the
            // parent is set, so the wait loop in main and the later steps see it.
            SwingUtilities.invokeAndWait(() -> UpdateManagerUtil.setParent(new InstallUI(new UpdateManagerUI(patchPath))));
        }

        // The installer started again from the patch's jar finds the patch staged already.
        Path patchDir = Paths.get(home, "Patch", infXmlData.getPatchVersion());
        // Skipped in the restarted process, whose class path holds the staged jar, so the staged
        // files are not rewritten from the .ppm.
        if (!UpgradeHelper.isNewUMInstallerJarPresentInClassPath(p)) {
            unpack(patchPath, patchDir);
        }

        List<URL> patchJars = new ArrayList<>();
        for (String jar : UpgradeHelper.getJarFiles(patchDir)) {
            patchJars.add(Paths.get(jar).toUri().toURL());
        }
        // The staged jars become visible through the context class loader, with the installer's
        // own loader as parent so that its classes still resolve first.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(patchJars.toArray(new URL[0]), UpdateManager.class.getClassLoader()));

        // Recorded so that a restart started by UMPreInvoke names this class as already completed.
        UPDATE_STATE.setCurrentPrePostClassInProgress(UMPreInvoke.class.getName());
        return new UMPreInvoke().preInstall(p);
    }

    private static void unpack(String ppmPath, Path targetDir) throws IOException {
        // Each entry lands at the same relative path under targetDir, for example
        // NoContext/PreInstall/lib/X.jar_new under home/Patch/patchversion.
        try (ZipFile ppm = new ZipFile(ppmPath)) {
            for (ZipEntry entry : Collections.list(ppm.entries())) {
                Path target = targetDir.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are made for every file because a zip need not list its
                    // folders as entries; existing files are overwritten.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = ppm.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    public static boolean isInvokedFromAutoUpgrade() {
        return invokedFromAutoUpgrade;
    }

    public static String patchesCompatibilityVerifierImplementationClass() {
        return patchesCompatibilityVerifierImplementationClass;
    }

    public static boolean isInvokedForAutoApplyOfPatches() {
        return invokedForAutoApplyOfPatches;
    }

    public static int getSuccessfullyAppliedPatchesCount() {
        return successfullyAppliedPatchesCount;
    }

    public static String getPatchPath() {
        return patchPath;
    }

    public static String getReadmeVersion() {
        return readmeVersion;
    }

    public static String getReadmeEdition() {
        return readmeEdition;
    }

    public static String getProductStat(String key) {
        return PRODUCT_STATS.getProperty(key);
    }

    public static UpdateState getUpdateState() {
        return UPDATE_STATE;
    }

    /**
     * A sub-product keeps its update configuration in a folder of its own name, such as
     * conf/&lt;subproduct&gt;.
     */
    public static String getSubProductName(String updateConfDir) {
        // Only the last path element counts: conf/Server gives Server.
        return Paths.get(updateConfDir).getFileName().toString();
    }
}
