/*
 * Parses an in-memory XML byte array into a dom4j Document with a reader from
 * SAXReader.createDefault; malformed input is reported as DocumentException.
 */
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Description: XML读取
 */
public class XmlUtil {

    /**
     * 读取XML(识别命名空间, 不加载外部实体与外部DTD)
     */
    public static Document loadXML(byte[] xmlBytes) throws DocumentException {
        SAXReader reader = SAXReader.createDefault();
        return reader.read(new ByteArrayInputStream(xmlBytes));
    }
}
