// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils: null-safe string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
