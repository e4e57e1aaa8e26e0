package com.fw.luvline.commonUtils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Fixed working files for photos, kept in the app's external cache folder (the internal cache
 * when there is no external storage). Each path is the same on every call, so the camera output
 * written to getTempImageFilePath can be read back from it later.
 */
public class FileHelper {

    private static final String TEMP_IMAGE_FILE = "temp_image.jpg";
    private static final String UPLOAD_IMAGE_FILE = "upload_image.jpg";
    private static final String UPLOAD_RESIZE_IMAGE_FILE = "upload_resize_image.jpg";

    private FileHelper() {
    }

    private static File getImageDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * Camera output and screen snapshots.
     */
    public static String getTempImageFilePath(Context context) {
        return new File(getImageDir(context), TEMP_IMAGE_FILE).getPath();
    }

    /**
     * The picked or cropped photo before it is resized.
     */
    public static String getUploadImageFilePath(Context context) {
        return new File(getImageDir(context), UPLOAD_IMAGE_FILE).getPath();
    }

    /**
     * The resized JPEG that is uploaded.
     */
    public static String getUploadResizeImageFilePath(Context context) {
        return new File(getImageDir(context), UPLOAD_RESIZE_IMAGE_FILE).getPath();
    }

    /**
     * Creates the file, and its folders, when it does not exist yet. An existing file is left as
     * it is.
     */
    public static void makeFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            AppLog.e("makeFile : " + path + " , " + e.getMessage());
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes everything inside the external cache folder, keeping the folder itself.
     */
    public static void clearExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            deleteContents(dir);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            if (!f.delete()) {
                AppLog.e("clearExternalCacheDir : cannot delete " + f.getPath());
            }
        }
    }
}
