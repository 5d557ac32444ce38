/*
 * Turns OFD page XML, read as dom4j elements, into SVG markup. getPageSvg can open an svg root
 * sized from the page box. It then walks each Layer under Content and writes images, then path
 * objects, then text objects, and finally any signature markup. appendAnnotation draws annotation
 * text and images at the offset given by each annotation's Boundary. Text and image positions are
 * written in millimetres, while path data and transform translations go through getPxByMM into
 * pixels. Styles come from fontFamilyMap, using font ids and the keys "LINE_COLOR_"+id and
 * "LINE_WIDTH_"+id. Image data comes from multiMediaMap, keyed by resource id.
 */
package kd.tmc.fbp.common.ofd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Stateless static helpers: each method either appends to a StringBuilder the caller passes in or
 * returns newly built markup.
 */
public class SvgUtil {
    /**
     * The returned map always holds "svgBuffer", the builder that was written to, which may be
     * newly created here. It holds "offsetY" (incoming offset plus page height) and "offsetX"
     * (page width) only when a new root is opened. areaText is used only when the page has no Area
     * element.
     */
    public static Map<String, Object> getPageSvg(Element pageEle, String areaText, Map<String, Object> fontFamilyMap,
                                                 StringBuilder svgBuffer, Map<String, Object> multiMediaMap,
                                                 float offsetY, int pageNum, String signSvgString) {
        Map<String, Object> svgMap = new HashMap<>();

        // A null page gives an empty map with no "svgBuffer" entry.
        if (pageEle == null) {
            return svgMap;
        }
        // The PhysicalBox text overrides areaText; it is read as "x y width height", so width is
        // index 2 and height is index 3.
        Element areaEle = pageEle.element("Area");
        if (areaEle != null) {
            areaText = areaEle.elementText("PhysicalBox");
        }
        if (!StringUtils.isEmpty(areaText)) {
            String[] areaArr = areaText.split(" ");
            // A root is opened only for a null or empty buffer, so later pages that share one
            // buffer are appended inside the existing root and do not report new offsets.
            if (svgBuffer == null || svgBuffer.length() == 0) {
                float areaWidth = Float.parseFloat(areaArr[2]);
                // A zero width falls back to the default page width.
                if (areaWidth == 0) {
                    areaWidth = OfdConstants.OFD_DEFAULT_WIDTH;
                }
                float areaHeight = Float.parseFloat(areaArr[3]);
                //高度为0时按页码给默认高度
                if (areaHeight == 0) {
                    // pageNum 0 gets the first-page default height; every other page gets the
                    // other default.
                    if (pageNum == 0) {
                        areaHeight = OfdConstants.OFD_DEFAULT_FIRST_HEIGHT;
                    } else {
                        areaHeight = OfdConstants.OFD_DEFAULT_OTHER_HEIGHT;
                    }
                }
                // The svg height is cumulative so that stacked pages fit: incoming offsetY 297
                // plus a page height of 297 gives a root 594mm tall.
                float offsetHeight = offsetY + areaHeight;
                svgMap.put("offsetY", offsetHeight);
                svgMap.put("offsetX", areaWidth);
                svgBuffer = new StringBuilder();
                svgBuffer.append("<svg width=\"").append(areaWidth).append("mm\" height=\" ").append(offsetHeight);
                svgBuffer.append("mm\">");
            }
        }
        if (pageEle != null) {
            Element contentEle = pageEle.element("Content");
            List<Element> layerEleList = contentEle.elements("Layer");
            for (Element layerEle : layerEleList) {
                // The layer's DrawParam is passed down as the fallback for objects that carry no
                // DrawParam of their own.
                String drawParamId = layerEle.attributeValue("DrawParam");
                List<Element> imageEleList = new ArrayList<>();
                // The helper fills imageEleList with the matching elements found under the layer.
                OfdReadUtil.getAllElementByElementName(layerEle, "ImageObject", "PageBlock", imageEleList);
                if (!imageEleList.isEmpty()) {
                    // Images are written first; SVG paints in document order, so the paths and
                    // text that follow appear on top of them.
                    svgBuffer.append(getSvgImageByList(imageEleList, multiMediaMap, 0, offsetY));
                }
                List<Element> pathObjectEleList = new ArrayList<>();
                OfdReadUtil.getAllElementByElementName(layerEle, "PathObject", "PageBlock", pathObjectEleList);

                List<Element> textEleList = new ArrayList<>();
                OfdReadUtil.getAllElementByElementName(layerEle, "TextObject", "PageBlock", textEleList);
                if (!pathObjectEleList.isEmpty()) {
                    // Page content is drawn at zoom 1 and x offset 0; only the vertical page
                    // offset is applied.
                    svgBuffer.append(getSvgLineByList(pathObjectEleList, fontFamilyMap, drawParamId, 0,
                            offsetY, 1f, 1f));
                }
                if (!textEleList.isEmpty()) {
                    getSvgTextByList(textEleList, fontFamilyMap, svgBuffer, drawParamId, 0,
                            offsetY, 1f, 1f);
                }
            }
        }

        // The signature markup goes in after every layer, so it paints over the page content.
        if (!EmptyUtil.isEmpty(signSvgString)) {
            svgBuffer.append(signSvgString);
        }

        svgMap.put("svgBuffer", svgBuffer);

        return svgMap;
    }

