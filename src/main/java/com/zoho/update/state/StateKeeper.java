package com.zoho.update.state;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps the migration states of this run, so that an installer started again from an upgraded jar
 * goes on with them. They travel as a file written with Java serialization.
 */
public class StateKeeper {
    private static Serializable states;

    public static boolean isStatesSet() {
        return states != null;
    }

    public static void writeToFile(String filePath) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath))) {
            out.writeObject(states);
        }
    }

    /**
     * Loads the states that writeToFile wrote, as the -migrationStates option hands them on.
     */
    public static void readFromFile(String filePath) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filePath))) {
            states = (Serializable) in.readObject();
        }
    }
}
