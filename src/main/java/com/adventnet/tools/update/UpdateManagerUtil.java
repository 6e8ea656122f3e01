package com.adventnet.tools.update;

import java.awt.Component;

import com.adventnet.tools.update.installer.UpdateManager;

/**
 * What the running installer shares with its steps; the start sets it.
 */
public class UpdateManagerUtil {
    private static Component parent;
    private static XmlData xmlData;
    private static String homeDirectory;

    /**
     * The InstallUI of a GUI run; null in a console run.
     */
    public static Component getParent() {
        return parent;
    }

    public static void setParent(Component installUI) {
        parent = installUI;
    }

    /**
     * The running patch's inf.xml.
     */
    public static XmlData getXmlData() {
        return xmlData;
    }

    public static void setXmlData(XmlData infXmlData) {
        xmlData = infXmlData;
    }

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static void setHomeDirectory(String home) {
        homeDirectory = home;
    }

    /**
     * The patch path of a console run.
     */
    public static String getCMDPatchPath() {
        return UpdateManager.getPatchPath();
    }
}
