/*
 * Builds a two-page OFD package in memory and checks its conversion to PDF and to SVG. ofd() zips
 * OFD.xml, which points at Doc_0/Document.xml; that part names the page area, the two resource
 * files and two page contents, and the zip also holds an embedded font from the test classpath and
 * a PNG from image(). convertToPdf parses the produced PDF again with the com.lowagie PdfReader
 * and inspects page sizes, text and raw content streams. ofdToSvg matches exact fragments of the
 * SVG text. pathPointsFollowTheZoom checks SvgUtil's scaling of path points through a single
 * PathObject.
 */
package kd.tmc.fbp.common.ofd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.exception.KDBizException;

public class OfdConvertTest {

    /**
     * Namespace declaration appended to every root element; each part uses the ofd: prefix, so
     * each root has to declare it for the XML to parse with namespaces.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * An OFD of two 100 x 60 mm pages. Page 1: "OFD" in the embedded font ofd/block.ttf (block glyphs drawn for
     * this test), a red stroked rectangle and a 2 x 2 PNG; page 2: "Page 2" in a system font, a filled blue curve.
     */
    static byte[] ofd() throws Exception {
        // The default gives font 4 the name DejaVu Sans and adds nothing to CommonData, which is
        // where ofdToSvg's expected font-family="DejaVu Sans" comes from.
        return ofd("DejaVu Sans", "");
    }

