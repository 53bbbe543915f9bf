package VFD;

import java.io.File;

/**
 * Appends folders to the native library search path, so that a serial-port native library
 * placed in one of them is found.
 */
public class JavaLibraryPath {

    public void add(String path) {
        String libraryPath = System.getProperty("java.library.path");
        if (libraryPath == null || libraryPath.equals("")) {
            System.setProperty("java.library.path", path);
        } else {
            System.setProperty("java.library.path", libraryPath + File.pathSeparator + path);
        }
    }
}
