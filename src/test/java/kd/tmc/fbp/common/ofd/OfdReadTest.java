/*
 * Checks the helpers that read an OFD package: CompressHelper unzips the archive from
 * OfdConvertTest.ofd() into a map from entry name to bytes, OfdReadUtil resolves paths and parses
 * XML parts out of that map, and the image helpers turn a JPEG from OfdConvertTest.image into PNG.
 */
package kd.tmc.fbp.common.ofd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dom4j.Element;
import org.junit.Test;

import kd.bos.exception.KDBizException;

public class OfdReadTest {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * The first four bytes, compared with the four-byte PNG signature; an array shorter than four
     * throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] head(byte[] bytes) {
        return new byte[]{bytes[0], bytes[1], bytes[2], bytes[3]};
    }

    @Test
    public void readOfdParts() throws Exception {
        Map<String, byte[]> files = CompressHelper.decompress(OfdConvertTest.ofd());
        byte[] ofdXml = files.get("OFD.xml");
        assertEquals("Doc_0/Document.xml", OfdReadUtil.getTextByPath(ofdXml, "DocBody/DocRoot"));
        // The |||amount suffix picks the CustomData whose Name is amount; a path matching nothing,
        // such as Signatures here, gives null.
        assertEquals("12.50", OfdReadUtil.getTextByPath(ofdXml, "DocBody/DocInfo/CustomDatas/CustomData|||amount"));
        assertNull(OfdReadUtil.getTextByPath(ofdXml, "DocBody/Signatures"));

        Element document = OfdReadUtil.getElementByPath(files, "/Doc_0/Document.xml");
        // The second Page element is followed through its BaseLoc, resolved under Doc_0/, to
        // Pages/Page_1/Content.xml.
        Element page = OfdReadUtil.getElementByPath(files, document.element("Pages").elements("Page").get(1), "Doc_0/");
        assertEquals("Page 2", page.element("Content").element("Layer").element("TextObject").elementText("TextCode"));
        assertEquals("Doc_0/Pages/Page_0/", OfdReadUtil.getLastDirPath("Doc_0/Pages/Page_0/Content.xml").toString());
        // A relative path resolves against the directory of the referring file; one starting with
        // / is taken from the package root with the slash dropped.
        assertEquals("Doc_0/Signs/Sign_0/Signature.xml", OfdReadUtil.getDirPath("Sign_0/Signature.xml", "Doc_0/Signs/Signatures.xml"));
        assertEquals("Doc_0/Signs/Sign_0/Seal.esl", OfdReadUtil.getDirPath("/Doc_0/Signs/Sign_0/Seal.esl", "Doc_0/Signs/Signatures.xml"));
        // 25.4 mm is one inch, which SvgUtil maps to 96 px.
        assertEquals(96f, SvgUtil.getPxByMM(25.4f), 1e-4);

        // a missing file, and an external entity, which is never loaded
        try {
            // The archive has no Annots.xml, so null is passed and loading must fail with
            // KDBizException.
            OfdReadUtil.getElementByByte(files.get("Doc_0/Annots.xml"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("文件格式不正确，加载失败"));
        }
        String xxe = "<?xml version=\"1.0\"?><!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><a>[&e;]</a>";
        // The SYSTEM entity is not expanded, so only the brackets remain as text.
        assertEquals("[]", OfdReadUtil.getElementByByte(xxe.getBytes(StandardCharsets.UTF_8)).getText());
    }

    @Test
    public void imagesToPng() throws Exception {
        byte[] jpeg = OfdConvertTest.image("jpg");
        byte[] png = OfdConvertUtil.imageToPng(jpeg);
        assertArrayEquals(PNG_SIGNATURE, head(png));
        assertEquals(2, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        // For jpg the Base64 string decodes to PNG data, as the signature shows.
        assertArrayEquals(PNG_SIGNATURE, head(Base64.getDecoder().decode(GenImageString.getImageBase64(jpeg, "jpg"))));
        // jb2 is passed through as it is
        assertEquals(Base64.getEncoder().encodeToString(jpeg), GenImageString.getImageBase64(jpeg, "jb2"));
    }
}
