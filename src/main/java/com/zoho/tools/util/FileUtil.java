package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtil {

    /**
     * True when the two files' contents differ. A file that cannot be read throws
     * UncheckedIOException.
     */
    public static boolean isFilesDiffer(File first, File second) {
        try {
            return !Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