    /**
     * Each Annot's Appearance Boundary sets the origin for its text and images. When Boundary is
     * missing, the origin stays 0,0 and offsetY is not added.
     */
    public static void appendAnnotation(Element annotationEle, Map<String, Object> fontFamilyMap, StringBuilder svgBuffer, Map<String, Object> multiMediaMap, float offsetY) {
        List<Element> annotList = annotationEle.elements("Annot");
        if (annotList == null) return;
        for (Element annotEle : annotList) {
            Element appearanceEle = annotEle.element("Appearance");
            //顶点坐标
            String boundary = appearanceEle.attributeValue("Boundary");
            float x = 0;
            float y = 0;
            if (!StringUtils.isEmpty(boundary)) {
                String[] boundaryArr = boundary.split(" ");
                x = Float.parseFloat(boundaryArr[0]);
                y = Float.parseFloat(boundaryArr[1]) + offsetY;
            }

            List<Element> textEleList = appearanceEle.elements("TextObject");
            if (textEleList != null && !textEleList.isEmpty()) {
                // No shared draw parameter is given, so a text object without its own DrawParam
                // looks up the key "LINE_COLOR_null".
                getSvgTextByList(textEleList, fontFamilyMap, svgBuffer, null, x, y, 1f, 1f);
            }

            List<Element> imageEleList = appearanceEle.elements("ImageObject");
            if (imageEleList != null && !imageEleList.isEmpty()) {
                // Annotation images are written after annotation text, so they paint over it,
                // which is the reverse of the page order.
                svgBuffer.append(getSvgImageByList(imageEleList, multiMediaMap, x, y));
            }
        }

    }

