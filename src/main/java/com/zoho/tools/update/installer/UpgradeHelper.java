/*
 * Upgrades the running update installer to a newer build staged inside a patch. It finds the
 * staged installer jar under the patch backup's PreInstall folder and compares its manifest
 * version with the running jar's. It then builds a command line that relaunches the installer main
 * class in a new JVM, with the new jar swapped into the classpath and the current run's options
 * passed on. isInstallerJarModified stores the staged jar path in a static field that
 * getNewUMInstallerJarPath returns, so it must run first. executeProcess starts that command, then
 * exits, closes the old UI or waits for the child.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.ApplyPatch;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.UpdateManagerUI;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the single piece of mutable state is newUMInstallerJarPath.
 */
public class UpgradeHelper {
    private static final Logger LOGGER = Logger.getLogger(UpgradeHelper.class.getName());

    /**
     * Entries are matched by substring, so this name also matches the staged "_new" jar name,
     * which starts with it.
     */
    private static final String INSTALLER_JAR_NAME = "AdventNetUpdateManagerInstaller.jar";
    private static final String NEW_UM_INSTALLER_JAR_NAME = "AdventNetUpdateManagerInstaller.jar_new";

    /**
     * Left null until isInstallerJarModified builds it; getNewUMInstallerJarPath returns whatever
     * was stored last.
     */
    private static Path newUMInstallerJarPath;

    /**
     * Returns the first classpath entry, in classpath order, whose text contains
     * INSTALLER_JAR_NAME, or null when none does; the entry is not checked for existence here.
     */
    public static File getExistingUMInstallerJarPath(Properties prop) {
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();

        String existingClasspath = rmb.getClassPath();
        // The classpath is split on the platform separator, ';' on Windows and ':' elsewhere.
        for (String jarFileInClassPath : existingClasspath.split("" + File.pathSeparatorChar)) {
            if (jarFileInClassPath.contains(INSTALLER_JAR_NAME)) {
                return Paths.get(jarFileInClassPath).toFile();
            }
        }
        return null;
    }

    /**
     * Returns true only when both jars exist and the staged jar's version is higher than the
     * running one; otherwise it returns false or throws IllegalStateException for the two version
     * inconsistencies checked below.
     */
    public static boolean isInstallerJarModified(Properties prop) {
        boolean isUpgradeable = false;
        String patchBackupDir = getPatchBackupDir(prop);
        File existingUMInstallerJar = getExistingUMInstallerJarPath(prop);
        String jarPath = prop.getProperty("jarpath", "lib");
        // Staged location is <home>/Patch/<patchversion>/<context>/PreInstall/<jarpath>/ plus the
        // "_new" name, with jarpath defaulting to "lib". It is stored even when the later
        // existence checks fail.
        newUMInstallerJarPath = Paths.get(patchBackupDir, "PreInstall", jarPath, NEW_UM_INSTALLER_JAR_NAME);
        File newUMInstallerJar = newUMInstallerJarPath.toFile();
        // When the running jar is not on the classpath or either file is missing, no validation
        // runs and false is returned.
        if (existingUMInstallerJar != null && existingUMInstallerJar.exists() && newUMInstallerJar.exists()) {
            boolean isFilesDiffer = FileUtil.isFilesDiffer(existingUMInstallerJar, newUMInstallerJar);
            // An unreadable or unversioned jar yields "-1", which compares below any plain version
            // and below any dotted one.
            String existingVersion = getSemanticUMVersion(existingUMInstallerJar.toPath());
            String latestVersion = getSemanticUMVersion(newUMInstallerJar.toPath());
            LOGGER.log(Level.INFO, "Existing version is {0}. Latest version in PPM is {1}", new Object[] { existingVersion, latestVersion });
            // The old value is passed first, so this is true when the staged build is newer, e.g.
            // existing "2030" and latest "2031".
            if (isNewUMVersionHigher(existingVersion, latestVersion)) {
                LOGGER.log(Level.INFO, "UpdateManager Installer Jar needs upgrade");
                isUpgradeable = true;
            } else {
                // The latest value is passed as the old side here, so this throws only for a plain
                // latest value below 2025, such as "-1" or "2024". A dotted latest value never
                // trips it, because dotted old against plain new compares false.
                if (isNewUMVersionHigher(latestVersion, "2025")) {
                    LOGGER.log(Level.SEVERE, "Version cannot be less than 2025. UpdateManager Installer jar might be tampered.");
                    throw new IllegalStateException("Version cannot be less than 2025. UpdateManager Installer jar might be tampered.");
                }
                // True when the running build is newer than the staged one; only a log line
                // results and false is still returned.
                if (isNewUMVersionHigher(latestVersion, existingVersion)) {
                    LOGGER.log(Level.INFO, "Already latest version present in installation, so skipping the UpdateManager upgrade.");
                }
            }
            // Runs whatever the comparison above decided: differing bytes with an identical
            // version string are rejected.
            if (isFilesDiffer && latestVersion.equals(existingVersion)) {
                LOGGER.log(Level.SEVERE, "Version cannot be same with Jar diff. UpdateManager Installer jar might be tampered.");
                throw new IllegalStateException("Version cannot be same with Jar diff. UpdateManager Installer jar might be tampered.");
            }
        }
        return isUpgradeable;
    }

