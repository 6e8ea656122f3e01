package com.adventnet.tools.update.installer;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The install dialog, owned by the main window: getParent() and getTopFrame() give that window.
 */
public class InstallUI extends JDialog {

    public InstallUI(UpdateManagerUI topFrame) {
        super(topFrame, "Installing patch");
        add(new JLabel("Installing " + topFrame.getPPMPath()));
        pack();
        setLocationRelativeTo(topFrame);
        setVisible(true);
    }

    public Window getTopFrame() {
        return getOwner();
    }
}
