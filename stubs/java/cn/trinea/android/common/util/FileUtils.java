// Replacement for the common library's file helpers (not served by any registry): the two the app
// calls.
package cn.trinea.android.common.util;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String filePath) {
        if (filePath == null || filePath.trim().length() == 0) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    /**
     * @return the file's length in bytes, or -1 when it is not a file
     */
    public static long getFileSize(String path) {
        if (!isFileExist(path)) {
            return -1;
        }
        return new File(path).length();
    }
}
