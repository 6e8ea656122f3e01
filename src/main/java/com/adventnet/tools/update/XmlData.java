package com.adventnet.tools.update;

import java.util.Hashtable;

/**
 * What a patch's inf.xml declares: its version and, for each context it applies to, the pre- and
 * post-install classes.
 */
public class XmlData {
    private final String patchVersion;
    private final Hashtable<String, UpdateData> contextTable;

    public XmlData(String patchVersion, Hashtable<String, UpdateData> contextTable) {
        this.patchVersion = patchVersion;
        this.contextTable = contextTable;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    /**
     * Context name to its UpdateData.
     */
    public Hashtable<String, UpdateData> getContextTable() {
        return contextTable;
    }
}
