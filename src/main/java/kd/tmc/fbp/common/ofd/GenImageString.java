/*
 * Encodes image bytes as a Base64 string, converting them to PNG first unless the suffix is jb2.
 */
package kd.tmc.fbp.common.ofd;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.binary.Base64;

/**
 * Description: 用于生成图片字符串数据
 */
public class GenImageString {

    private static final Log LOGGER = LogFactory.getLog(GenImageString.class);

    private static final String SUFFIX_JB2 = "jb2";

    /**
     * 把给定内容中的图片文件转换成byte[]字节码，并进行base64编码。
     * @return base64编码后的字符串
     */
    public static String getImageBase64(byte[] imageByte, String fileSuffix) {
        // The check is case-sensitive; if the PNG conversion throws IOException, the error is
        // logged and the original bytes are encoded instead.
        if (!SUFFIX_JB2.equals(fileSuffix)) {
            try {
                imageByte = OfdConvertUtil.imageToPng(imageByte);
            } catch (IOException e) {
                LOGGER.error("图片解析异常:" + e.getMessage());
            }
        }
        return Base64.encodeBase64String(imageByte);
    }
}
