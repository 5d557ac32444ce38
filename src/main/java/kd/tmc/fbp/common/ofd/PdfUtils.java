/*
 * Turns an SVG string whose root holds one svg element per page into PDF bytes. Each page is sized
 * from its width and height, and pixel coordinates with y down are mapped to points with y up.
 * Only the page's direct text, path and image children are drawn. Paths are parsed into Java2D
 * shapes and replayed as PDF path operators, and fonts are resolved from the caller's embedded
 * bytes before system and deployed fonts.
 */
package kd.tmc.fbp.common.ofd;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import org.dom4j.Element;

/**
 * Description: SVG转PDF
 */
public class PdfUtils {

    // 96dpi: 每像素磅数
    private static final float PT_PER_PX = 72 / 96f;

    // 按名称找不到字体时依次尝试的系统中文字体
    private static final String CJK_FONTS = "Noto Serif CJK SC,Noto Sans CJK SC,WenQuanYi Zen Hei,AR PL UMing CN";

    /**
     * Splits path data into single command letters and signed decimal numbers with an optional
     * exponent; commas and spaces match neither and are dropped.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|[-+]?(\\d*\\.)?\\d+([eE][-+]?\\d+)?");

    /**
     * Guarded by the synchronized getSystemFont, so font directories are scanned at most once per
     * process.
     */
    private static boolean systemFontsRegistered;

    /**
     * 外层svg下的每个svg生成一页PDF, 文字字体优先取fontFamilyMap中的内嵌字体(字体名 -> byte[])
     */
    public static byte[] convertToPdf(String svgStr, Map<String, Object> fontFamilyMap) throws Exception {
        Element svgEle = XmlUtil.loadXML(svgStr.getBytes(StandardCharsets.UTF_8)).getRootElement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        Map<String, BaseFont> fontMap = new HashMap<>();
        for (Element pageEle : svgEle.elements("svg")) {
            // At 0.75 points per pixel, a page width of 800 gives 600 points.
            float width = toPx(pageEle.attributeValue(PDFConstants.WIDTH_STR)) * PT_PER_PX;
            float height = toPx(pageEle.attributeValue(PDFConstants.HEIGHT_STR)) * PT_PER_PX;
            document.setPageSize(new Rectangle(width, height));
            if (document.isOpen()) {
                document.newPage();
            } else {
                document.open();
            }
            // svg坐标(像素, y向下)转PDF坐标(磅, y向上)
            AffineTransform pageTransform = new AffineTransform(PT_PER_PX, 0, 0, -PT_PER_PX, 0, height);
            PdfContentByte cb = writer.getDirectContent();
            for (Element ele : pageEle.elements()) {
                // Only the element's own transform attribute is combined with the page mapping.
                // Children of any other element, such as a group, are never visited.
                AffineTransform at = getTransform(pageTransform, ele.attributeValue(PDFConstants.TRANSFORM_STR));
                if (PDFConstants.TEXT_STR.equals(ele.getName())) {
                    drawText(cb, ele, at, getFont(ele.attributeValue(PDFConstants.FONT_FAMILY), fontFamilyMap, fontMap));
                } else if (PDFConstants.PATH_STR.equals(ele.getName())) {
                    drawPath(cb, ele, at);
                } else if (PDFConstants.IMAGE_STR.equals(ele.getName())) {
                    drawImage(cb, ele, at);
                }
            }
            // Marks the page as used, so a page with nothing drawn still appears and is not merged
            // by the next newPage.
            writer.setPageEmpty(false);
        }
        document.close();
        return out.toByteArray();
    }

    private static void drawText(PdfContentByte cb, Element textEle, AffineTransform at, BaseFont font) {
        cb.beginText();
        // Font size is given in pixels. The text matrix carries the 0.75 scale, so a size of 16 is
        // drawn at 12 points.
        cb.setFontAndSize(font, toPx(textEle.attributeValue(PDFConstants.FONT_SIZE)));
        cb.setColorFill(toColor(textEle.attributeValue(PDFConstants.FILL_STR)));
        List<Element> spanEles = textEle.elements("tspan");
        // The text element's own text is drawn only when it has no tspan children. Otherwise each
        // tspan is drawn at its own position and the parent's direct text is left out.
        if (spanEles.isEmpty()) {
            showText(cb, at, textEle);
        }
        for (Element spanEle : spanEles) {
            showText(cb, at, spanEle);
        }
        cb.endText();
    }

