// Stand-in for the platform's kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper: a temp file moves to a file-service path built from its key.
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {

    public static String saveTempToFileService(String tempUrl, Object attachmentPk, String name) {
        return "/attachment/" + attachmentPk + "/" + name;
    }
}