    /**
     * Writes one text element per TextCode child and returns the same builder it was given. Font
     * size is scaled by zoomX only. When a CTM is present, the Boundary origin, the page offset
     * and the CTM translation go into the matrix, and the text x/y become just the TextCode X/Y.
     */
    public static StringBuilder getSvgTextByList(List<Element> textEleList, Map<String, Object> fontFamilyMap, StringBuilder svgBuffer, String commonDrawParamId, float pageOffsetX, float pageOffsetY, float zoomX, float zoomY) {
        for (Element textEleTag : textEleList) {
            //drawParamId
            String drawParamId = textEleTag.attributeValue("DrawParam");
            // An object-level DrawParam wins; otherwise the layer's id is used.
            if (StringUtils.isEmpty(drawParamId)) {
                drawParamId = commonDrawParamId;
            }
            // This colour is used only when the object has no FillColor child.
            String fillColorStr = (String) fontFamilyMap.get("LINE_COLOR_" + drawParamId);
            //顶点坐标
            String boundary = textEleTag.attributeValue("Boundary");
            // Boundary is required and read as "x y width height"; only x and y are used.
            String[] boundaryArr = boundary.split(" ");

            //字体
            String fontFamily = (String) fontFamilyMap.get(textEleTag.attributeValue("Font"));
            //字号（按缩放比例）
            String fontSizeStr = textEleTag.attributeValue("Size");
            // For example, Size 3.5 with zoomX 2 gives 7mm.
            float fontSize = Float.parseFloat(fontSizeStr) * zoomX;

            List<Element> textCodeEles = textEleTag.elements("TextCode");
            if (textCodeEles != null && !textCodeEles.isEmpty()) {
                for (Element textCodeEle : textCodeEles) {
                    if (textCodeEle == null) {
                        continue;
                    }
                    String textStr = textCodeEle.getText();
                    //文本X
                    String offsetXStr = textCodeEle.attributeValue("X");
                    // A missing X or Y counts as 0.
                    if (StringUtils.isEmpty(offsetXStr)) {
                        offsetXStr = "0";
                    }
                    //文本Y
                    String offsetYStr = textCodeEle.attributeValue("Y");
                    if (StringUtils.isEmpty(offsetYStr)) {
                        offsetYStr = "0";
                    }
                    float offsetX = Float.parseFloat(offsetXStr) * zoomX;
                    float offsetY = Float.parseFloat(offsetYStr) * zoomY;
                    String deltaX = textCodeEle.attributeValue("DeltaX");
                    String deltaY = textCodeEle.attributeValue("DeltaY");
                    //字体颜色
                    String fontColor = "#000000";
                    // Colour precedence is the FillColor child, then the draw-parameter colour,
                    // then black.
                    Element fontColorEle = textEleTag.element("FillColor");
                    if (fontColorEle != null) {
                        fontColor = getHexColorByRgb(fontColorEle.attributeValue("Value"));
                    } else {
                        if (!EmptyUtil.isEmpty(fillColorStr)) {
                            fontColor = getHexColorByRgb(fillColorStr);
                        }
                    }
                    //坐标变换矩阵
                    String ctmStr = textEleTag.attributeValue("CTM");
                    // x and y are recomputed from Boundary for every TextCode because the branch
                    // below overwrites them.
                    float x = Float.parseFloat(boundaryArr[0]) * zoomX;
                    float y = Float.parseFloat(boundaryArr[1]) * zoomY;

                    String[] ctmArr = null;
                    // Indices 4 and 5 are read, so a CTM needs at least six values. For example,
                    // Boundary "10 20", pageOffsetY 297, CTM "1 0 0 1 5 5" and zoom 1 give e=15
                    // and f=322. getTextCtmBuffer then writes these in px, so 15 becomes about
                    // 56.69.
                    if (ctmStr != null && !"".equals(ctmStr)) {
                        ctmArr = ctmStr.split(" ");
                        float ctmX = x + pageOffsetX + Float.parseFloat(ctmArr[4]) * zoomX;
                        float ctmY = y + pageOffsetY + Float.parseFloat(ctmArr[5]) * zoomY;
                        ctmArr[4] = ctmX + "";
                        ctmArr[5] = ctmY + "";
                        x = offsetX;
                        y = offsetY;
                    } else {
                        x = x + offsetX + pageOffsetX;
                        y = y + offsetY + pageOffsetY;
                    }
                    // Without DeltaX or DeltaY, the whole string is escaped as one run; with
                    // either one, every character gets its own positioned tspan.
                    if (EmptyUtil.isEmpty(deltaX) && EmptyUtil.isEmpty(deltaY)) {
                        textStr = getCdataStr(textStr);
                    } else {
                        textStr = getOffsetBuffer(textStr, x, y, deltaX, deltaY, zoomX, zoomY);
                    }

                    // x and y here are in millimetres, unlike the pixel values inside the
                    // transform.
                    svgBuffer.append("<text x=\"").append(x).append("mm\" y=\"").append(y).append("mm\" ");
                    svgBuffer.append("fill=\"").append(fontColor).append("\" font-size=\"").append(fontSize).append("mm\" ");

                    svgBuffer.append("font-family=\"").append(escapeAttr(fontFamily)).append("\" ");
                    svgBuffer.append(getTextCtmBuffer(ctmArr)).append(">").append(textStr).append("</text>");
                }
            }

        }
        return svgBuffer;
    }

