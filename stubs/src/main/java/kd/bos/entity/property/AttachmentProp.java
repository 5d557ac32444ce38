// Stand-in for the platform's kd.bos.entity.property.AttachmentProp: attachments kept as references to bd_attachment.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name) {
        super(name, "attachment");
    }
}
