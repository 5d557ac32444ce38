// Stand-in for the platform's kd.bos.algo.util.io.IOUtils.
package kd.bos.algo.util.io;

public class IOUtils {

    /** Closes the DataSet (or any resource), ignoring null and errors. */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // quietly
        }
    }
}
