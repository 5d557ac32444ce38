/*
 * Reads a zip archive held in a byte array into a map from entry path to file contents. Directory
 * entries are skipped, and read errors are wrapped in a business exception that carries the error
 * message.
 */
package kd.tmc.fbp.common.ofd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Description: 压缩包工具
 */
public class CompressHelper {

    /**
     * 解压zip内容, 返回 文件路径(不带开头的/) -> 文件内容
     */
    public static Map<String, byte[]> decompress(byte[] zipBytes) {
        Map<String, byte[]> fileMap = new HashMap<>();
        try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                // Reads until the stream reports the end of the current entry; the same buffer is
                // reused across entries.
                while ((len = zipStream.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                String name = entry.getName();
                // A single leading slash is removed, so /a/b.xml and a/b.xml give the same key,
                // and a later entry with that key replaces the earlier one.
                fileMap.put(name.startsWith("/") ? name.substring(1) : name, out.toByteArray());
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("解压文件出现错误:%s。", "CompressHelper_0", "tmc-fbp-common", new Object[]{e.getMessage()}));
        }
        return fileMap;
    }
}
