package com.adventnet.tools.update.installer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * A patch for some contexts of a product home. Applying the patch's files is not part of this
 * installer; it tells whether the patch is installed. A patch is installed when, for each of its
 * contexts, the record home/Patch/&lt;patchversion&gt;/&lt;context&gt;/installed exists; the files
 * unpacked from the .ppm alone do not make it.
 */
public class ApplyPatch {
    private final List<String> contexts;
    private final String home;
    private final String patchVersion;

    /**
     * installUI, isGUI and prop serve applying the patch, which this installer does not do.
     */
    public ApplyPatch(List<String> contexts, String home, String patchVersion, InstallUI installUI, boolean isGUI, Properties prop) {
        this.contexts = contexts;
        this.home = home;
        this.patchVersion = patchVersion;
    }

    public boolean isPatchAlreadyInstalled() {
        for (String context : contexts) {
            if (!Files.exists(Paths.get(home, "Patch", patchVersion, context, "installed"))) {
                return false;
            }
        }
        return true;
    }
}
