package com.adventnet.tools.update;

/**
 * The pre- and post-install classes of one context, in inf.xml order. Each entry spans four slots of
 * its array: the class name as spelled in inf.xml, then three slots that inf.xml leaves empty.
 */
public class UpdateData {
    private final Object[] preInstallArray;
    private final Object[] postInstallArray;

    public UpdateData(Object[] preInstallArray, Object[] postInstallArray) {
        this.preInstallArray = preInstallArray;
        this.postInstallArray = postInstallArray;
    }

    public Object[] getPreInstallArray() {
        return preInstallArray;
    }

    public Object[] getPostInstallArray() {
        return postInstallArray;
    }
}