    /**
     * Writes one path element per PathObject into a new string. OFD commands map to SVG as
     * follows: S and M become M, L and Q stay, B becomes C, A stays, and C becomes Z. Coordinates
     * are converted from mm to px and then scaled. The object is positioned by a transform
     * attribute.
     */
    public static String getSvgLineByList(List<Element> lineEleList, Map<String, Object> fontFamilyMap, String commonDrawParamId, float pageOffsetX, float pageOffsetY, float zoomX, float zoomY) {
        StringBuilder svgBuffer = new StringBuilder();
        for (Element lineEle : lineEleList) {
            //drawParamId
            String drawParamId = lineEle.attributeValue("DrawParam");
            if (StringUtils.isEmpty(drawParamId)) {
                drawParamId = commonDrawParamId;
            }
            //线条颜色
            String fillColorStr = (String) fontFamilyMap.get("LINE_COLOR_" + drawParamId);
            //线条宽度
            String lineWidthStr = (String) fontFamilyMap.get("LINE_WIDTH_" + drawParamId);
            //顶点坐标
            String boundary = lineEle.attributeValue("Boundary");
            String[] boundaryArr = boundary.split(" ");

            // The Boundary origin, scaled and shifted by the page offset, is still in mm here; the
            // transform helpers convert it to px.
            float x = Float.parseFloat(boundaryArr[0]) * zoomX + pageOffsetX;
            float y = Float.parseFloat(boundaryArr[1]) * zoomY + pageOffsetY;
            //坐标变换
            String ctmMatrix = "";
            String ctmStr = lineEle.attributeValue("CTM");
            if (EmptyUtil.isNoEmpty(ctmStr)) {
                String[] ctmArr = ctmStr.split(" ");
                // A CTM that does not have exactly six values leaves ctmMatrix empty, so no
                // transform is written at all; a missing CTM instead gets a translate to the
                // origin.
                if (ctmArr.length == 6) {
                    ctmArr[4] = x + Float.parseFloat(ctmArr[4]) * zoomX + "";
                    ctmArr[5] = y + Float.parseFloat(ctmArr[5]) * zoomY + "";
                    ctmMatrix = getTextCtmBuffer(ctmArr).toString();
                }
            } else {
                ctmMatrix = getTranslateStr(x, y);
            }
            //是否绘制边框
            String stroke = lineEle.attributeValue("Stroke");
            //线条宽度
            String lineWidth = lineEle.attributeValue("LineWidth");
            // The object's own LineWidth wins over the draw-parameter width.
            if (EmptyUtil.isEmpty(lineWidth) && EmptyUtil.isNoEmpty(lineWidthStr)) {
                lineWidth = lineWidthStr;
            }
            if (EmptyUtil.isNoEmpty(lineWidth)) {
                float lineWidthFloat = Float.parseFloat(lineWidth) * zoomX;
                // For example, LineWidth 0.25 with zoomX 2 gives 0.5. Zero or negative results
                // fall back to STROKE_WIDTH.
                if (lineWidthFloat <= 0) {
                    lineWidthFloat = OfdConstants.STROKE_WIDTH;
                }
                lineWidth = lineWidthFloat + "";
            }
            //是否填充
            String fillFlag = lineEle.attributeValue("Fill");
            //线条颜色
            String strokeColor = "#000000";
            //填充颜色
            String fillColor = null;
            Element strokeColorEle = lineEle.element("StrokeColor");
            Element fillColorEle = lineEle.element("FillColor");

            // Filling needs both Fill="true" and a FillColor child. A non-null fillColor switches
            // getPathBuffer to fill mode, which writes no stroke.
            if ("true".equals(fillFlag) && fillColorEle != null) {
                fillColor = getHexColorByRgb(fillColorEle.attributeValue("Value"));
            }
            // Stroke colour precedence is the StrokeColor child, then the draw-parameter colour,
            // then black.
            if (strokeColorEle != null) {
                strokeColor = getHexColorByRgb(strokeColorEle.attributeValue("Value"));
            } else {
                if (EmptyUtil.isNoEmpty(fillColorStr)) {
                    strokeColor = getHexColorByRgb(fillColorStr);
                }
            }
            //绘制路径
            StringBuilder dBuffer = new StringBuilder();
            String abbreviatedData = getPathAbbreviatedData(lineEle, stroke);
            abbreviatedData = abbreviatedData.replace("\n", "");
            // Newlines are removed and the data is split before each command letter that follows a
            // space. "M 0 0 L 10 0 C" becomes "M 0 0", "L 10 0" and "C". Tokens are split on
            // single spaces, so numbers must be separated by exactly one space.
            String[] parts = abbreviatedData.split(" (?=[SMLQBAC])");

            for (String part : parts) {
                String[] tokens = part.split(" ");
                // Command letters other than the ones listed add nothing to the path.
                switch (tokens[0]) {
                    case "S":
                    case "M":
                        dBuffer.append("M ");
                        // For example, 10mm converts to about 37.795px before the zoom is applied.
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[1])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[2])) * zoomY).append(" ");
                        break;
                    case "L":
                        dBuffer.append("L ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[1])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[2])) * zoomY).append(" ");
                        break;
                    case "Q":
                        dBuffer.append("Q ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[1])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[2])) * zoomY).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[3])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[4])) * zoomY).append(" ");
                        break;
                    case "B":
                        dBuffer.append("C ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[1])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[2])) * zoomY).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[3])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[4])) * zoomY).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[5])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[6])) * zoomY).append(" ");
                        break;
                    case "A":
                        dBuffer.append("A ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[1])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[2])) * zoomY).append(" ");
                        // The arc's rotation, large-arc and sweep values are parsed as ints, so
                        // they must be written as integers in the data.
                        dBuffer.append(Integer.parseInt(tokens[3])).append(" ");
                        dBuffer.append(Integer.parseInt(tokens[4])).append(" ");
                        dBuffer.append(Integer.parseInt(tokens[5])).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[6])) * zoomX).append(" ");
                        dBuffer.append(getPxByMM(Float.parseFloat(tokens[7])) * zoomY).append(" ");
                        break;
                    // OFD C closes the current subpath, which SVG writes as Z.
                    case "C":
                        dBuffer.append("Z ");
                        break;
                }
            }
            svgBuffer.append(getPathBuffer(strokeColor, fillColor, lineWidth, ctmMatrix, dBuffer.toString()));
        }
        return svgBuffer.toString();
    }

    /**
     * Returns the object's own AbbreviatedData unless the clip rule in the comment below applies.
     * Only the first Clip, its Area and that Area's Path are examined.
     */
    private static String getPathAbbreviatedData(Element lineEle, String stroke) {
        String abbreviatedData = lineEle.elementText("AbbreviatedData");
        Element clips = lineEle.element("Clips");
        //不描边且剪切路径规则非NonZero、未以C结尾时，改用剪切路径数据
        if (!"true".equals(stroke) && clips != null) {
            Element clip = clips.element("Clip");
            if (clip != null) {
                Element area = clip.element("Area");
                if (area != null) {
                    Element path = area.element("Path");
                    if (path != null && !"NonZero".equals(path.attributeValue("Rule"))) {
                        String clipAbbreviatedData = path.elementText("AbbreviatedData");
                        if (!StringUtils.isEmpty(clipAbbreviatedData)) {
                            if (!clipAbbreviatedData.trim().endsWith("C")) {
                                abbreviatedData = clipAbbreviatedData;
                            }
                        }
                    }
                }
            }
        }
        return abbreviatedData;
    }

    /**
     * 获取变换矩阵标签
     */
    private static StringBuilder getTextCtmBuffer(String[] ctmArr) {
        // The first four values are escaped and copied unchanged as a, b, c and d. The translation
        // values e and f are read as mm and written in px. A null array or one of any other length
        // gives an empty builder; the leading space lets the result follow other attributes.
        StringBuilder matrixBuffer = new StringBuilder();
        if (ctmArr != null && ctmArr.length == 6) {
            matrixBuffer.append(" transform=\"matrix(");
            matrixBuffer.append(escapeAttr(ctmArr[0])).append(" ");
            matrixBuffer.append(escapeAttr(ctmArr[1])).append(" ");
            matrixBuffer.append(escapeAttr(ctmArr[2])).append(" ");
            matrixBuffer.append(escapeAttr(ctmArr[3])).append(" ");
            matrixBuffer.append(getPxByMM(Float.parseFloat(ctmArr[4]))).append(" ");
            matrixBuffer.append(getPxByMM(Float.parseFloat(ctmArr[5])));
            matrixBuffer.append(")\" ");
        }

        return matrixBuffer;
    }

    /**
     * Both translate values are converted from mm to px; the leading space lets the result follow
     * other attributes.
     */
    private static String getTranslateStr(float x, float y) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(" transform=\"translate(");
        buffer.append(getPxByMM(x)).append(",");
        buffer.append(getPxByMM(y));
        buffer.append(")\" ");
        return buffer.toString();
    }

    /**
     * 毫米转 像素
     */
    public static float getPxByMM(float mmValue) {
        // 96px per inch over 25.4mm per inch: 25.4mm gives 96px, and 1mm gives about 3.7795px.
        return mmValue * 96 / (float) 25.4;
    }

    /**
     * Writes either a filled path with no stroke or an unfilled stroked path, with the stroke
     * width in mm. The transform string goes in as given.
     */
    private static StringBuilder getPathBuffer(String strokeColor, String fillColor, String lineWidth, String ctmMatrix, String d) {
        StringBuilder lineBuffer;
        if (EmptyUtil.isNoEmpty(fillColor)) {
            lineBuffer = new StringBuilder("<path ");
            lineBuffer.append("fill=\"").append(fillColor).append("\" ");
            // A white fill, compared case-insensitively, drops the whole path and returns an empty
            // builder.
            if ("#FFFFFF".equalsIgnoreCase(fillColor)) {
                return new StringBuilder();
            }

        } else {
            lineBuffer = new StringBuilder("<path fill=\"none\" ");
            lineBuffer.append("stroke=\"").append(strokeColor).append("\" ");
            if (EmptyUtil.isNoEmpty(lineWidth)) {
                lineBuffer.append("stroke-width=\"").append(lineWidth).append("mm\" ");
            }
        }
        lineBuffer.append("d=\"").append(d).append("\" ");
        lineBuffer.append(ctmMatrix).append("/> ");
        return lineBuffer;
    }

    /**
     * ResourceID resolves to a file name in multiMediaMap, and the bytes are stored under
     * id+"_BYTE". An image with no name entry is skipped. Position is the Boundary x/y plus the
     * offsets, in mm; width and height are copied as text.
     */
    private static StringBuilder getSvgImageByList(List<Element> imageEleList, Map<String, Object> multiMediaMap, float offsetX, float offsetY) {
        StringBuilder imageBuffer = new StringBuilder();
        for (int i = 0; i < imageEleList.size(); i++) {
            Element imageEle = imageEleList.get(i);
            //获取资源id
            String resourceID = imageEle.attributeValue("ResourceID");
            //顶点坐标
            String boundary = imageEle.attributeValue("Boundary");
            String[] boundaryArr = boundary.split(" ");

            //获取该图片资源信息
            String imageName = (String) multiMediaMap.get(resourceID);
            if (imageName != null && !"".equals(imageName)) {
                byte[] imageFileByte = (byte[]) multiMediaMap.get(resourceID + "_BYTE");
                // The text after the file name's first dot is passed as the image type, so "a.jpg"
                // gives "jpg"; a name with no dot fails here. The data URI is labelled image/png
                // whatever the type.
                String imageBase64Str = GenImageString.getImageBase64(imageFileByte, imageName.split("\\.")[1]);
                imageBuffer.append("<image x=\"").append(offsetX + Float.parseFloat(boundaryArr[0])).append("mm\" ");
                imageBuffer.append("y=\"").append(offsetY + Float.parseFloat(boundaryArr[1])).append("mm\" ");
                imageBuffer.append("width=\"").append(escapeAttr(boundaryArr[2])).append("mm\" ");
                imageBuffer.append("height=\"").append(escapeAttr(boundaryArr[3])).append("mm\" xlink:href=\"data:image/png;base64,");
                // Line breaks are stripped so the base64 stays one unbroken attribute value.
                imageBuffer.append(imageBase64Str.replaceAll("\r", "").replaceAll("\n", "")).append("\"/>");
            }
        }

        return imageBuffer;
    }

    /**
     * Emits one tspan per char, with the first at (x, y). Each following char moves by the delta
     * at the previous index, and indices past the end reuse the last delta. For text "abc", DeltaX
     * "2 3" and x 10, the chars land at 10, 12 and 15. A single value "2" spaces every char by 2.
     */
    private static String getOffsetBuffer(String textStr, float xIndex, float yIndex, String deltaX, String deltaY, float zoomX, float zoomY) {
        StringBuilder tspanBuffer = new StringBuilder();
        float lastX = xIndex;
        float lastY = yIndex;

        if (!StringUtils.isEmpty(deltaX)) {
            deltaX = deltaFormatter(deltaX);
        }
        if (!StringUtils.isEmpty(deltaY)) {
            deltaY = deltaFormatter(deltaY);
        }

        String[] deltaXArr = null;
        if (!StringUtils.isEmpty(deltaX)) {
            deltaXArr = deltaX.split(" ");
        }
        String[] deltaYArr = null;
        if (!StringUtils.isEmpty(deltaY)) {
            deltaYArr = deltaY.split(" ");
        }
        float offsetX;
        float offsetY;
        for (int i = 0; i < textStr.length(); i++) {
            tspanBuffer.append("<tspan x=\"").append(lastX);
            tspanBuffer.append("mm\" y=\"").append(lastY).append("mm\">");
            // Splitting by char means a surrogate pair is written as two separate tspans.
            tspanBuffer.append(getCdataStr(textStr.substring(i, i + 1))).append("</tspan>");
            if (i < textStr.length() - 1) {
                offsetX = 0;
                if (deltaXArr != null) {
                    if (i < deltaXArr.length - 1) {
                        offsetX = Float.parseFloat(deltaXArr[i]);
                    } else {
                        offsetX = Float.parseFloat(deltaXArr[deltaXArr.length - 1]);
                    }
                }
                offsetY = 0;
                if (deltaYArr != null) {
                    if (i < deltaYArr.length - 1) {
                        offsetY = Float.parseFloat(deltaYArr[i]);
                    } else {
                        offsetY = Float.parseFloat(deltaYArr[deltaYArr.length - 1]);
                    }
                }
                lastX = lastX + offsetX * zoomX;
                lastY = lastY + offsetY * zoomY;
            }
        }
        return tspanBuffer.toString();
    }

    /**
     * Expands the "g count value" shorthand into repeated values, so "g 3 1.5 2" becomes "1.5 1.5
     * 1.5 2". Strings without a "g" are returned unchanged.
     */
    private static String deltaFormatter(String delta) {
        if (!delta.contains("g")) {
            return delta;
        }
        List<String> deltaItems = Arrays.stream(delta.split(" ")).collect(Collectors.toList());
        boolean gFlag = false;
        boolean gProcessing = false;
        int gItemCount = 0;
        List<String> floatList = new ArrayList<>();
        for (String s : deltaItems) {
            if ("g".equals(s)) {
                gFlag = true;
                continue;
            }
            // Empty tokens, such as those produced by doubled spaces, are skipped.
            if (s == null || s.trim().length() == 0) {
                continue;
            }
            if (gFlag) {
                gItemCount = Integer.parseInt(s);
                gProcessing = true;
                gFlag = false;
                continue;
            }
            if (gProcessing) {
                for (int j = 0; j < gItemCount; j++) {
                    floatList.add(s);
                }
                gProcessing = false;
                continue;
            }
            floatList.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String item : floatList) {
            sb.append(' ').append(item);
        }
        return sb.toString().trim();
    }

    private static String escapeAttr(String str) {
        // A null input returns null, so the caller's builder writes "null".
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String getCdataStr(String str) {
        if (str != null) {
            // The ampersand is escaped first, so the &#160; entity added next is not escaped
            // again. Each pair of spaces becomes one non-breaking space.
            str = str.replaceAll("&", "&amp;");
            str = str.replaceAll("  ", "&#160;");
            str = str.replaceAll("<", "&lt;");
            str = str.replaceAll(">", "&gt;");
        }
        return str;
    }

    /**
     * 将RGB转16进制颜色
     */
    private static String getHexColorByRgb(String rgbStr) {
        // Null, empty and "0 0 0" give black. The "156 82 35" shortcut gives the same result the
        // format would (0x9C, 0x52, 0x23). Other input must be three space-separated decimal ints.
        // %02X pads but never truncates, so values above 255 produce longer strings.
        if ("0 0 0".equals(rgbStr) || rgbStr == null || "".equals(rgbStr)) {
            return "#000000";
        }
        if ("156 82 35".equals(rgbStr)) {
            return "#9C5223";
        }
        String[] rgbArr = rgbStr.split(" ");
        return String.format("#%02X%02X%02X", Integer.parseInt(rgbArr[0]), Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2]));
    }


}