    private static void showText(PdfContentByte cb, AffineTransform at, Element ele) {
        AffineTransform textAt = new AffineTransform(at);
        textAt.translate(toPx(ele.attributeValue(PDFConstants.X_STR)), toPx(ele.attributeValue(PDFConstants.Y_STR)));
        // y向下的坐标中字形需上下翻转
        textAt.scale(1, -1);
        // The translation places the origin at the element's x and y before the matrix is set, so
        // each call positions its text absolutely.
        cb.setTextMatrix((float) textAt.getScaleX(), (float) textAt.getShearY(), (float) textAt.getShearX(),
                (float) textAt.getScaleY(), (float) textAt.getTranslateX(), (float) textAt.getTranslateY());
        cb.showText(ele.getText());
    }

    private static void drawPath(PdfContentByte cb, Element pathEle, AffineTransform at) {
        Shape shape = at.createTransformedShape(parsePath(pathEle.attributeValue(PDFConstants.D_STR)));
        float[] coords = new float[6];
        // parsePath emits no quadratic segments, because Q is converted to cubic and Arc2D
        // iterates as cubics, so the default branch only sees close.
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    cb.moveTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    cb.lineTo(coords[0], coords[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    cb.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
                default:
                    cb.closePath();
            }
        }
        String fill = pathEle.attributeValue(PDFConstants.FILL_STR);
        // A path with a fill other than none is filled only. Otherwise it is stroked with its
        // stroke color, which is black when missing or not hex.
        if (fill != null && !"none".equals(fill)) {
            cb.setColorFill(toColor(fill));
            cb.fill();
        } else {
            String strokeWidth = pathEle.attributeValue("stroke-width");
            cb.setColorStroke(toColor(pathEle.attributeValue("stroke")));
            // The width scales by the square root of the transform's area factor. Under the page
            // mapping alone that is 0.75, so stroke-width 2 becomes 1.5 points, and a missing
            // width counts as 1.
            cb.setLineWidth((strokeWidth == null ? 1 : toPx(strokeWidth)) * (float) Math.sqrt(Math.abs(at.getDeterminant())));
            cb.stroke();
        }
    }

    private static void drawImage(PdfContentByte cb, Element imageEle, AffineTransform at) throws Exception {
        String href = imageEle.attributeValue("href");
        // Decodes the base64 data after the first comma of a data URI; with no comma, the whole
        // attribute is decoded.
        Image image = Image.getInstance(Base64.getDecoder().decode(href.substring(href.indexOf(',') + 1)));
        float height = toPx(imageEle.attributeValue(PDFConstants.HEIGHT_STR));
        AffineTransform imageAt = new AffineTransform(at);
        // PDF images fill a unit square from the bottom left. The origin therefore moves to the
        // image's lower SVG edge at y plus height, and the negative height scale puts the image's
        // top back at y.
        imageAt.translate(toPx(imageEle.attributeValue(PDFConstants.X_STR)), toPx(imageEle.attributeValue(PDFConstants.Y_STR)) + height);
        imageAt.scale(toPx(imageEle.attributeValue(PDFConstants.WIDTH_STR)), -height);
        cb.addImage(image, (float) imageAt.getScaleX(), (float) imageAt.getShearY(), (float) imageAt.getShearX(),
                (float) imageAt.getScaleY(), (float) imageAt.getTranslateX(), (float) imageAt.getTranslateY());
    }

    /**
     * 解析 translate(x,y) 或 matrix(a b c d e f)
     */
    private static AffineTransform getTransform(AffineTransform pageTransform, String transform) {
        AffineTransform at = new AffineTransform(pageTransform);
        if (transform != null && transform.contains("(")) {
            String name = transform.substring(0, transform.indexOf('(')).trim();
            // Values may be separated by spaces or commas. A translate with one value moves only
            // along x, and names other than translate and matrix leave the page mapping unchanged.
            String[] vals = transform.substring(transform.indexOf('(') + 1, transform.indexOf(')')).trim().split("[\\s,]+");
            float[] nums = new float[vals.length];
            for (int i = 0; i < vals.length; i++) {
                nums[i] = Float.parseFloat(vals[i]);
            }
            if (PDFConstants.TRANSLATE_STR.equals(name)) {
                at.translate(nums[0], nums.length > 1 ? nums[1] : 0);
            } else if (PDFConstants.MATRIX_STR.equals(name)) {
                at.concatenate(new AffineTransform(nums));
            }
        }
        return at;
    }

