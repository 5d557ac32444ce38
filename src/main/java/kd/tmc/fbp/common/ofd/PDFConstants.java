/*
 * Collects the font names, font resource paths and drawing attribute and element names shared by
 * the PDF output code.
 */
package kd.tmc.fbp.common.ofd;

/**
 * Description: PDF
 */
public class PDFConstants {

    public static final String FONT_SIZE = "font-size";

    public static final String FONT_FAMILY = "font-family";

    public static final String FONT_NAME_COUR = "courier";

    public static final String FONT_NAME_KAI = "kai";

    /**
     * The ,0 after the .ttc collection file selects its first font face, while the .ttf paths
     * below each name a single font and carry no index.
     */
    public static final String FONT_RES_SONG= "resources/fonts/simsun.ttc,0";

    public static final String FONT_RES_KAI= "resources/fonts/simkai.ttf";

    public static final String FONT_RES_COUR= "resources/fonts/cour.ttf";
    /**
     *属性 和 节点 字符常量
     */
    public static final String WIDTH_STR = "width";

    public static final String HEIGHT_STR = "height";

    public static final String TEXT_STR = "text";

    public static final String PATH_STR = "path";

    public static final String IMAGE_STR = "image";

    public static final String FILL_STR = "fill";

    public static final String X_STR = "x";

    public static final String Y_STR = "y";

    public static final String D_STR = "d";

    public static final String DX_STR = "dx";

    public static final String TRANSFORM_STR = "transform";

    /**
     * translate and matrix are value keywords inside a transform attribute, not attribute names.
     */
    public static final String TRANSLATE_STR = "translate";

    public static final String MATRIX_STR = "matrix";

    /**
     * Unlike the other entries, this is a single space rather than a name.
     */
    public static final String BLANK_STR = " ";

}
