package com.zoho.tools.update.installer;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.util.List;
import java.util.Properties;

/**
 * The pre-install step that upgrades the installer itself: when the patch carries a newer
 * installer jar, the installer is started again from that jar with all of its options.
 */
public class UMPreInvoke {

    /**
     * Returns the exit code to end with: the child's after a re-invoke, otherwise 0. A tampered jar
     * throws IllegalStateException.
     */
    public int preInstall(Properties p) {
        boolean isUpgradeable = UpgradeHelper.isInstallerJarModified(p);
        if (UpgradeHelper.isNewUMInstallerJarPresentInClassPath(p)) {
            ConsoleOut.println("Running the upgraded UpdateManager installer.");
        } else if (isUpgradeable) {
            ConsoleOut.println("Upgrading the UpdateManager installer from " + UpgradeHelper.getNewUMInstallerJarPath());
            List<String> commands = UpgradeHelper.getReInvokePatchInstallCommands(p, UpgradeHelper.getNewUMInstallerJarPath(), null, getClass().getName());
            return UpgradeHelper.executeProcess(commands, p);
        } else {
            ConsoleOut.println("The UpdateManager installer is up to date.");
        }
        return 0;
    }
}
