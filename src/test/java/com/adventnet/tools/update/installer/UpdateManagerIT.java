/*
 * Runs the packaged installer jar in a separate JVM inside a temporary product home. The test
 * builds a .ppm whose inf.xml runs UMPreInvoke in NoContext and whose new installer jar is the
 * built jar with its version raised by one. It then checks that the run restarts itself from that
 * jar with every option it was given and ends with exit code 0.
 */
package com.adventnet.tools.update.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built installer jar from a product home, as a user does.
 */
class UpdateManagerIT {
    /**
     * Staged under Patch/next version/, this entry is the path that the restart command puts first
     * on its class path.
     */
    private static final String JAR_NEW = "NoContext/PreInstall/lib/AdventNetUpdateManagerInstaller.jar_new";

    @TempDir
    Path home;

    @Test
    void reInvokesItselfFromTheNewerJarInThePatchWithAllItsOptions() throws Exception {
        Path builtJar = Paths.get("target", "AdventNetUpdateManagerInstaller.jar");
        Path installerJar = Files.createDirectories(home.resolve("lib")).resolve("AdventNetUpdateManagerInstaller.jar");
        // The jar must already be built into target before this test runs.
        Files.copy(builtJar, installerJar);

        // The patch carries the installer of the next version, made as the README says.
        String nextVersion;
        try (JarFile jar = new JarFile(builtJar.toFile())) {
            // The built version must be a plain integer, so 2050 would give 2051.
            nextVersion = String.valueOf(Integer.parseInt(jar.getManifest().getMainAttributes().getValue("Implementation-Version")) + 1);
        }
        Path newJar = home.resolve("new.jar");
        Files.copy(builtJar, newJar);
        Path manifest = Files.write(home.resolve("version.mf"), ("Implementation-Version: " + nextVersion + "\n").getBytes(StandardCharsets.UTF_8));
        String jarTool = Paths.get(System.getProperty("java.home"), "bin", "jar").toString();
        // jar ufm merges version.mf into the copy's manifest, so the new jar differs from the
        // built one only in its version.
        assertEquals(0, new ProcessBuilder(jarTool, "ufm", newJar.toString(), manifest.toString()).inheritIO().start().waitFor());
        try (ZipOutputStream ppm = new ZipOutputStream(Files.newOutputStream(home.resolve("patch.ppm")))) {
            ppm.putNextEntry(new ZipEntry("inf.xml"));
            ppm.write(("<patch version=\"" + nextVersion + "\"><context name=\"NoContext\">"
                    + "<preinstall class=\"com.zoho.tools.update.installer.UMPreInvoke\"/></context></patch>").getBytes(StandardCharsets.UTF_8));
            ppm.putNextEntry(new ZipEntry(JAR_NEW));
            Files.copy(newJar, ppm);
        }

        // Runs from home with -h ., so the expected command below uses relative paths.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "lib/AdventNetUpdateManagerInstaller.jar",
                UpdateManager.class.getName(), "-u", "conf", "-h", ".", "-c", "-ppmPath", "patch.ppm", "-au", "-pcv", "SomeVerifier", "-a",
                "-alreadyAppliedPatchesCount", "3", "-skip.prevalidation", "true", "-readmeVersion", "R", "-readmeEdition", "E")
                .directory(home.toFile()).redirectErrorStream(true).start();
        String output;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(run.getInputStream(), StandardCharsets.UTF_8))) {
            output = reader.lines().collect(Collectors.joining("\n"));
        }
        // Exit code 0 means the restarted installer's result came back through UMPreInvoke and
        // halt.
        assertEquals(0, run.waitFor(), output);
        assertTrue(output.contains("Running the upgraded UpdateManager installer."), output);
        // The restart puts the readme options right after the mode and ends with the class
        // recorded before UMPreInvoke ran.
        assertTrue(output.contains("Going to execute :: [" + Paths.get(System.getProperty("java.home"), "bin", "java") + ", -cp, "
                + Paths.get(".", "Patch", nextVersion, JAR_NEW) + ", " + UpdateManager.class.getName() + ", -u, conf, -h, ., -c, -readmeVersion, R, -readmeEdition, E, "
                + "-ppmPath, patch.ppm, -au, -pcv, SomeVerifier, -a, -alreadyAppliedPatchesCount, 3, -skip.prevalidation, true, "
                + "-alreadyCompletedPrePostClassName, com.zoho.tools.update.installer.UMPreInvoke]"), output);
    }
}
