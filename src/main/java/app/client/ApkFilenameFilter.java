/*
 * Accepts any file whose name begins with the update prefix and ends in .apk, whatever the
 * directory.
 */
package app.client;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 匹配已下载的更新安装包(karting-update*.apk)
 */
public final class ApkFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("karting-update") && name.endsWith(".apk");
    }
}