    /**
     * systemFont becomes the FontName of font 4, which page 2 uses without a FontFile; commonData
     * is spliced into CommonData after DocumentRes, which is how the template case adds a
     * TemplatePage.
     */
    private static byte[] ofd(String systemFont, String commonData) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip stream must be closed, which writes the archive's central directory, before the
        // bytes are taken, so the try-with-resources ends before toByteArray.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.0\"><ofd:DocBody><ofd:DocInfo><ofd:CustomDatas>"
                    + "<ofd:CustomData Name=\"amount\">12.50</ofd:CustomData></ofd:CustomDatas></ofd:DocInfo>"
                    + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
            put(zip, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:PageArea>"
                    + "<ofd:PhysicalBox>0 0 100 60</ofd:PhysicalBox></ofd:PageArea><ofd:PublicRes>PublicRes.xml</ofd:PublicRes>"
                    + "<ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes>" + commonData + "</ofd:CommonData><ofd:Pages>"
                    + "<ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/><ofd:Page ID=\"2\" BaseLoc=\"Pages/Page_1/Content.xml\"/>"
                    + "</ofd:Pages></ofd:Document>");
            // Both resource parts set BaseLoc Res, so block.ttf and img.png are written below
            // under Doc_0/Res.
            put(zip, "Doc_0/PublicRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:Fonts>"
                    + "<ofd:Font ID=\"3\" FontName=\"OfdTestBlock\"><ofd:FontFile>block.ttf</ofd:FontFile></ofd:Font>"
                    + "<ofd:Font ID=\"4\" FontName=\"" + systemFont + "\"/></ofd:Fonts></ofd:Res>");
            put(zip, "Doc_0/DocumentRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:MultiMedias><ofd:MultiMedia ID=\"5\" Type=\"Image\">"
                    + "<ofd:MediaFile>img.png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias></ofd:Res>");
            // Page 1 text baseline: Boundary y 5 plus TextCode Y 10 gives 15 mm, and DeltaX g 2 9
            // gives two advances of 9 mm, so O, F and D sit at x 10, 19 and 28 mm.
            put(zip, "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"6\">"
                    + "<ofd:TextObject ID=\"7\" Boundary=\"10 5 80 15\" Font=\"3\" Size=\"10\"><ofd:FillColor Value=\"0 0 255\"/>"
                    + "<ofd:TextCode X=\"0\" Y=\"10\" DeltaX=\"g 2 9\">OFD</ofd:TextCode></ofd:TextObject>"
                    + "<ofd:PathObject ID=\"8\" Boundary=\"10 30 40 20\" Stroke=\"true\" LineWidth=\"1\"><ofd:StrokeColor Value=\"255 0 0\"/>"
                    + "<ofd:AbbreviatedData>M 0 0 L 40 0 L 40 20 L 0 20 C</ofd:AbbreviatedData></ofd:PathObject>"
                    + "<ofd:ImageObject ID=\"9\" ResourceID=\"5\" Boundary=\"60 30 20 20\" CTM=\"20 0 0 20 0 0\"/>"
                    + "</ofd:Layer></ofd:Content></ofd:Page>");
            put(zip, "Doc_0/Pages/Page_1/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"10\">"
                    + "<ofd:TextObject ID=\"11\" Boundary=\"10 5 80 15\" Font=\"4\" Size=\"8\">"
                    + "<ofd:TextCode X=\"0\" Y=\"10\">Page 2</ofd:TextCode></ofd:TextObject>"
                    + "<ofd:PathObject ID=\"12\" Boundary=\"10 25 80 30\" Fill=\"true\"><ofd:FillColor Value=\"0 0 255\"/>"
                    + "<ofd:AbbreviatedData>M 0 30 Q 10 0 20 30 B 30 0 40 0 50 30 A 10 10 0 0 1 70 30 C</ofd:AbbreviatedData>"
                    + "</ofd:PathObject></ofd:Layer></ofd:Content></ofd:Page>");
            // Tpl.xml is always written; the template case in ofdToSvg links it through a
            // TemplatePage whose BaseLoc Tpl.xml is relative to Doc_0.
            put(zip, "Doc_0/Tpl.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"20\"><ofd:TextObject ID=\"21\" "
                    + "Boundary=\"10 40 80 15\" Font=\"4\" Size=\"5\"><ofd:TextCode X=\"0\" Y=\"10\">Tpl</ofd:TextCode>"
                    + "</ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>");
            zip.putNextEntry(new ZipEntry("Doc_0/Res/block.ttf"));
            // The font is copied in 4096-byte chunks; read returns -1 at the end of the stream,
            // which ends the loop.
            try (InputStream font = OfdConvertTest.class.getResourceAsStream("/ofd/block.ttf")) {
                byte[] buf = new byte[4096];
                for (int n; (n = font.read(buf)) > 0; ) {
                    zip.write(buf, 0, n);
                }
            }
            zip.putNextEntry(new ZipEntry("Doc_0/Res/img.png"));
            zip.write(image("png"));
        }
        return out.toByteArray();
    }

    /**
     * A UTF-8 XML declaration is prepended and the text is encoded as UTF-8 to match it; the entry
     * stays open until the next putNextEntry or the close of the stream.
     */
    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** a 2 x 2 image: green, with one red pixel */
    static byte[] image(String format) throws Exception {
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++) {
            // i walks the four pixels row by row with x = i % 2 and y = i / 2, so only i = 0,
            // pixel (0, 0), is red.
            img.setRGB(i % 2, i / 2, i == 0 ? Color.RED.getRGB() : Color.GREEN.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    @Test
    public void convertToPdf() throws Exception {
        // convertToPdfNew takes the OFD bytes and returns PDF bytes, which are parsed again here.
        PdfReader reader = new PdfReader(OfdConvertUtil.convertToPdfNew(ofd()));
        assertEquals(2, reader.getNumberOfPages());
        Rectangle size = reader.getPageSize(2);
        // 100 mm × 72 / 25.4 ≈ 283.46 pt wide and 60 mm ≈ 170.08 pt high, from the document
        // PhysicalBox 0 0 100 60; page 2 sets no box of its own.
        assertEquals(100 * 72 / 25.4, size.getWidth(), 0.01);
        assertEquals(60 * 72 / 25.4, size.getHeight(), 0.01);
        PdfTextExtractor text = new PdfTextExtractor(reader);
        // Whitespace is removed before comparing, so any spaces the extractor puts between the
        // separately placed glyphs do not matter.
        assertEquals("OFD", text.getTextFromPage(1).replaceAll("\\s", ""));
        assertEquals("Page 2", text.getTextFromPage(2).trim());
        // ISO-8859-1 maps each byte to one char, so PDF operators can be searched as text: 1 0 0
        // RG is the red stroke colour, 2.83 w is the 1 mm line width in points (72 / 25.4 ≈ 2.83),
        // S strokes and Do paints the image XObject.
        String page1 = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // page 1: the red rectangle stroked, the image drawn; page 2: curves filled blue
        assertTrue(page1, page1.contains("1 0 0 RG\n2.83 w\nS\n") && page1.contains(" Do"));
        String page2 = new String(reader.getPageContent(2), StandardCharsets.ISO_8859_1);
        // The curve segments must produce at least one c (cubic curve) operator, 0 0 1 rg then f
        // fills blue, and no Do may appear because page 2 has no image.
        assertTrue(page2, page2.contains(" c\n") && page2.contains("0 0 1 rg\nf\n") && !page2.contains(" Do"));
        reader.close();

        // a font named like a standard PDF font, not embedded, is looked up like any other missing font
        reader = new PdfReader(OfdConvertUtil.convertToPdfNew(ofd("Helvetica", "")));
        assertEquals("Page 2", new PdfTextExtractor(reader).getTextFromPage(2).trim());
        reader.close();

        try {
            // Bytes that are not a zip archive must end in KDBizException carrying the given
            // message prefix.
            OfdConvertUtil.convertToPdfNew("not an ofd".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("转换PDF出现错误:文件格式不正确"));
        }
    }

    @Test
    public void ofdToSvg() throws Exception {
        // all pages, stacked: page 2 starts 60 mm down; the outer width is at least 210 mm
        String all = OfdConvertUtil.ofdToSvgStr(ofd(), false, -1);
        // The outer height of 120 mm is the two 60 mm pages stacked; page 1's own svg is 100 × 60
        // mm from the PhysicalBox.
        assertTrue(all, all.contains(" width=\"210.0mm\" height=\"120.0mm\"><svg width=\"100.0mm\" height=\" 60.0mm\">"));
        assertTrue(all.contains("<tspan x=\"10.0mm\" y=\"15.0mm\">O</tspan><tspan x=\"19.0mm\" y=\"15.0mm\">F</tspan>"));
        // Path points are turned into pixels at 96 per 25.4 mm: the 40 mm edge gives 40 × 96 /
        // 25.4 = 151.1811, while the stroke width stays in mm and fill is none because only Stroke
        // is set.
        assertTrue(all.contains("<path fill=\"none\" stroke=\"#FF0000\" stroke-width=\"1.0mm\" d=\"M 0.0 0.0 L 151.1811 0.0 "));
        // The image lands at its Boundary origin 60, 30 mm with the 20 mm size, and its PNG is
        // inlined as a base64 data URI.
        assertTrue(all.contains("<image x=\"60.0mm\" y=\"30.0mm\" width=\"20mm\" height=\"20mm\" xlink:href=\"data:image/png;base64,"));
        // For page 2 the svg height is 120 mm and the first point M 0 30 becomes 30 × 96 / 25.4 =
        // 113.385826 px.
        assertTrue(all.contains("<svg width=\"100.0mm\" height=\" 120.0mm\"><path fill=\"#0000FF\" d=\"M 0.0 113.385826 Q "));
        // y 75 mm = 60 mm for page 1 + Boundary y 5 + TextCode Y 10; with no DeltaX the string is
        // one text element without tspans.
        assertTrue(all.contains("<text x=\"10.0mm\" y=\"75.0mm\" fill=\"#000000\" font-size=\"8.0mm\" font-family=\"DejaVu Sans\" >Page 2</text>"));
        // page 2 alone, for PDF: no offset
        String one = OfdConvertUtil.ofdToSvgStr(ofd(), true, 1);
        // Splitting on "<svg " counts opening tags: 2 means the outer svg plus exactly one page.
        assertEquals(2, one.split("<svg ").length - 1);
        assertTrue(one, one.contains(" height=\"0.0mm\"><svg width=\"100.0mm\" height=\" 60.0mm\"><path fill=\"#0000FF\""));
        assertTrue(one.contains("<text x=\"10.0mm\" y=\"15.0mm\"") && !one.contains("tspan"));
        // one template page for two pages that name none: the first page takes it, the second goes without
        all = OfdConvertUtil.ofdToSvgStr(ofd("DejaVu Sans", "<ofd:TemplatePage ID=\"22\" BaseLoc=\"Tpl.xml\"/>"), false, -1);
        // Two pieces after splitting on >Tpl< means the template text occurs exactly once.
        assertEquals(2, all.split(">Tpl<").length);
        assertTrue(all.indexOf(">Tpl<") < all.indexOf(">Page 2<"));
    }

    /**
     * Traced: x values double and y values quadruple, so 1 2 becomes 2 8, 3 4 becomes 6 16 and 5 6
     * becomes 10 24; the arc radii 1 2 become 2 8 while its flags 0 0 1 stay as they are.
     */
    @Test
    public void pathPointsFollowTheZoom() throws Exception {
        // drawn at zoom 2 x 4, a path lands where the path with its points so scaled lands at zoom 1
        assertEquals(path("1 2", "M 1 2 L 3 4 Q 1 2 3 4 B 1 2 3 4 5 6 A 1 2 0 0 1 3 4 C", 2, 4),
                path("2 8", "M 2 8 L 6 16 Q 2 8 6 16 B 2 8 6 16 10 24 A 2 8 0 0 1 6 16 C", 1, 1));
    }

    /**
     * Wraps the data in one PathObject whose Boundary is the origin plus a 10 × 10 size; the empty
     * map, null and 5, 5 are the same in both calls, so only origin, data and zoom differ.
     */
    private static String path(String origin, String data, float zoomX, float zoomY) throws Exception {
        Element path = DocumentHelper.parseText("<PathObject Boundary=\"" + origin + " 10 10\"><AbbreviatedData>" + data
                + "</AbbreviatedData></PathObject>").getRootElement();
        return SvgUtil.getSvgLineByList(Collections.singletonList(path), new HashMap<>(), null, 5, 5, zoomX, zoomY);
    }
}
