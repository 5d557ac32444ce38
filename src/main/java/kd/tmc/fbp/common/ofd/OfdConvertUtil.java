/*
 * Turns an OFD package, given as compressed bytes, into one SVG string and, through PdfUtils, into
 * PDF bytes. The bytes are unpacked into a map from entry path to bytes. OFD.xml names the
 * document file, whose CommonData leads to resources: draw parameters, fonts and multimedia. These
 * are gathered into two shared maps before each page and its template are drawn by SvgUtil. Pages
 * are placed one below another by a running offsetY. A seal image, read from the ASN.1 signature
 * value, is drawn only with page index 0.
 */
package kd.tmc.fbp.common.ofd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DEROctetString;
import org.dom4j.Element;

/**
 * Static helper with no instance state; the only field is the logger.
 */
public class OfdConvertUtil {
    private static final Log LOGGER = LogFactory.getLog(OfdConvertUtil.class);

    /**
     * Renders every page with pdfFlag true, then passes the SVG text and the font map to PdfUtils.
     * Any exception is logged and rethrown as KDBizException carrying the original message.
     */
    public static byte [] convertToPdfNew(byte[] fileBytes) {
        try{
            // With pdfFlag true the running offsetY is never advanced, so every page is drawn at
            // offset 0 and the returned svgHeight is 0.
            Map<String, Object> svgMap = ofdToSvgMap(fileBytes, true, OfdConstants.PAGE_NO_ALL);
            String svgStr = (String) svgMap.get("svgStr");
            Map<String, Object> fontFamilyMap = (Map<String, Object>) svgMap.get("fontFamilyMap");
            return PdfUtils.convertToPdf(svgStr, fontFamilyMap);
        } catch (Exception e) {
            LOGGER.error("转换PDF出现错误:" + e.getMessage());
            throw new KDBizException( ResManager.loadKDString("转换PDF出现错误:%s。", "OfdConvertUtil_0", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Unpacks the package into entry paths and bytes, then renders it; the returned map holds
     * svgStr, svgWidth, svgHeight and fontFamilyMap.
     */
    private static Map<String, Object> ofdToSvgMap(byte[] fileBytes, boolean pdfFlag, int pageNo) {
        Map<String, byte[]> ofdFileMap = CompressHelper.decompress(fileBytes);
        return readOfdDataToSvg(ofdFileMap, pdfFlag, pageNo);
    }

    /**
     * pageNo is a zero-based page index, or OfdConstants.PAGE_NO_ALL to render every page.
     */
    public static String ofdToSvgStr(byte[] fileBytes, boolean pdfFlag, int pageNo) {
        Map<String, Object> svgMap = ofdToSvgMap(fileBytes, pdfFlag, pageNo);
        return (String) svgMap.get("svgStr");
    }

    /**
     * Core renderer. It resolves document paths from OFD.xml, loads resources, then for each
     * selected page draws the template and then the page into one buffer. It adds that page's
     * annotations and closes the fragment. All fragments are wrapped in an outer svg sized to the
     * widest page and the final offsetY.
     */
    private static Map<String, Object> readOfdDataToSvg(Map<String, byte[]> ofdFileMap, boolean pdfFlag, int pageNo) {
        // 读取OFD.xml 文件
        byte[] ofdMainByte = ofdFileMap.get("OFD.xml");
        // 读取Document.xml路径
        String docRootPath = OfdReadUtil.getTextByPath(ofdMainByte, "DocBody/DocRoot");
        // Stays null when the package has no Signatures entry, and that skips seal rendering
        // below.
        String signaturesPath = null;
        //获取签章存放数据,如果Signatures存不存在,表示没有签章
        try {
            // Wrapped in try because a missing Signatures node may throw; that case is only logged
            // at info level, not treated as an error.
            signaturesPath = OfdReadUtil.getTextByPath(ofdMainByte, "DocBody/Signatures");
        } catch (Exception e) {
            LOGGER.info("签章数据不存在!");
        }

        // Directory of the document file; resource, page, template and annotation paths below are
        // resolved against it.
        String docRootDirPath = OfdReadUtil.getLastDirPath(docRootPath).toString();
        byte[] documentByte = ofdFileMap.get(docRootPath);
        Element documentEle = OfdReadUtil.getElementByByte(documentByte);
        Element commonDataEle = documentEle.element("CommonData");
        String documentResPath = commonDataEle.elementText("DocumentRes");
        // Created before the multimedia lookup because getMultiMediaMap also writes DocumentRes
        // draw parameters into this map.
        Map<String, Object> fontFamilyMap = new HashMap<>();
        // When DocumentRes is absent, elementText gives null and the joined path ends in "null",
        // which getMultiMediaMap treats as no resources.
        Map<String, Object> multiMediaMap = getMultiMediaMap(ofdFileMap, docRootDirPath + documentResPath, fontFamilyMap);
        String publicResPath = commonDataEle.elementText("PublicRes");
        // Without PublicRes, fonts and draw parameters are read from the DocumentRes file instead.
        if (StringUtils.isEmpty(publicResPath)) {
            publicResPath = documentResPath;
        }

        // PublicRes draw parameters are written after the DocumentRes ones, so an entry with the
        // same ID overwrites the earlier value.
        fontFamilyMap = getFontFamilyByPublicRes(ofdFileMap, docRootDirPath, publicResPath, fontFamilyMap);
        // The document-wide PhysicalBox, if any, is passed to every page render as the default
        // page area.
        Element element = commonDataEle.element("PageArea");
        String firstPageArea = null;
        if (null != element) {
            firstPageArea = element.elementText("PhysicalBox");
        }
        // Starts at the default width and only grows when a page reports a larger offsetX.
        float width = OfdConstants.OFD_DEFAULT_WIDTH;
        List<Element> templateEleList = commonDataEle.elements("TemplatePage");
        Map<String, Element> templateMap = getTemplateEleMap(templateEleList);
        Element pagesEle = documentEle.element("Pages");
        List<Element> pageEleList = pagesEle.elements("Page");
        // The annotations file is optional; annotationList stays null when the node or its file is
        // missing.
        Element annotationsEle = documentEle.element("Annotations");
        List<Element> annotationList = null;
        if (annotationsEle != null) {
            String annotationPath = docRootDirPath + annotationsEle.getText();
            byte[] annotationBytes = ofdFileMap.get(annotationPath);
            if (annotationBytes != null) {
                Element annotationEle = OfdReadUtil.getElementByByte(annotationBytes);
                annotationList = annotationEle.elements("Page");
            }
        }
        float offsetY = 0;
        StringBuilder contentBuffer = new StringBuilder();
        for (int i = 0; i < pageEleList.size(); i++) {
            // Skips every page except the requested zero-based index, unless all pages are wanted.
            if (pageNo != OfdConstants.PAGE_NO_ALL && pageNo != i) {
                continue;
            }
            Element pageEle = OfdReadUtil.getElementByPath(ofdFileMap, pageEleList.get(i), docRootDirPath);
            String templateId = getTemplateIdByPage(pageEle);
            // 获取模版元素
            Element templatePageEle = templateMap.get(templateId);
            //页面未指定模板时按页序取模板
            if (templateEleList.size() > i && templatePageEle == null) {
                templatePageEle = templateEleList.get(i);
            }
            Element templateEle = null;
            if (templatePageEle != null) {
                templateEle = OfdReadUtil.getElementByPath(ofdFileMap, templatePageEle, docRootDirPath);
            }

            String signSvgString = null;
            // The seal is built only for index 0, where offsetY is still 0. When a single page
            // other than 0 is requested, no seal is drawn.
            if (i == 0) {
                if (!StringUtils.isEmpty(signaturesPath)) {
                    //拼接签章图片svg
                    signSvgString = getSignSvgString(ofdFileMap, signaturesPath, offsetY);
                }
            }
            // The template is drawn first with a null buffer. Its buffer is then passed to the
            // page render, so page content is appended after the template content and sits above
            // it.
            Map<String, Object> svgMap = SvgUtil.getPageSvg(templateEle, firstPageArea, fontFamilyMap, null, multiMediaMap, offsetY, i, signSvgString);
            StringBuilder svgBuffer = (StringBuilder) svgMap.get("svgBuffer");
            Map<String, Object> pageSvgMap = SvgUtil.getPageSvg(pageEle, firstPageArea, fontFamilyMap, svgBuffer, multiMediaMap, offsetY, i, signSvgString);
            // An empty map means no template was drawn, so the page render's map and buffer are
            // used instead.
            if (svgMap.isEmpty()) {
                svgMap = pageSvgMap;
                svgBuffer = (StringBuilder) svgMap.get("svgBuffer");
            }
            // Taken from the template's map when a template was drawn, otherwise from the page's
            // map.
            float offsetX = (float) svgMap.get("offsetX");
            if (offsetX > width) {
                width = offsetX;
            }
            // Annotation pages are matched to document pages by index. The file is checked for
            // non-empty bytes before it is parsed by path.
            if (annotationList != null && annotationList.size() > i) {
                byte[] bytes = ofdFileMap.get(docRootDirPath + "Annots/" + annotationList.get(i).element("FileLoc").getText());
                if (null != bytes && bytes.length > 0) {
                    Element annotationEle = OfdReadUtil.getElementByPath(ofdFileMap, docRootDirPath + "Annots/" + annotationList.get(i).element("FileLoc").getText());
                    if (annotationEle != null) {
                        SvgUtil.appendAnnotation(annotationEle, fontFamilyMap, svgBuffer, multiMediaMap, offsetY);
                    }
                }

            }
            // Closes this page's fragment before it is added to the combined content.
            svgBuffer.append("</svg>");
            if (!pdfFlag) {
                // The new offsetY becomes the start position of the next page and, after the loop,
                // the height of the outer svg.
                offsetY = (float) svgMap.get("offsetY");
            }
            contentBuffer.append(svgBuffer);
        }

        // The outer svg is sized in millimetres, width by accumulated offsetY, and wraps every
        // page fragment in page order.
        StringBuilder pageBuffer = new StringBuilder("<svg ");
        pageBuffer.append(" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ");
        pageBuffer.append(" version=\"1.1\" ");
        pageBuffer.append("width=\"").append(width).append("mm").append("\" ").append("height=\"");
        pageBuffer.append(offsetY).append("mm").append("\">");
        pageBuffer.append(contentBuffer);
        pageBuffer.append("</svg>");

        Map<String, Object> map = new HashMap<>();
        map.put("svgStr", pageBuffer.toString());
        map.put("svgWidth", width);
        map.put("svgHeight", offsetY);
        map.put("fontFamilyMap", fontFamilyMap);

        return map;
    }

    /**
     * Maps each TemplatePage by its ID attribute. With duplicate IDs the last one wins, and a
     * missing ID is stored under a null key.
     */
    private static Map<String, Element> getTemplateEleMap(List<Element> templateEleList) {
        Map<String, Element> templateMap = new HashMap<>(templateEleList.size());
        for (Element templateEle : templateEleList) {
            templateMap.put(templateEle.attributeValue("ID"), templateEle);
        }
        return templateMap;
    }

    /**
     * Returns null when the page has no Template child, and that leads to the index-based fallback
     * in the caller.
     */
    private static String getTemplateIdByPage(Element pageEle) {
        String templateId = null;
        Element templateEle = pageEle.element("Template");
        if (templateEle != null) {
            templateId = templateEle.attributeValue("TemplateID");
        }
        return templateId;
    }

    /**
     * Fills the shared map with draw parameters, then with three kinds of font entries. Font ID
     * maps to family name; family name maps to embedded font bytes; family name plus "_name" maps
     * to the family name with the font file's extension. For example, family Arial with FontFile
     * font_1.ttf gives "Arial_name" = "Arial.ttf". A null map is replaced by a new one.
     */
    private static Map<String, Object> getFontFamilyByPublicRes(Map<String, byte[]> ofdFileMap, String docRootDirPath, String publicResPath, Map<String, Object> fontFamilyMap) {
        if (fontFamilyMap == null) {
            fontFamilyMap = new HashMap<>();
        }
        byte[] fileBytes = ofdFileMap.get(docRootDirPath + publicResPath);
        // A missing or empty resource file leaves the map as it was.
        if (fileBytes == null || fileBytes.length == 0) {
            return fontFamilyMap;
        }
        Element publicResEle = OfdReadUtil.getElementByByte(fileBytes);
        Element drawParamsEle = publicResEle.element("DrawParams");
        setDrawEle(drawParamsEle, fontFamilyMap);
        Element fontsEle = publicResEle.element("Fonts");
        if (fontsEle != null) {
            // BaseLoc, when present, becomes a directory prefix for every FontFile path.
            String baseLoc = publicResEle.attributeValue("BaseLoc");
            if (!StringUtils.isEmpty(baseLoc)) {
                baseLoc += "/";
            } else {
                baseLoc = "";
            }
            List<Element> fontEleList = fontsEle.elements("Font");
            for (Element fontEle : fontEleList) {
                String fontFamilyName = fontEle.attributeValue("FamilyName");
                // FamilyName is preferred; FontName is used only when it is empty.
                if(EmptyUtil.isEmpty(fontFamilyName)){
                    fontFamilyName = fontEle.attributeValue("FontName");
                }
                // Lower-cased with the root locale so the substring checks below do not depend on
                // the default locale.
                String fontFamilyNameLow = fontFamilyName.toLowerCase(Locale.ROOT);
                // 非粗体的楷体/宋体改用系统字体,不加载OFD内嵌字体文件
                boolean loadOfdFont = true;
                // A non-bold KaiTi font, e.g. "KaiTi_GB2312", is mapped to a list of system family
                // names, and its embedded file is not loaded. "KaiTi-Bold" keeps the embedded
                // file.
                if(fontFamilyNameLow.contains("kaiti") && !fontFamilyNameLow.contains("bold")){
                    fontFamilyName = ResManager.loadKDString("楷体, KaiTi, Kai, simkai", "OfdConstants_2", "tmc-fbp-common", new Object[0]);
                    loadOfdFont = false;
                }
                if(fontFamilyNameLow.contains("simsun") && !fontFamilyNameLow.contains("bold")){
                    fontFamilyName = ResManager.loadKDString("宋体, SimSun, simsun", "OfdConstants_3", "tmc-fbp-common", new Object[0]);
                    loadOfdFont = false;
                }
                // Chinese family names are replaced with the same fallback family lists, so the
                // SVG font-family can match an installed font.
                if(EmptyUtil.isNoEmpty(fontFamilyName)){
                    fontFamilyName = fontFamilyName.replace(ResManager.loadKDString("楷体", "OfdConstants_0", "tmc-fbp-common", new Object[0]), ResManager.loadKDString("楷体, KaiTi, Kai, simkai", "OfdConstants_2", "tmc-fbp-common", new Object[0]));
                    fontFamilyName = fontFamilyName.replace(ResManager.loadKDString("宋体", "OfdConstants_1", "tmc-fbp-common", new Object[0]), ResManager.loadKDString("宋体, SimSun, simsun", "OfdConstants_3", "tmc-fbp-common", new Object[0]));
                }

                String idStr = fontEle.attributeValue("ID");
                // Page text refers to fonts by ID, so this entry links the ID to the final family
                // name used for lookups below.
                fontFamilyMap.put(idStr, fontFamilyName);
                if(loadOfdFont){
                    String fileName = fontEle.elementText("FontFile");
                    String path = docRootDirPath + baseLoc + fileName;
                    byte[] fontBytes = ofdFileMap.get(path);
                    // A FontFile missing from the package leaves only the ID entry, with no bytes
                    // for this family.
                    if (fontBytes != null) {
                        fontFamilyMap.put(fontFamilyName, fontBytes);
                        String[] fileNameArr = fileName.split("\\.");
                        // The extension is taken after the last dot. A file name with no dot is
                        // used whole as the extension.
                        fontFamilyMap.put(fontFamilyName + "_name", fontFamilyName + "." + fileNameArr[fileNameArr.length - 1]);
                    }
                }
            }
        }
        return fontFamilyMap;
    }

    /**
     * Stores LINE_WIDTH_<ID> and LINE_COLOR_<ID> entries in the given map, which the caller shares
     * with font data.
     */
    private static void setDrawEle(Element drawParamsEle, Map<String, Object> map) {
        if (drawParamsEle != null) {
            List<Element> drawEleList = drawParamsEle.elements("DrawParam");
            if (drawEleList != null && !drawEleList.isEmpty()) {
                for (Element drawEle : drawEleList) {
                    if (drawEle != null) {
                        String drawId = drawEle.attributeValue("ID");
                        String lineWidth = drawEle.attributeValue("LineWidth");
                        if (!StringUtils.isEmpty(lineWidth)) {
                            map.put("LINE_WIDTH_" + drawId, lineWidth);
                        }
                        Element fillColorEle = drawEle.element("FillColor");
                        if (fillColorEle != null) {
                            // FillColor takes precedence: continue skips StrokeColor, so each
                            // DrawParam contributes at most one colour.
                            setDrawParamsColor(drawEle, fillColorEle, map);
                            continue;
                        }
                        Element strokeColorEle = drawEle.element("StrokeColor");
                        setDrawParamsColor(drawEle, strokeColorEle, map);
                    }
                }
            }
        }
    }

    /**
     * Records the colour only when the Value attribute is non-empty, keyed by the DrawParam's ID.
     */
    private static void setDrawParamsColor(Element drawEle, Element colorEle, Map<String, Object> map) {
        if (colorEle != null) {
            String fillColor = colorEle.attributeValue("Value");
            if (EmptyUtil.isNoEmpty(fillColor)) {
                String colorId = drawEle.attributeValue("ID");
                map.put("LINE_COLOR_" + colorId, fillColor);
            }
        }
    }

    /**
     * Builds a map from media ID to MediaFile name, and from ID plus "_BYTE" to the file bytes.
     * The bytes entry is null when the file is not in the package. It also writes the DocumentRes
     * draw parameters into fontFamilyMap.
     */
    private static Map<String, Object> getMultiMediaMap(Map<String, byte[]> ofdFileMap, String documentResPath, Map<String, Object> fontFamilyMap) {
        Map<String, Object> multiMediaMap = new HashMap<>();
        if (StringUtils.isEmpty(documentResPath) || documentResPath.endsWith("null")) {
            return multiMediaMap;
        }

        byte[] docResByte = ofdFileMap.get(documentResPath);
        Element docResEle = OfdReadUtil.getElementByByte(docResByte);
        String baseLoc = docResEle.attributeValue("BaseLoc");
        if (!StringUtils.isEmpty(baseLoc)) {
            baseLoc += "/";
        } else {
            baseLoc = "";
        }
        List<Element> multiMediasEles = docResEle.elements("MultiMedias");
        if (multiMediasEles != null && !multiMediasEles.isEmpty()) {
            for (Element multiMediasEle : multiMediasEles) {
                List<Element> multiMediaList = multiMediasEle.elements("MultiMedia");
                if (multiMediaList != null && !multiMediaList.isEmpty()) {
                    // Media paths are resolved against the directory of the DocumentRes file plus
                    // its BaseLoc.
                    String documentResDirPath = OfdReadUtil.getLastDirPath(documentResPath).append(baseLoc).toString();
                    setMultiMediaMap(multiMediaMap, multiMediaList, documentResDirPath, ofdFileMap);
                }
            }
        }

        // 设置绘制参数
        Element drawParamsEle = docResEle.element("DrawParams");
        setDrawEle(drawParamsEle, fontFamilyMap);

        return multiMediaMap;
    }

    /**
     * A media ID repeated across MultiMedias groups is overwritten by the later entry.
     */
    private static void setMultiMediaMap(Map<String, Object> multiMediaMap, List<Element> multiMediaList, String documentResPath, Map<String, byte[]> ofdFileMap) {
        for (Element multiMediaEle : multiMediaList) {
            String fileName = multiMediaEle.elementText("MediaFile");
            String idStr = multiMediaEle.attributeValue("ID");
            multiMediaMap.put(idStr, fileName);
            multiMediaMap.put(idStr + "_BYTE", ofdFileMap.get(documentResPath + fileName));
        }
    }

    /**
     * Follows a chain of files: Signatures.xml, then the first Signature's BaseLoc, then that
     * signature file. From it the StampAnnot Boundary and the SignedValue path are read, and the
     * bytes go to getSignPic. Only the first Signature element is used. The result is null when
     * there is no StampAnnot. Any failure here is rethrown as KDBizException, unlike a missing
     * Signatures entry.
     */
    private static String getSignSvgString(Map<String, byte[]> ofdFileMap, String signaturesPath, float offsetY) {
        String signPic = null;
        try {
            Element signaturesEle = OfdReadUtil.getElementByPath(ofdFileMap, signaturesPath);
            Element signaturePathEle = signaturesEle.element("Signature");
            String signaturePath = signaturePathEle.attributeValue("BaseLoc");
            // BaseLoc is resolved relative to the Signatures file path; SignedValue is resolved
            // the same way, relative to the signature file.
            signaturePath = OfdReadUtil.getDirPath(signaturePath, signaturesPath);
            Element signatureEle = OfdReadUtil.getElementByPath(ofdFileMap, signaturePath);
            Element signedInfoEle = signatureEle.element("SignedInfo");
            Element stampAnnotEle = signedInfoEle.element("StampAnnot");
            if (stampAnnotEle != null) {
                String signBoundary = stampAnnotEle.attributeValue("Boundary");
                String signedValuePath = signatureEle.elementText("SignedValue");
                signedValuePath = OfdReadUtil.getDirPath(signedValuePath, signaturePath);
                byte[] signedValueByte = OfdReadUtil.getByteByPath(ofdFileMap, signedValuePath);
                signPic = getSignPic(signedValueByte, signBoundary, offsetY);
            }
        } catch (Exception e) {
            LOGGER.error("获取签章图片出现错误:" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("获取签章图片出现错误:%s。", "OfdConvertUtil_1", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
        return signPic;
    }

    /**
     * Reads the first ASN.1 object from the signed value and returns null if its first element is
     * not a sequence. Otherwise it reads nested elements [0][1][0][3] to get the picture's type
     * string and its octets. Any other layout raises a cast or index exception, which the caller
     * turns into KDBizException.
     */
    private static String getSignPic(byte[] signFileByte, String signBoundary, float offsetY) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(signFileByte);
        ASN1StreamParser asn1StreamParser = new ASN1StreamParser(inputStream);
        ASN1Encodable asn1Encodable = asn1StreamParser.readObject();
        ASN1Sequence asn1Sequence = (ASN1Sequence) asn1Encodable.toASN1Primitive();
        if (!(asn1Sequence.getObjectAt(0) instanceof ASN1Sequence)) {
            return null;
        }
        ASN1Sequence asn1Sequence0 = (ASN1Sequence) asn1Sequence.getObjectAt(0);
        ASN1Sequence asnSealSequence = (ASN1Sequence) asn1Sequence0.getObjectAt(1);
        ASN1Sequence sealPicSeq = (ASN1Sequence) ((ASN1Sequence) asnSealSequence.getObjectAt(0)).getObjectAt(3);
        String picType = sealPicSeq.getObjectAt(0).toString();
        byte[] picBytes = ((DEROctetString) sealPicSeq.getObjectAt(1)).getOctets();
        String contentStr;
        // A picture of type ofd is redrawn as vector SVG. Any other type is first re-encoded as
        // PNG so it can be embedded as a PNG data URI.
        if ("ofd".equals(picType)) {
            //获取签章OFD二进制
            contentStr = getSignOfdBuffer(picBytes, signBoundary);
        } else {
            //其他图片格式统一转为PNG
            picBytes = imageToPng(picBytes);
            contentStr = getSignPicBuffer(picBytes, signBoundary, offsetY);
        }
        return contentStr;
    }

    /**
     * Decodes with ImageIO and writes the image back as PNG bytes; the input format must be one
     * ImageIO can read.
     */
    public static byte[] imageToPng(byte[] picBytes) throws IOException {
        BufferedImage input = ImageIO.read(new ByteArrayInputStream(picBytes));
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ImageIO.write(input, "PNG", outputStream);
            picBytes = outputStream.toByteArray();
        }
        return picBytes;
    }

    /**
     * Draws every page of an OFD package embedded in the seal into one SVG fragment, placed at the
     * Boundary's x and y. The Boundary text is "x y [width height]". With only two values, width
     * and height stay 0, so the zoom factors below become 0.
     */
    private static String getSignOfdBuffer(byte[] picBytes, String signBoundary) {
        String[] signBoundaryArr = signBoundary.split(" ");
        float pageOffsetX = Float.parseFloat(signBoundaryArr[0]);
        float pageOffsetY = Float.parseFloat(signBoundaryArr[1]);
        float width = 0;
        float height = 0;
        if (signBoundaryArr.length == 4) {
            width = Float.parseFloat(signBoundaryArr[2]);
            height = Float.parseFloat(signBoundaryArr[3]);
        }
        // 获取压缩文件包中内容
        Map<String, byte[]> signOfdMap = CompressHelper.decompress(picBytes);
        // 读取OFD.xml 文件
        byte[] ofdMainByte = signOfdMap.get("OFD.xml");
        // 读取Document.xml路径
        String docRootPath = OfdReadUtil.getTextByPath(ofdMainByte, "DocBody/DocRoot");
        String docRootDirPath = OfdReadUtil.getLastDirPath(docRootPath).toString();
        byte[] documentByte = signOfdMap.get(docRootPath);
        Element documentEle = OfdReadUtil.getElementByByte(documentByte);
        Element commonDataEle = documentEle.element("CommonData");
        String publicResPath = commonDataEle.elementText("PublicRes");
        // The seal package gets its own font map, separate from the outer document's.
        Map<String, Object> fontFamilyMap = getFontFamilyByPublicRes(signOfdMap, docRootDirPath, publicResPath, null);
        Element pagesEle = documentEle.element("Pages");
        List<Element> pageEleList = pagesEle.elements("Page");
        StringBuilder contentBuffer = new StringBuilder();
        for (int i = 0; i < pageEleList.size(); i++) {
            Element pageEle = OfdReadUtil.getElementByPath(signOfdMap, pageEleList.get(i), docRootDirPath);
            Element areaEle = pageEle.element("Area");
            // Scales seal content to the Boundary size. For example, a Boundary of "100 200 40 40"
            // with a PhysicalBox of "0 0 80 80" gives zoomX = zoomY = 0.5. An empty box keeps zoom
            // 1.
            String physicalText = areaEle.elementText("PhysicalBox");
            float zoomX = 1;
            float zoomY = 1;
            if(EmptyUtil.isNoEmpty(physicalText)){
                String[] physicalArr = physicalText.split(" ");
                zoomX = width / Float.parseFloat(physicalArr[2]);
                zoomY = height / Float.parseFloat(physicalArr[3]);
            }

            Element contentEle = pageEle.element("Content");
            List<Element> layerEleList = contentEle.elements("Layer");
            // Each layer emits its direct text, then PageBlock text, then direct paths, then
            // PageBlock paths. Later output is drawn on top in SVG.
            for (Element layerEle : layerEleList) {
                Element pageBlockEle = layerEle.element("PageBlock");
                String drawParamId = layerEle.attributeValue("DrawParam");
                List<Element> blockTextEleList = null;
                List<Element> blockPathEleList = null;
                if (pageBlockEle != null) {
                    blockTextEleList = pageBlockEle.elements("TextObject");
                    blockPathEleList = pageBlockEle.elements("PathObject");
                }
                // 获取图层所有 文本信息
                List<Element> textEleList = layerEle.elements("TextObject");
                if (textEleList != null && !textEleList.isEmpty()) {
                    SvgUtil.getSvgTextByList(textEleList, fontFamilyMap, contentBuffer, drawParamId, pageOffsetX, pageOffsetY, zoomX, zoomY);
                }

                // 获取添加的复杂文本信息
                if (blockTextEleList != null && !blockTextEleList.isEmpty()) {
                    SvgUtil.getSvgTextByList(blockTextEleList, fontFamilyMap, contentBuffer, drawParamId, pageOffsetX, pageOffsetY, zoomX, zoomY);
                }

                // 获取图层所有线条信息
                List<Element> pathObjectEleList = layerEle.elements("PathObject");
                if (pathObjectEleList != null && !pathObjectEleList.isEmpty()) {
                    contentBuffer.append(SvgUtil.getSvgLineByList(pathObjectEleList, fontFamilyMap, drawParamId, pageOffsetX, pageOffsetY, zoomX, zoomY));
                }
                // 获取图层所有复杂线条信息
                if (blockPathEleList != null && !blockPathEleList.isEmpty()) {
                    contentBuffer.append(SvgUtil.getSvgLineByList(blockPathEleList, fontFamilyMap, drawParamId, pageOffsetX, pageOffsetY, zoomX, zoomY));
                }
            }
        }
        return contentBuffer.toString();
    }

    /**
     * Builds one base64 PNG image element. x, width and height are copied as text from the
     * Boundary; y adds the page offset. For example, offsetY 0 and Boundary "120 30 40 40" give
     * x="120mm" y="30.0mm" width="40mm" height="40mm". The Boundary needs four values here.
     */
    private static String getSignPicBuffer(byte[] picBytes, String signBoundary, float offsetY) {
        if (picBytes == null) {
            return null;
        }
        // Pure white pixels are made transparent so the seal does not hide the content beneath it.
        picBytes = removeBlank(picBytes);
        //byte [] 转base64字符串
        String picBase64Str = Base64.getEncoder().encodeToString(picBytes);
        String[] signBoundaryArr = signBoundary.split(" ");
        float pageOffsetY = Float.parseFloat(signBoundaryArr[1]);
        StringBuilder contentBuffer = new StringBuilder();
        contentBuffer.append("<image x=\"").append(signBoundaryArr[0]).append("mm").append("\" ");
        contentBuffer.append("y=\"").append((offsetY + pageOffsetY)).append("mm").append("\" ");
        contentBuffer.append("width=\"").append(signBoundaryArr[2]).append("mm").append("\" ");
        contentBuffer.append("height=\"").append(signBoundaryArr[3]).append("mm").append("\" xlink:href=\"data:image/png;base64,");
        contentBuffer.append(picBase64Str.replaceAll("\r", "").replaceAll("\n", ""));
        contentBuffer.append("\"/>");
        return contentBuffer.toString();
    }

    /**
     * Copies the image pixel by pixel into an ARGB image, replacing pure white with fully
     * transparent white. The input bytes are returned unchanged on IOException, or when the PNG
     * writer produces no output.
     */
    private static byte[] removeBlank(byte[] bytes) {
        // 将白色像素替换为透明
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            int w = image.getWidth();
            int h = image.getHeight();
            BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int rgb = image.getRGB(x, y);
                    if (isWhite(rgb)) {
                        // Alpha 0 makes the pixel fully transparent; only the colour channels keep
                        // their white value.
                        newImage.setRGB(x, y, 0x00ffffff);
                    } else {
                        newImage.setRGB(x, y, rgb);
                    }
                }
            }
            ImageIO.write(newImage, "png", outputStream);
            if (outputStream.size() > 0) {
                bytes = outputStream.toByteArray();
            }
        } catch (IOException e) {
            return bytes;
        }
        return bytes;
    }

    /**
     * Checks the three colour channels only and ignores alpha. For example, 0xFFFEFFFF has green
     * 254 and is not white.
     */
    private static boolean isWhite(int rgb) {
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        if (red == 255 && green == 255 && blue == 255) {
            return true;
        }
        return false;
    }

}