    /**
     * 解析路径数据(绝对坐标的 M L Q C A Z)
     */
    private static Path2D parsePath(String d) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(d);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        Path2D.Float path = new Path2D.Float();
        char cmd = 'M';
        int i = 0;
        while (i < tokens.size()) {
            // A letter switches the command, and numbers without a letter repeat the last command.
            if (Character.isLetter(tokens.get(i).charAt(0))) {
                cmd = tokens.get(i++).charAt(0);
            }
            float[] v = new float[7];
            // Only absolute M, L, Q, C and A read numbers. Any other letter, and any number after
            // Z, falls to the default branch, which skips one token per pass until the next
            // letter.
            int cnt = cmd == 'A' ? 7 : cmd == 'C' ? 6 : cmd == 'Q' ? 4 : cmd == 'M' || cmd == 'L' ? 2 : 0;
            for (int j = 0; j < cnt; j++) {
                v[j] = Float.parseFloat(tokens.get(i++));
            }
            switch (cmd) {
                case 'M':
                    path.moveTo(v[0], v[1]);
                    cmd = 'L';
                    break;
                case 'L':
                    path.lineTo(v[0], v[1]);
                    break;
                case 'Q':
                    // 二次曲线转三次曲线
                    Point2D p = path.getCurrentPoint();
                    // Each cubic control point lies two thirds of the way from an end point toward
                    // the quadratic control: from (0,0) with control (3,3) to (6,0), they are
                    // (2,2) and (4,2).
                    path.curveTo(p.getX() + 2 * (v[0] - p.getX()) / 3, p.getY() + 2 * (v[1] - p.getY()) / 3,
                            v[2] + 2 * (v[0] - v[2]) / 3, v[3] + 2 * (v[1] - v[3]) / 3, v[2], v[3]);
                    break;
                case 'C':
                    path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
                    break;
                case 'A':
                    arcTo(path, v[0], v[1], v[2], v[3] != 0, v[4] != 0, v[5], v[6]);
                    break;
                case 'Z':
                    path.closePath();
                    cmd = ' ';
                    break;
                default:
                    i++;
            }
        }
        return path;
    }

    /**
     * 椭圆弧: 由端点参数换算圆心参数(SVG规范 F.6.5)
     */
    private static void arcTo(Path2D path, double rx, double ry, double angle, boolean largeArc, boolean sweep, double x, double y) {
        Point2D start = path.getCurrentPoint();
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));
        double dx = (start.getX() - x) / 2;
        double dy = (start.getY() - y) / 2;
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius, or an end point equal to the start, gives a straight line instead of an
        // arc.
        if (rx == 0 || ry == 0 || (dx == 0 && dy == 0)) {
            path.lineTo(x, y);
            return;
        }
        double x1 = cos * dx + sin * dy;
        double y1 = -sin * dx + cos * dy;
        double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
        // Radii too small to join the two points are scaled up just enough. From (0,0) to (10,0)
        // with radius 2, lambda is 6.25 and the radius becomes 5, a half circle centered at (5,0).
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
        // The two flags choose which of the two possible centers is used; the max with zero keeps
        // rounding from giving the square root a negative value.
        double coef = (largeArc == sweep ? -1 : 1) * Math.sqrt(Math.max(0, num / (rx * rx * y1 * y1 + ry * ry * x1 * x1)));
        double cx1 = coef * rx * y1 / ry;
        double cy1 = -coef * ry * x1 / rx;
        double cx = cos * cx1 - sin * cy1 + (start.getX() + x) / 2;
        double cy = sin * cx1 + cos * cy1 + (start.getY() + y) / 2;
        double theta = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
        double delta = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx) - theta;
        // Forces the sweep direction: with the sweep flag set, the span is made positive,
        // otherwise negative. In the example above, minus pi becomes pi.
        if (sweep && delta < 0) {
            delta += 2 * Math.PI;
        } else if (!sweep && delta > 0) {
            delta -= 2 * Math.PI;
        }
        // Arc2D angles treat y as pointing up on screen, while the SVG parameters treat y as down,
        // so both angles are negated. The arc is built unrotated, then rotated about the center
        // and joined to the current point.
        Arc2D arc = new Arc2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry, -Math.toDegrees(theta), -Math.toDegrees(delta), Arc2D.OPEN);
        path.append(AffineTransform.getRotateInstance(Math.toRadians(angle), cx, cy).createTransformedShape(arc), true);
    }

    private static BaseFont getFont(String fontFamily, Map<String, Object> fontFamilyMap, Map<String, BaseFont> fontMap) throws Exception {
        BaseFont font = fontMap.get(fontFamily);
        if (font == null) {
            Object fontBytes = fontFamilyMap == null ? null : fontFamilyMap.get(fontFamily);
            if (fontBytes instanceof byte[]) {
                // An embedded font uses two map entries: the bytes under the family name, and the
                // file name under the family name plus _name.
                String fontName = (String) fontFamilyMap.get(fontFamily + "_name");
                if (fontName.toLowerCase(Locale.ROOT).endsWith(".ttc")) {
                    // A font collection needs an index, so the first font in the .ttc is chosen.
                    fontName += ",0";
                }
                font = BaseFont.createFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, false, (byte[]) fontBytes, null);
            } else {
                // String.valueOf turns a missing family into the text null, which then goes
                // through the system font search.
                font = getSystemFont(String.valueOf(fontFamily));
            }
            // Fallback results are cached too, so a family resolves the same way for the rest of
            // the document.
            fontMap.put(fontFamily, font);
        }
        return font;
    }

    /**
     * 未内嵌的字体: 依次按字体名、部署的字体文件、系统中文字体查找
     */
    private static synchronized BaseFont getSystemFont(String fontFamily) throws Exception {
        if (!systemFontsRegistered) {
            FontFactory.registerDirectories();
            systemFontsRegistered = true;
        }
        BaseFont font = findFont(fontFamily);
        if (font != null) {
            return font;
        }
        String familyLow = fontFamily.toLowerCase(Locale.ROOT);
        // Picks the deployed resource by whether the lowercase family contains
        // PDFConstants.FONT_NAME_KAI or FONT_NAME_COUR, and otherwise uses FONT_RES_SONG.
        String fontRes = familyLow.contains(PDFConstants.FONT_NAME_KAI) ? PDFConstants.FONT_RES_KAI
                : familyLow.contains(PDFConstants.FONT_NAME_COUR) ? PDFConstants.FONT_RES_COUR : PDFConstants.FONT_RES_SONG;
        // Only the part before the first comma is checked as a file, while the whole string is
        // passed to createFont.
        if (new File(fontRes.split(",")[0]).exists()) {
            return BaseFont.createFont(fontRes, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }
        font = findFont(CJK_FONTS);
        return font != null ? font : BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
    }

    /**
     * 依次按逗号分隔的字体名取 Identity-H 编码的已注册字体, 都取不到(含不支持该编码的PDF标准字体)时返回null
     */
    private static BaseFont findFont(String names) {
        for (String name : names.split(",")) {
            try {
                // getBaseFont is null when the name is not registered, and an ExceptionConverter
                // means the font can't be taken with Identity-H; in both cases the search moves to
                // the next name.
                BaseFont font = FontFactory.getFont(name.trim(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED).getBaseFont();
                if (font != null) {
                    return font;
                }
            } catch (ExceptionConverter e) {
                // 该名称不能以 Identity-H 取得, 视为未找到
            }
        }
        return null;
    }

    private static Color toColor(String color) {
        // Only #-prefixed hex colors are decoded; names, rgb() values and missing colors all
        // become black.
        return color == null || !color.startsWith("#") ? Color.BLACK : Color.decode(color);
    }

    private static float toPx(String length) {
        String value = length.trim();
        // A value ending in mm is converted through SvgUtil. Any other value is parsed as a plain
        // number, so it must carry no unit.
        return value.endsWith("mm") ? SvgUtil.getPxByMM(Float.parseFloat(value.substring(0, value.length() - 2))) : Float.parseFloat(value);
    }
}
