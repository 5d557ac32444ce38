// Stand-in for the platform's kd.bos.login.actions.SerializationUtils: the same JSON and base64 forms as the dataentity one.
package kd.bos.login.actions;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }
}