    /**
     * Checks whether the new UpdateManager installer jar is present in the current classpath.
     *
     * @param prop the UpdateManager properties (unused)
     * @return true if the new UpdateManager installer jar is found in the classpath
     */
    public static boolean isNewUMInstallerJarPresentInClassPath(Properties prop /* NOT Required */) {
        LOGGER.log(Level.INFO, "Checking if newUMInstallerJar is present in classpath");
        boolean isInstallerJarPresentInClassPath = false;
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        String classPath = rmb.getClassPath();
        for (String jarFileInClassPath : classPath.split("" + File.pathSeparatorChar)) {
            if (jarFileInClassPath.contains(NEW_UM_INSTALLER_JAR_NAME)) {
                LOGGER.log(Level.INFO, "newUMInstaller Jar {0} found in class path", classPath);
                isInstallerJarPresentInClassPath = true;
            }
        }
        return isInstallerJarPresentInClassPath;
    }

    /**
     * Builds <home>/Patch/<patchversion>/<context> from the properties.
     */
    public static String getPatchBackupDir(Properties prop) {
        String serverHome = prop.getProperty("home");
        String currentVersion = prop.getProperty("patchversion");
        String contextDir = prop.getProperty("context");
        Path backupDir = Paths.get(serverHome, "Patch", currentVersion, contextDir);
        return backupDir.toString();
    }

