/*
 * Reads parts of an OFD document held as a map from entry path to file bytes. The helpers resolve
 * paths by stripping a leading slash or prefixing the directory of a referring file, parse bytes
 * into a dom4j root element, and then search the tree by attribute value, by nested tag names or
 * by a slash-separated path. Parse and lookup errors are logged and rethrown as KDBizException
 * with the underlying message.
 */
package kd.tmc.fbp.common.ofd;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Description:tools
 */
public class OfdReadUtil {

    private static final Log LOGGER = LogFactory.getLog(OfdReadUtil.class);

    /**
     * Depth-first search for the first element whose attribute named type equals val, checking
     * each child before its descendants. It only descends into children that carry that attribute
     * at all, so a match below an element without it is not found. val must be non-null, and a
     * null result means no match.
     */
    public static Element parse(Element node, String type, String val) {

        Iterator iter = node.elementIterator();
        while (iter.hasNext()) {
            Element element = (Element)iter.next();
            Attribute attribute = element.attribute(type);
            if (attribute != null) {
                String value = attribute.getValue();
                if (value != null && val.equals(value)) {
                    return element;
                }
                Element found = parse(element, type, val);
                if (found != null) {
                    return found;
                }
            }

        }
        return null;
    }

    public static Element getElementByPath(Map<String, byte[]> ofdFileMap, Element element,
        String dirPath) {
        // The key is dirPath plus the element's BaseLoc with no slash stripping, so dirPath must
        // already end in a slash and BaseLoc must be relative.
        String pagePath = dirPath + element.attributeValue(OfdConstants.NOTE_ATTRIBUTE_BASE_LOC);
        return getElementByByte(ofdFileMap.get(pagePath));
    }

    public static Element getElementByPath(Map<String, byte[]> ofdFileMap, String filePath) {
        return getElementByByte(getByteByPath(ofdFileMap, filePath));
    }

    public static byte[] getByteByPath(Map<String, byte[]> ofdFileMap, String filePath) {
        // Strips one leading slash, so /Doc_0/Document.xml and Doc_0/Document.xml find the same
        // map entry.
        if (filePath != null && filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }
        return ofdFileMap.get(filePath);
    }

    public static Element getElementByByte(byte[] fileByte) {
        try {
            Document document = XmlUtil.loadXML(fileByte);
            return document.getRootElement();
        } catch (Exception e) {
            LOGGER.error("文件格式不正确，加载失败:" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("文件格式不正确，加载失败:%s。",
                "OfdReadUtil_0", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 获取除文件后缀名外的，文件目录路径
     *
     * @param path
     * @return
     */
    public static StringBuilder getLastDirPath(String path) {
        // Keeps only segments with no dot and ends each one with a slash, so
        // /Doc_0/Pages/Page_0/Content.xml becomes Doc_0/Pages/Page_0/; a directory whose name
        // contains a dot is dropped as well.
        StringBuilder buffer = new StringBuilder();
        String[] pathArr = path.split("/");
        for (String pathStr : pathArr) {
            if (pathStr != null && !pathStr.trim().equals("") && !pathStr.contains(".")) {
                buffer.append(pathStr).append("/");
            }
        }
        return buffer;
    }

    /**
     * 从指定节点下，递归获取所有指定节点
     * 
     * @param parentElement
     * @param elementName 要查找的节点名称
     * @param moreElementName 可嵌套的节点名称
     */
    @SuppressWarnings("unchecked")
    public static void getAllElementByElementName(Element parentElement, String elementName,
        String moreElementName, List<Element> targetList) {
        try {
            // Direct matches are added before any found in nested containers, so targetList holds
            // them in that order; the list is only appended to and never cleared.
            List<Element> elementList = parentElement.elements(elementName);
            if ((elementList != null) && (!elementList.isEmpty())) {
                targetList.addAll(elementList);
            }
            List<Element> moreElementList = parentElement.elements(moreElementName);
            if ((moreElementList != null) && (!moreElementList.isEmpty())) {
                for (Element moreElement : moreElementList) {
                    getAllElementByElementName(moreElement, elementName, moreElementName, targetList);
                }
            }
        } catch (Exception e) {
            LOGGER.error("文件内容格式不正确，获取数据失败:" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("文件格式不正确，获取数据失败:%s。",
                "OfdReadUtil_1", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 获取文件路径
     * 
     * @param path
     * @param lastPath
     * @return
     */
    public static String getDirPath(String path, String lastPath) {
        // Example: path Res/a.png with lastPath Doc_0/Document.xml gives Doc_0/Res/a.png, a path
        // that already starts with Doc_0/ is left as it is, and an empty path is returned
        // unchanged.
        if (EmptyUtil.isNoEmpty(path)) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (EmptyUtil.isNoEmpty(lastPath)) {
                lastPath = getLastDirPath(lastPath).toString();
                if (!path.startsWith(lastPath)) {
                    path = lastPath + path;
                }
            }
        }
        return path;
    }

    /**
     * 根据路径取对应xml下取出节点文本
     * 
     * @return
     */
    public static String getTextByPath(byte[] fileByte, String path) {
        try {
            Element elementNow = OfdReadUtil.getElementByByte(fileByte);
            String[] dirArr = path.split("/");
            for (String dir : dirArr) {
                boolean foundByName = false;
                // A segment of the form Tag|||Value picks the first Tag child whose Name attribute
                // equals Value. Otherwise, or when none matches, the whole segment is looked up as
                // a child tag name, and a missing child returns null.
                if (dir.contains("|||")) {
                    String[] arr = dir.split("\\|\\|\\|");
                    if (arr.length == 2) {
                        List<Element> elementList = elementNow.elements(arr[0]);
                        for (Element e : elementList) {
                            if (arr[1].equals(e.attributeValue("Name"))) {
                                elementNow = e;
                                foundByName = true;
                                break;
                            }
                        }
                    }
                }
                if (!foundByName) {
                    if (elementNow.element(dir) == null) {
                        return null;
                    }
                    elementNow = elementNow.element(dir);
                }
            }
            // Leading slashes are removed from the text, so a stored /Doc_0/Document.xml comes
            // back as Doc_0/Document.xml.
            return removeStartSymbol(elementNow.getText(), "/");
        } catch (Exception e) {
            LOGGER.error("文件内容格式不正确，获取数据失败:" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("文件格式不正确，获取数据失败:%s。",
                "OfdReadUtil_1", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
    }

    private static String removeStartSymbol(String str, String symbol) {
        // Drops one character per pass, so it only works for a one-character symbol.
        while (EmptyUtil.isNoEmpty(str) && str.startsWith(symbol)) {
            str = str.substring(1);
        }
        return str;
    }
}
