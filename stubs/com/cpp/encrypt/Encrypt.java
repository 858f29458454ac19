package com.cpp.encrypt;

import io.sigpipe.jbsdiff.Patch;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the native bspatch of an outside library that no registry serves: it hands the
 * work on to jbsdiff's Patch.
 */
public class Encrypt {

    /** Builds newFile from oldFile and a bsdiff patch; false when the patch can't be applied. */
    public static boolean bspatch(String oldFile, String newFile, String patchFile) {
        try (OutputStream out = new FileOutputStream(newFile)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldFile)), Files.readAllBytes(Paths.get(patchFile)), out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