    /*
     * Should not be used.
     */
    @Deprecated
    public static int getUpdateManagerVersion(File jarFilePath) {
        // Reads an integer from the UpdateManager-Version manifest attribute; a missing attribute
        // or an I/O error gives -1, while a non-numeric value throws NumberFormatException to the
        // caller.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            String version = jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");

            if (version == null) {
                return -1;
            }
            return Integer.parseInt(version);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Reads the string version from the UpdateManager installer jar
     *
     * @param jarPath the jar path to read version from
     * @return the string version
     */
    public static String getSemanticUMVersion(Path jarPath) {
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            String version = jarFile.getManifest().getMainAttributes().getValue("Implementation-Version");

            // Implementation-Version wins when present. Otherwise the UpdateManager-Version
            // attribute is used, and it is trimmed further down.
            version = version != null ? version.trim() : jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");

            if (version == null) {
                return "-1";
            }

            version = version.trim();
            if (version.isEmpty()) {
                return "-1";
            }

            return version;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return "-1";
    }

    /**
     * Checks if The String type of oldVersion is lesser than newVersion
     *
     * @param oldVersion the old version to compare
     * @param newVersion the new version to compare
     * @return if newVersion is greater than oldVersion
     */
    public static boolean isNewUMVersionHigher(String oldVersion, String newVersion) {
        // Two dotted values compare part by part as integers, so ("1.9", "1.10") is true, and
        // fully equal parts give false; a part missing from the old value counts as 0, so ("1.2",
        // "1.2.1") is true. A plain old value against a dotted new one is always true,
        // and a dotted old against a plain new is always false. Two plain values compare as
        // integers, so "-1" is below any real version. Non-numeric parts throw
        // NumberFormatException.
        if ((oldVersion.contains(".")) && (newVersion.contains("."))) {
            String[] oldParts = oldVersion.split("\\.");
            String[] newParts = newVersion.split("\\.");
            int index = 0;
            // Only the new value's parts drive the loop, so extra trailing parts in the old value
            // are ignored. For example ("1.2.1", "1.2") compares 1 with 1 and 2 with 2 and ends
            // with false.
            for (String newPart : newParts) {
                int newIntVersion = Integer.parseInt(newPart);
                int oldIntVersion = index < oldParts.length ? Integer.parseInt(oldParts[index]) : 0;
                if (newIntVersion > oldIntVersion) {
                    return true;
                } else if (newIntVersion < oldIntVersion) {
                    return false;
                }
                index++;
            }
        } else if ((!oldVersion.contains(".")) && (newVersion.contains("."))) {
            return true;
        } else if ((!oldVersion.contains(".")) && (!newVersion.contains("."))) {
            return Integer.parseInt(oldVersion) < Integer.parseInt(newVersion);
        }
        // Reached for equal dotted values and for a dotted old value against a plain new one.
        return false;
    }

    public static Path getNewUMInstallerJarPath() {
        return newUMInstallerJarPath;
    }

    /**
     * Builds the command to invoke the UpdateManager again with the jar present in the PPM. <br>
     * This method will read the existing classpath and replace the old UpdateManager.jar with the new one. <br>
     * It also passes on the options of the current run to the new UpdateManager. <br>
     *
     * @param p <code>Properties</code> of UpdateManager
     * @param newUMInstallerJarPath <code>Path</code> represent the new UpdateManager Installer jar file
     * @param newJavaPath <code>Path</code> represent the new java path in case java is also updated
     * @param alreadyCompletedPrePostClassName <code>String</code> the binary name of the already completed pre/post install class
     * @return List of commands to execute the new UpdateManager
     */
    public static List<String> getReInvokePatchInstallCommands(Properties p, Path newUMInstallerJarPath, Path newJavaPath, String alreadyCompletedPrePostClassName) {
        // The mode property parses as true for GUI runs; any other value, or a missing one, means
        // console. isUMScriptUpgraded turns on the Windows quoting used when the command is later
        // run through cmd.
        String homeDir = p.getProperty("home");
        String updateConfDir = p.getProperty("updateconf.dir", "conf");
        boolean isGui = Boolean.parseBoolean(p.getProperty("mode"));
        boolean isUMScriptsUpgraded = Boolean.parseBoolean(p.getProperty("isUMScriptUpgraded", "false"));
        // java new process commands
        List<String> commandList = new ArrayList<>();
        Path javaPath;

        if (newJavaPath != null) {
            javaPath = newJavaPath;
        } else {
            // Without a replacement runtime, the child uses the java binary of the JVM currently
            // running.
            javaPath = Paths.get(System.getProperty("java.home"), "bin", "java");
        }
        // In console mode with upgraded scripts and a whitespace-containing home on Windows, an
        // extra opening quote is put before the java path. A closing quote is appended to the last
        // value further down, so the joined command string handed to cmd /c in executeProcess is
        // wrapped as a whole.
        commandList.add(((!isGui) && isUMScriptsUpgraded && containsSpaceInWindows(homeDir) ? "\"" : "") + getQuote(isGui, javaPath.toString(), isUMScriptsUpgraded));

        // java classpath arguments
        commandList.add("-cp");

        // java classpath values
        RuntimeMXBean rmb = ManagementFactory.getRuntimeMXBean();
        // The classpath is rebuilt. Entries under any folder in load.jarFolders.after.upgrade are
        // dropped, and the installer jar entry is swapped for the new jar. Then every jar found
        // recursively under each "<home>/<folder>_new" is appended. With folder "lib/ext",
        // "lib/ext/a.jar" is dropped and "<home>/lib/ext_new/a.jar" is added.
        if (newUMInstallerJarPath != null) {
            StringBuilder newClassPath = new StringBuilder();
            List<String> jarFoldersForLoading = getJarFoldersForLoading(p);

            for (String jarFile : rmb.getClassPath().split("" + File.pathSeparatorChar)) {
                // Entries lying in a folder listed for loading are left out, because their
                // replacements come from the matching "_new" folder appended below.
                if (!isContains(jarFile, jarFoldersForLoading)) {
                    if (newClassPath.length() != 0) {
                        newClassPath.append(File.pathSeparatorChar);
                    }

                    // Because the match is by substring, an entry for the staged "_new" jar is
                    // also replaced with the new path.
                    if (jarFile.contains(INSTALLER_JAR_NAME)) {
                        jarFile = newUMInstallerJarPath.toString();
                    }
                    newClassPath.append(getQuote(isGui, jarFile, isUMScriptsUpgraded));
                }
            }

            for (String jarFolder : jarFoldersForLoading) {
                List<String> jars = getJarFiles(Paths.get(homeDir, jarFolder + "_new"));
                for (String jar : jars) {
                    newClassPath.append(File.pathSeparatorChar);
                    newClassPath.append(getQuote(isGui, jar, isUMScriptsUpgraded));
                }
            }
            commandList.add(newClassPath.toString());
        } else {
            // With no new jar, the running classpath is reused unchanged, quoted as one value when
            // quoting applies.
            commandList.add(getQuote(isGui, rmb.getClassPath(), isUMScriptsUpgraded));
        }

        // java arguments
        List<String> argList = new ArrayList<String>(rmb.getInputArguments());
        for (int i = 0; i < argList.size(); i++) {
            String argCommand = argList.get(i);
            argList.set(i, getQuote(isGui, argCommand, isUMScriptsUpgraded));
        }
        LOGGER.log(Level.INFO, "Formatted command list :: {0}", argList);
        commandList.addAll(argList);

        // UM fully qualified class name
        commandList.add("com.adventnet.tools.update.installer.UpdateManager");

        // UM option : updateconf.dir
        commandList.add("-u");
        commandList.add(getQuote(isGui, updateConfDir, isUMScriptsUpgraded));

        // UM option : home
        commandList.add("-h");
        commandList.add(getQuote(isGui, homeDir, isUMScriptsUpgraded));

        boolean autoUpgrade = false;
        boolean autoApply = false;

        // These are static calls into the UpdateManager class already loaded in this JVM. If it
        // lacks the methods, NoSuchMethodError leaves the flags false and the plain "-option i"
        // path is taken.
        try {
        	autoUpgrade = UpdateManager.isInvokedFromAutoUpgrade();
            autoApply = UpdateManager.isInvokedForAutoApplyOfPatches();
        } catch (NoSuchMethodError e) {
            LOGGER.log(Level.WARNING, " {0} .Reason :: API's like UpdateManager.isInvokedFromAutoUpgrade() and UpdateManager.isInvokedForAutoApplyOfPatches() were introduced from UPDATE_MANAGER_2021 version, when trying to upgrade from version less than UPDATE_MANAGER_2021 this NSM error will occur.", e.getMessage());
        }

        if (isGui) {
            commandList.add("-cgui");
        } else {
            commandList.add("-c");
        }
        // UM option : ppmPath
        String patchPath;
        // When the running UpdateManager has no getPatchPath, the patch path is read from the open
        // UI frame in GUI mode or from the command-line holder in console mode.
        try {
            patchPath = UpdateManager.getPatchPath();
        } catch (NoSuchMethodError e) {
            LOGGER.log(Level.WARNING, " {0} .Reason :: #UpdateManager.getPatchPath() was introduced from UPDATE_MANAGER_2021 version, when trying to upgrade from version less than UPDATE_MANAGER_2021 this NSM error will occur.", e.getMessage());
            if (isGui) {
                InstallUI ins = (InstallUI) UpdateManagerUtil.getParent();
                UpdateManagerUI uui = (UpdateManagerUI) ins.getTopFrame();
                patchPath = uui.getPPMPath();
            } else {
                patchPath = UpdateManagerUtil.getCMDPatchPath();
            }
        }

        // The running installer's own version decides which newer options the relaunched process
        // is given.
        String updateManagerVersion = getSemanticUMVersion(getExistingUMInstallerJarPath(p).toPath());
        // By the comparison rules, this holds for a plain version above 2042 or any dotted
        // version, and the exact value "2100" is then excluded.
        if (isNewUMVersionHigher("2042", updateManagerVersion) && !updateManagerVersion.equals("2100")) {
            String readmeVersion = UpdateManager.getReadmeVersion();
            String readmeEdition = UpdateManager.getReadmeEdition();
            if (readmeVersion != null) {
                commandList.add("-readmeVersion");
                commandList.add(readmeVersion);
            }
            if (readmeEdition != null) {
                commandList.add("-readmeEdition");
                commandList.add(readmeEdition);
            }
        }

        // The recorded states go into migrationStates.ser in the patch backup folder. An existing
        // file is reused, and a write failure aborts command building with a RuntimeException.
        if (isNewUMVersionHigher("2038", updateManagerVersion) && StateKeeper.isStatesSet()) {
            Path migrationState = Paths.get(getPatchBackupDir(p), "migrationStates.ser");
            if (!Files.exists(migrationState)) {
                try {
                    StateKeeper.writeToFile(migrationState.toString());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            commandList.add("-migrationStates");
            commandList.add(getQuote(isGui, migrationState.toString(), isUMScriptsUpgraded));
        }

        commandList.add("-ppmPath");
        commandList.add(getQuote(isGui, patchPath, isUMScriptsUpgraded));

        // An interactive install option is sent only when neither auto mode is active. Otherwise
        // "-au" with the compatibility verifier class and/or "-a" is sent, plus the count of
        // patches already applied.
        if (!autoUpgrade && !autoApply) {
            // UM option : option
            commandList.add("-option");
            commandList.add("i");
        } else {
            try {
                // UM option : auto upgrade or auto apply
                if (autoUpgrade) {
                    commandList.add("-au");
                    commandList.add("-pcv");
                    commandList.add(UpdateManager.patchesCompatibilityVerifierImplementationClass());
                }
                if (autoApply) {
                    commandList.add("-a");
                }
                commandList.add("-alreadyAppliedPatchesCount");
                commandList.add("" + UpdateManager.getSuccessfullyAppliedPatchesCount());
            } catch (NoSuchMethodError nsm) {
                LOGGER.log(Level.WARNING, " {0} .Reason :: API's like UpdateManager.patchesCompatibilityVerifierImplementationClass() and UpdateManager.getSuccessfullyAppliedPatchesCount() were introduced from UPDATE_MANAGER_2021 version, when trying to upgrade from version less than UPDATE_MANAGER_2021.", nsm.getMessage());
            }
        }

        // A completed prevalidation recorded in the product stats is passed on, so the child can
        // skip it.
        try {
            if (Boolean.parseBoolean(UpdateManager.getProductStat("prevalidation.completed"))) {
                commandList.add("-skip.prevalidation");
                commandList.add("true");
            }
            // Without upgraded scripts, the class in progress is passed as already completed. With
            // upgraded scripts, the pre-install class listed just before it is passed instead,
            // only when one exists and differs, and it carries the closing quote.
            if (!isUMScriptsUpgraded) {
                commandList.add("-alreadyCompletedPrePostClassName");
                commandList.add(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
            } else {
                String classBeforeUMPreInvoke = getClassBeforeUMPreInvoke(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress(), p.getProperty("context"));
                if (classBeforeUMPreInvoke != null && !classBeforeUMPreInvoke.equals(UpdateManager.getUpdateState().getCurrentPrePostClassInProgress())) {
                    commandList.add("-alreadyCompletedPrePostClassName");
                    commandList.add(classBeforeUMPreInvoke + ((!isGui && containsSpaceInWindows(homeDir)) ? "\"" : ""));
                }
            }
            if (isUMScriptsUpgraded && !commandList.contains("-alreadyCompletedPrePostClassName")) {
                int listIndex = commandList.indexOf("-skip.prevalidation");
                if (listIndex >= 0) {
                    // No class name was added, so the pairing closing quote goes on the
                    // prevalidation value instead, the last value unless the inf.xml lookup below
                    // adds a class name.
                    commandList.set((listIndex + 1), "true" + ((!isGui && containsSpaceInWindows(homeDir)) ? "\"" : ""));
                }
            }
        } catch (NoSuchMethodError nsm) {
            // An older running UpdateManager may lack these APIs. Whatever options were added
            // before the error stay, and the inf.xml lookup below can still supply the class name.
            LOGGER.log(Level.WARNING, "NoSuchMethodError : {0}", nsm.getMessage());
        }

        // Fallback lookup: the caller's binary class name is matched against the context's
        // pre-install entries, then its post-install entries, in the inf.xml that sits one level
        // above the backup folder. The entry's spelling in inf.xml is what gets passed, e.g.
        // "com/x/Pre.class" converts to "com.x.Pre" and, on a match, "com/x/Pre.class" is sent.
        if (!commandList.contains("-alreadyCompletedPrePostClassName") && (alreadyCompletedPrePostClassName != null)) {
            String classNameEntryInInfXml = null;
            Path infXmlFilePath = Paths.get(getPatchBackupDir(p), "..", "inf.xml");
            XmlData infXmlData = new XmlParser(infXmlFilePath.toString()).getXmlData();
            UpdateData ud = infXmlData.getContextTable().get(p.getProperty("context"));

            Object[] preInstallClasses = ud.getPreInstallArray();
            if (preInstallClasses.length != 0) {
                // Each install entry takes four array slots, and the class name is the first of
                // them.
                for (int i = 0; i < preInstallClasses.length; i += 4) {
                    String className = (String) preInstallClasses[i];
                    className = convertToBinaryName(className);
                    if (className.equals(alreadyCompletedPrePostClassName)) {
                        classNameEntryInInfXml = (String) preInstallClasses[i];
                        break;
                    }
                }
            }

            if (classNameEntryInInfXml == null) {
                Object[] postInstallClasses = ud.getPostInstallArray();
                if (postInstallClasses.length != 0) {
                    for (int i = 0; i < postInstallClasses.length; i += 4) {
                        String className = (String) postInstallClasses[i];
                        className = convertToBinaryName(className);
                        if (className.equals(alreadyCompletedPrePostClassName)) {
                            classNameEntryInInfXml = (String) postInstallClasses[i];
                            break;
                        }
                    }
                }
            }

            // Same split as above: the raw inf.xml name without upgraded scripts, or the preceding
            // pre-install class, when one differs, with upgraded scripts.
            if (classNameEntryInInfXml != null) {
                if (!isUMScriptsUpgraded) {
                    commandList.add("-alreadyCompletedPrePostClassName");
                    commandList.add(classNameEntryInInfXml);
                } else {
                    String classBeforeUMPreInvoke = getClassBeforeUMPreInvoke(classNameEntryInInfXml, p.getProperty("context"));
                    if (classBeforeUMPreInvoke != null && !classBeforeUMPreInvoke.equals(classNameEntryInInfXml)) {
                        // The class name is now the last value, so the closing quote moves to it
                        // from the prevalidation value.
                        int listIndex = commandList.indexOf("-skip.prevalidation");
                        if (listIndex >= 0) {
                            commandList.set((listIndex + 1), "true");
                        }
                        commandList.add("-alreadyCompletedPrePostClassName");
                        commandList.add(classBeforeUMPreInvoke + ((!isGui && containsSpaceInWindows(homeDir)) ? "\"" : ""));
                    }
                }
            }
        }

        return commandList;
    }

    /**
     * Plain substring test. "lib/ext" matches "lib/ext/a.jar", but also "lib/ext2/b.jar" and
     * "mylib/ext/c.jar".
     */
    static boolean isContains(String jarFile, List<String> jarFoldersForLoading) {
        for (String jarFolder : jarFoldersForLoading) {
            // Configured folders use forward slashes; on Windows they are rewritten to backslashes
            // so they can match the classpath's native separators.
            if (OSCheckUtil.isWindowsPlatform()) {
                jarFolder = jarFolder.replace("/", "\\");
            }
            if (jarFile.contains(jarFolder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses into subfolders and collects the path strings of files whose names end in ".jar"
     * (case-sensitive). A missing path or a plain file gives an empty list, because listFiles
     * returns null for it.
     */
    public static List<String> getJarFiles(Path folder /* NOT NULL */ ) {
        List<String> jarFiles = new ArrayList<>();
        // Entries come in the order listFiles returns them, which is not sorted.
        File fileList[] = folder.toFile().listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    jarFiles.addAll(getJarFiles(file.toPath()));
                } else if (file.getName().endsWith(".jar")) {
                    jarFiles.add(file.toPath().toString());
                }
            }
        }
        return jarFiles;
    }

    /**
     * Reads the comma-separated load.jarFolders.after.upgrade value and keeps only the folders for
     * which <home>/<folder>_new exists. A missing or blank value gives an empty list.
     */
    static List<String> getJarFoldersForLoading(Properties properties) {
        List<String> jarFolderList = new ArrayList<>();
        if (properties.containsKey("load.jarFolders.after.upgrade")) {
            String jarFolderString = properties.getProperty("load.jarFolders.after.upgrade");
            if ((jarFolderString != null) && !jarFolderString.trim().isEmpty()) {
                // Items are not trimmed, so in "lib, conf" the second folder is " conf" with its
                // leading space.
                String[] jarFolders = jarFolderString.split(",");
                if (jarFolders != null) {
                    for (String jarFolder : jarFolders) {
                        if (Files.exists(Paths.get(properties.getProperty("home"), jarFolder + "_new"))) {
                            jarFolderList.add(jarFolder);
                        }
                    }
                }
            }
        }
        return jarFolderList;
    }

    /**
     * Walks the context's pre-install entries from the XmlData held by UpdateManagerUtil and
     * returns the class listed just before the given one. With entries A, B, C: "B" gives "A", "A"
     * gives null, and an unlisted name gives "C", the last one. A missing XmlData, context or list
     * gives null.
     */
    private static String getClassBeforeUMPreInvoke(String currentPrePostClassInProgress, String context) {
        String className = null;
        XmlData xmlData = UpdateManagerUtil.getXmlData();
        if (xmlData != null) {
            UpdateData updateData = xmlData.getContextTable().get(context);
            if (updateData != null) {
                Object[] preInstallArray = updateData.getPreInstallArray();
                if (preInstallArray != null && preInstallArray.length != 0) {
                    String beforeUMPreInvokeClass = "";
                    // each pre install entry spans four array slots, the class name being the first
                    for (int i = 0; i < preInstallArray.length; i += 4) {
                        beforeUMPreInvokeClass = (String) preInstallArray[i];
                        // Exact string comparison, so the argument must be spelled as it appears
                        // in inf.xml, not as a binary name.
                        if (beforeUMPreInvokeClass.equals(currentPrePostClassInProgress)) {
                            return className;
                        }
                        className = beforeUMPreInvokeClass;
                    }
                }
            }
        }
        return className;
    }

    /**
     * Wraps the value in double quotes only for console mode with upgraded scripts on Windows when
     * it contains whitespace. For example "Program Files\app" becomes "\"Program Files\app\"", and
     * anything else is returned as is.
     */
    private static String getQuote(boolean isGui, String path, boolean isUMScriptsUpgraded) {
        if (!isGui && containsSpaceInWindows(path) && isUMScriptsUpgraded) {
            return "\"" + path + "\"";
        } else {
            return path;
        }
    }

    /**
     * False off Windows and for null or blank input.
     */
    private static boolean containsSpaceInWindows(String path) {
        if (OSCheckUtil.isWindowsPlatform() && (path != null) && !path.trim().isEmpty()) {
            // After trimming, any remaining whitespace character counts: "a b" gives true, while "
            // ab " gives false.
            return !path.trim().matches("\\S+");
        }
        return false;
    }

    /**
     * Turns a path-style class reference into a binary name: "com/x/Pre.class" and
     * "com\x\Pre.class" both become "com.x.Pre".
     */
    private static String convertToBinaryName(String className) {
        if (className.endsWith(".class")) {
            className = className.substring(0, className.length() - 6);
        }
        if (className.contains("/")) {
            className = className.replaceAll("/", ".");
        }
        if (className.contains("\\")) {
            className = className.replaceAll("\\\\", ".");
        }
        return className;
    }

    /**
     * To execute the commands through process builder and destroy after its execution
     *
     * @param executeCommands List of main class and its arguments to execute
     * @param p Properties of UpdateManager
     * @return returns the exit code
     */
    public static int executeProcess(List<String> executeCommands, Properties p) {
        // Console runs with upgraded scripts on Windows go through "cmd /c" with every element
        // joined by spaces into one string. Element boundaries are then lost, so only the quotes
        // added by getQuote keep paths with spaces together.
        boolean isUMScriptsUpgraded = Boolean.parseBoolean(p.getProperty("isUMScriptUpgraded", "false"));
        List<String> commands = new ArrayList<>();
        boolean mode = Boolean.parseBoolean(p.getProperty("mode"));

        StringBuilder commandToString = null;
        if (isUMScriptsUpgraded && !mode && OSCheckUtil.isWindowsPlatform()) {
            commands.add("cmd");
            commands.add("/c");
            commandToString = new StringBuilder();

            Iterator<String> commandIterator = executeCommands.iterator();
            while (commandIterator.hasNext()) {
                String command = commandIterator.next();
                commandToString.append(command).append(" ");
            }
        }

        if (commandToString != null) {
            commands.add(commandToString.toString().trim());
        } else {
            commands.addAll(executeCommands);
        }

        LOGGER.log(Level.INFO, "Going to execute :: {0}", commands);
        Map<String, Integer> javaVersion = getJavaVersion();
        ProcessBuilder pb = new ProcessBuilder(commands);
        // An empty map from an unparsable version is treated as supported. Otherwise this is true
        // for major versions above 8, for 7 from update 60, and for 8 with any update, or update 0
        // with build 110 and later. For "1.8.0-b132" that means update 0 with build 132, so true.
        boolean isInheritIOSupported = javaVersion.isEmpty() ? true : (javaVersion.get("majorVersion") > 8 || (javaVersion.get("majorVersion") == 7 && (javaVersion.get("updateVersion") >= 60))) || (javaVersion.get("majorVersion") == 8 && ((javaVersion.get("updateVersion") == 0 && javaVersion.get("buildVersion") >= 110) || javaVersion.get("updateVersion") > 0));
        // Off Windows the child always shares this console. On Windows it does so only when the
        // runtime qualifies, and otherwise its output is read by dumpProcess threads.
        if (!IS_WINDOWS || isInheritIOSupported) {
            pb = pb.inheritIO();
        }
        Process proc = null;
        int returnValue = 0;
        try {
            proc = pb.start();
            if (IS_WINDOWS && !isInheritIOSupported) {
                dumpProcess(proc, true);
            }
            // With upgraded scripts this JVM exits right after starting the child, so the wait and
            // the destroy below are never reached.
            if (isUMScriptsUpgraded) {
                ConsoleOut.println("As the updateManager scripts are upgraded, the process is spawned. Press \"Enter\" or \"Ctrl+C\" to exit after upgrade process is completed.");
                LOGGER.log(Level.INFO, "As process is spawned in cmd for upgrading scripts, going to exit parent jvm");
                System.exit(0);
            }
            // In GUI mode a background thread waits the configured number of seconds (default 3)
            // and then disposes the old windows, while this thread goes on to wait for the child.
            if (Boolean.parseBoolean(p.getProperty("mode"))) {
                int sleepTimeInSeconds = Integer.parseInt(p.getProperty("um.oldui.close.waittime.inseconds", "3"));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(sleepTimeInSeconds * 1000);
                            // For a running installer of version "2032" in auto-apply, whose
                            // in-progress class is a UMPreInvoke, the old JVM exits instead of
                            // disposing the UI. Any loading failure is logged and the UI is then
                            // disposed.
                            if (UpgradeHelper.getSemanticUMVersion(UpgradeHelper.getExistingUMInstallerJarPath(p).toPath()).equals("2032")) {
                                if (UpdateManager.isInvokedForAutoApplyOfPatches()) {
                                    try {
                                        String prePostClassInProgress = UpdateManager.getUpdateState().getCurrentPrePostClassInProgress();
                                        if (prePostClassInProgress != null) {
                                            try {
                                                Thread.currentThread().getContextClassLoader().loadClass(UMPreInvoke.class.getName());
                                                Object prePostClassInstance = Thread.currentThread().getContextClassLoader().loadClass(convertToBinaryName(prePostClassInProgress)).getDeclaredConstructor().newInstance();
                                                if (prePostClassInstance instanceof UMPreInvoke) {
                                                    LOGGER.log(Level.INFO, "As the Existing UM version is 2032 and UMPreInvoke is invoked via AutoApply, old UM is exited to restrict post apply actions of AutoApplyPatches from executing");
                                                    System.exit(0);
                                                }
                                            } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException | NoClassDefFoundError e) {
                                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                                            }
                                        }
                                    } catch (NoSuchMethodError nsm) {
                                        LOGGER.log(Level.SEVERE, nsm.getMessage(), nsm);
                                    }
                                }
                            }

                            disposeTheUI();
                        } catch (InterruptedException ie) {
                            LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
                        }
                    }
                }, "ClosingOldUI").start();
            }

            // Closing a URLClassLoader releases the jar files it holds open; a failure to close is
            // only logged.
            ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
            if (currentContextClassLoader != null) {
                try {
                    ((URLClassLoader) currentContextClassLoader).close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            // If the start fails, proc stays null and the method returns 0 after logging.
            returnValue = proc.waitFor();
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // The exit code returned is the one read once the destroyed process has ended,
            // replacing the value from waitFor.
            if (proc != null) {
                proc.destroy();
                try {
                    returnValue = proc.waitFor();
                } catch (InterruptedException ie) {
                    LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
                }
            }
        }
        return returnValue;
    }

    /**
     * Returns majorVersion, plus updateVersion and buildVersion for 8 and below, or an empty map
     * when the version string cannot be parsed.
     */
    private static Map<String, Integer> getJavaVersion() {
        Map<String, Integer> javaVersionMap = new HashMap<String, Integer>();
        try {
            // The split is on ".", "_" and "-b": "1.8.0_102-b14" gives 1, 8, 0, 102, 14, while
            // "17.0.1+12" gives 17, 0, "1+12".
            String[] currentJavaVersion = System.getProperty("java.runtime.version").split("\\.|_|-b");

            // Older strings start with "1", so the major version is then taken from the second
            // part: 8 for "1.8.0_102-b14".
            int majorVersion = Integer.parseInt(currentJavaVersion[0]) > 8 ? Integer.parseInt(currentJavaVersion[0]) : Integer.parseInt(currentJavaVersion[1]);
            javaVersionMap.put("majorVersion", majorVersion);
            if (majorVersion > 8) {
                return javaVersionMap;
            }
            // Five parts mean an update and a build are present, as 102 and 14 above. With four
            // parts, as in "1.8.0-b132", the update is 0 from the third part and the build 132
            // from the fourth.
            javaVersionMap.put("buildVersion", (currentJavaVersion.length == 5) ? Integer.parseInt(currentJavaVersion[4]) : Integer.parseInt(currentJavaVersion[3]));
            javaVersionMap.put("updateVersion", (currentJavaVersion.length == 5) ? Integer.parseInt(currentJavaVersion[3]) : Integer.parseInt(currentJavaVersion[2]));
        } catch (Exception e) {
            return Collections.emptyMap();
        }
        return javaVersionMap;
    }

    /**
     * Computed once at class initialisation and used by executeProcess to choose between
     * inheriting IO and reading the streams.
     */
    private static final boolean IS_WINDOWS = OSCheckUtil.isWindowsPlatform();

    /**
     * Copies one child stream line by line until it ends, either to the console or to the log.
     */
    private static class ProcessWriter extends Thread {
        BufferedReader br;
        boolean printInConsole;

        public ProcessWriter(BufferedReader br, boolean printInConsole) {
            this.br = br;
            this.printInConsole = printInConsole;
        }

        @Override
        public void run() {
            try {
                String line = null;
                // Each console line is printed with a leading CRLF; a read error ends the loop
                // with a log entry.
                while ((line = br.readLine()) != null) {
                    if (printInConsole) {
                        ConsoleOut.print("\r\n" + line);
                    } else {
                        LOGGER.info(line);
                    }
                }
            } catch (IOException ioe) {
                LOGGER.severe(ioe.getMessage());
            }
        }
    }

    /**
     * Starts one reader per stream and returns at once without joining them.
     */
    public static void dumpProcess(Process p, boolean printInConsole) {
        ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())), printInConsole);
        // Standard error is always sent to the log, whatever printInConsole says.
        ProcessWriter pw2 = new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())), false);

        pw1.start();
        pw2.start();
    }

    /**
     * Disposes the UpdateManagerUI that is the parent of the InstallUI, then the InstallUI itself.
     */
    private static void disposeTheUI() {
        InstallUI iu = (InstallUI) UpdateManagerUtil.getParent();
        ((UpdateManagerUI) iu.getParent()).dispose();
        iu.dispose();
    }

    /**
     * Runtime.halt stops the JVM at once, without running shutdown hooks.
     */
    public static void halt(int status) {
        Runtime.getRuntime().halt(status);
    }

    /**
     * Reads inf.xml from the patch archive and asks ApplyPatch whether that patch version is
     * already installed under the home directory.
     */
    public static boolean isPatchAppliedSuccessfully(Path patchFilePath /* Should not be Null */, String updateConfDir) {
        XmlData infXmlData = getinfXmlData(patchFilePath.toString());
        ArrayList contexts = new ArrayList();
        Hashtable contextTable = infXmlData.getContextTable();
        Enumeration keys = contextTable.keys();

        // Contexts are table keys, so "NoContext" can be added at most once.
        while (keys.hasMoreElements()) {
            if (keys.nextElement().equals("NoContext")) {
                contexts.add("NoContext");
            }
        }

        // Patches without a "NoContext" entry are checked against the subproduct named by the
        // update configuration folder.
        if (contexts.isEmpty()) {
            contexts.add(UpdateManager.getSubProductName(updateConfDir));
        }

        ApplyPatch applyPatch = new ApplyPatch(contexts, UpdateManagerUtil.getHomeDirectory(), infXmlData.getPatchVersion(), null, false, null);
        return applyPatch.isPatchAlreadyInstalled();
    }

    /**
     * Parses the inf.xml entry at the root of the patch zip; the archive and the stream are closed
     * once parsing ends.
     */
    public static XmlData getinfXmlData(String patchFilePath) {
        try (ZipFile patchZipFile = new ZipFile(patchFilePath)) {
            ZipEntry infEntry = patchZipFile.getEntry("inf.xml");
            try (InputStream is = patchZipFile.getInputStream(infEntry)) {
                return new XmlParser(is).getXmlData();
            }
        } catch (IOException ioe) {
            // I/O failures come back as IllegalArgumentException, with the IOException as cause.
            throw new IllegalArgumentException(ioe);
        }
    }

}
