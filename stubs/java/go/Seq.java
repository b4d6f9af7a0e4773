// Stand-in for the engine library's Java glue (see README): the few members the app and the
// library's result classes call. Its class init loads the small JNI library (stubs/c/gojni.c) that
// holds the fields of SangAPIResult and SangTraffic.
package go;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Seq {
    static {
        try {
            System.loadLibrary("gojni");
        } catch (UnsatisfiedLinkError e) {
            // A JNI library binds to one class loader; a second test sandbox loads its own copy.
            if (!String.valueOf(e.getMessage()).contains("another classloader")) throw e;
            loadCopy();
        }
    }

    private static void loadCopy() {
        try {
            File copy = File.createTempFile("gojni", ".so");
            copy.deleteOnExit();
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                File lib = new File(dir, System.mapLibraryName("gojni"));
                if (!lib.isFile()) continue;
                try (InputStream in = Files.newInputStream(lib.toPath())) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.load(copy.getAbsolutePath());
                return;
            }
        } catch (java.io.IOException e) {
            throw new UnsatisfiedLinkError(e.toString());
        }
        throw new UnsatisfiedLinkError("gojni not found");
    }

    private Seq() {}

    public static void touch() {}

    public static void setContext(Context context) {}

    public interface Proxy {
        int incRefnum();
    }

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public static void incGoRef(int refnum, Proxy proxy) {}
}
