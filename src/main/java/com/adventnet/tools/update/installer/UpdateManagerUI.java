package com.adventnet.tools.update.installer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * The installer's main window, showing the patch being installed. Closing it ends a GUI run.
 */
public class UpdateManagerUI extends JFrame {
    private final JTextField ppmPathField;

    public UpdateManagerUI(String ppmPath) {
        super("UpdateManager");
        ppmPathField = new JTextField(ppmPath, 40);
        ppmPathField.setEditable(false);
        add(ppmPathField, BorderLayout.NORTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(480, 160);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public String getPPMPath() {
        return ppmPathField.getText();
    }
}
