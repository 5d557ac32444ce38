/*
 * Gathers string and number constants for reading and rendering OFD documents: the entry file
 * name, XML element and attribute names, SVG header fragments, colours, font names, default page
 * sizes and line-style keys. Values that contain a slash, such as DocBody/DocRoot, are nested
 * child-element paths rather than single tags, in the slash-separated form that
 * OfdReadUtil.getTextByPath walks.
 */
package kd.tmc.fbp.common.ofd;

/**
 * Description: OFD格式转换
 */
public class OfdConstants {

    /**
     * ofd文件后缀
     */
    public static final String FILE_TYPE_OFD = "ofd";
    /**
     * Upper case, unlike FILE_TYPE_OFD, so exact string comparisons against either one must use
     * the same case.
     */
    public static final String FILE_TYPE_PNG = "PNG";
    /**
     * ofd.xml 入口
     */
    public static final String NOTE_ROOT = "OFD.xml";
    /**
     * DocRoot
     */
    public static final String NOTE_DOC_ROOT = "DocBody/DocRoot";
    /**
     * CommonData
     */
    public static final String NOTE_DOC_COMMON = "CommonData";
    /**
     * DocumentRes
     */
    public static final String NOTE_DOC_DOCUMENT_RES = "DocumentRes";
    /**
     * Element name of the public resource list, the counterpart of DocumentRes.
     */
    public static final String NOTE_DOC_PUBLIC_RES = "PublicRes";
    /**
     * Signatures
     */
    public static final String NOTE_SIGNATURE_ROOT = "DocBody/Signatures";
    /**
     * Attachments
     */
    public static final String NOTE_ATTACHMENTS = "Attachments";
    /**
     * A two-level path: the FileLoc child inside an Attachment element.
     */
    public static final String NOTE_ATTACHMENT = "Attachment/FileLoc";
    /**
     * Signature
     */
    public static final String NOTE_SIGNATURE = "Signature";
    /**
     * SignedInfo
     */
    public static final String NOTE_SIGNATURE_SIGNED_INFO = "SignedInfo";
    /**
     * SignedValue
     */
    public static final String NOTE_SIGNATURE_SIGNED_VALUE = "SignedValue";
    /**
     * ID
     */
    public static final String NOTE_ATTRIBUTE_ID = "ID";
    /**
     * BaseLoc
     */
    public static final String NOTE_ATTRIBUTE_BASE_LOC = "BaseLoc";

    /**
     * FamilyName
     */
    public static final String NOTE_ATTRIBUTE_FAMILY_NAME = "FamilyName";
    /**
     * FontName
     */
    public static final String NOTE_ATTRIBUTE_FONT_NAME = "FontName";
    /**
     * Size
     */
    public static final String NOTE_ATTRIBUTE_SIZE = "Size";
    /**
     * PageArea
     */
    public static final String NOTE_PAGE_PAGE_AREA = "PageArea";
    /**
     * PhysicalBox
     */
    public static final String NOTE_PAGE_PHYSICAL_BOX = "PhysicalBox";
    /**
     * TemplatePage
     */
    public static final String NOTE_TEMPLATE_PAGE = "TemplatePage";
    /**
     * Pages
     */
    public static final String NOTE_PAGES = "Pages";
    /**
     * Page
     */
    public static final String NOTE_PAGE = "Page";

    /**
     * Annotations
     */
    public static final String NOTE_ANNOTATIONS = "Annotations";
    /**
     * Fonts
     */
    public static final String NOTE_FONTS = "Fonts";
    /**
     * Font
     */
    public static final String NOTE_FONT = "Font";

    /**
     * DrawParams
     */
    public static final String NOTE_DRAWPARAMS = "DrawParams";
    /**
     * DrawParam
     */
    public static final String NOTE_DRAWPARAM = "DrawParam";

    /**
     * MultiMedias
     */
    public static final String NOTE_MULTI_MEDIAS = "MultiMedias";

    /**
     * MultiMedia
     */
    public static final String NOTE_MULTI_MEDIA = "MultiMedia";
    /**
     * MediaFile
     */
    public static final String NOTE_MEDIA_FILE = "MediaFile";

    /**
     * StampAnnot
     */
    public static final String NOTE_STAMP_ANNOT = "StampAnnot";
    /**
     * Boundary
     */
    public static final String NOTE_STAMP_BOUNDARY = "Boundary";
    /**
     * Content
     */
    public static final String NOTE_CONTENT = "Content";

    /**
     * Area
     */
    public static final String NOTE_AREA = "Area";

    /**
     * Layer
     */
    public static final String NOTE_LAYER = "Layer";

    /**
     * TextObject
     */
    public static final String NOTE_TEXT_OBJECT = "TextObject";
    /**
     * PathObject
     */
    public static final String NOTE_PATH_OBJECT = "PathObject";
    /**
     * ImageObject
     */
    public static final String NOTE_IMAGE_OBJECT = "ImageObject";
    /**
     * PageBlock
     */
    public static final String NOTE_PAGE_BLOCK = "PageBlock";
    /**
     * TextCode
     */
    public static final String NOTE_TEXT_CODE = "TextCode";

    /**
     * svg
     */
    public static final String SVG_XMLNS = " xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" ";

    /**
     * Like SVG_XMLNS, it has a space at each end so it can be joined directly into an svg start
     * tag.
     */
    public static final String SVG_VERSION = " version=\"1.1\" ";

    /**
     * 颜色-模板颜色
     */
    public static final String TEMPLATE_RGB = "156 82 35";
    /**
     * The same colour as TEMPLATE_RGB in hex, since 156, 82 and 35 are 9C, 52 and 23; the RGB form
     * is space-separated and the hex form starts with #.
     */
    public static final String TEMPLATE_HEX = "#9C5223";

    /**
     * 颜色-黑色
     */
    public static final String BLACK_COLOR_RGB = "0 0 0";
    /**
     * Hex counterpart of BLACK_COLOR_RGB; change the two together.
     */
    public static final String BLACK_COLOR_HEX = "#000000";

    /**
     * 字体
     */
    public static final String FONT_FAMILY_KAITI_PY = "kaiti";
    /**
     * Family keys are lower-case ASCII strings, so compare them in that exact case.
     */
    public static final String FONT_FAMILY_SIMSUN_PY = "simsun";

    /**
     * 默认宽度、高度
     */
    public static final float OFD_DEFAULT_WIDTH = 210f;
    /**
     * The first page gets a shorter default height than the pages after it; all three values are
     * floats.
     */
    public static final float OFD_DEFAULT_FIRST_HEIGHT = 140f;
    public static final float OFD_DEFAULT_OTHER_HEIGHT = 297f;

    /**
     * -1 cannot be a page count or a non-negative index, so it can stand for every page.
     */
    public static final int PAGE_NO_ALL=-1;

    /**
     * Both prefixes end in an underscore, so appending a suffix gives a key such as LINE_WIDTH_
     * plus that suffix with no extra separator.
     */
    public static final String LINE_WIDTH_PRE="LINE_WIDTH_";
    public static final String LINE_COLOR_PRE="LINE_COLOR_";
    public static final float STROKE_WIDTH=0.25f;
}
