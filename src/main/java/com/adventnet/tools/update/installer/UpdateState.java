package com.adventnet.tools.update.installer;

/**
 * Where the running installer is in the patch's pre/post-install classes.
 */
public class UpdateState {
    private String currentPrePostClassInProgress;

    public String getCurrentPrePostClassInProgress() {
        return currentPrePostClassInProgress;
    }

    public void setCurrentPrePostClassInProgress(String className) {
        currentPrePostClassInProgress = className;
    }
}
