/*
 * Objects are stored with Java serialization, so the class read back must be Serializable and
 * match what was written; reads throw on failure while writes return false. deleteFile and
 * getFileSizes walk a folder tree depth first, and FormetFileSize turns a byte count into a short
 * display string.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;

/**
 * 应用私有文件目录(Context.getFilesDir)中的对象读写, 每个文件保存一个序列化对象; 以及文件夹删除与大小统计
 */
public class FileDispose {

    /**
     * 读取应用文件中的对象, 文件不存在或读取失败时抛出异常
     */
    public static Object readAppFileToObject(Context context, String fileName) throws Exception {
        // The caller receives a plain Object and has to cast it to the type that was written.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * 把对象写入应用文件(覆盖原文件)
     */
    public static boolean writeObjectToAppFile(Context context, String fileName, Object obj) {
        // MODE_PRIVATE replaces the whole file, so a write that fails partway can leave a partial
        // file behind.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件或整个文件夹(含其自身)
     */
    public static void deleteFile(File file) {
        // Children are deleted first because File.delete removes only empty folders. Failed
        // deletes are not reported.
        if (file.isDirectory()) {
            // listFiles returns null for a folder that cannot be read, and such a folder is
            // skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 文件或文件夹的总字节数
     */
    public static long getFileSizes(File file) throws Exception {
        if (!file.isDirectory()) {
            // A file that does not exist reports a length of 0.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSizes(child);
            }
        }
        return size;
    }

    /**
     * 字节数转为 B/K/M/G 显示
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Examples: 1023 gives 1023B, 1536 gives 1.50K and 5242880 gives 5.00M. The largest limit,
        // 1024*1024*1024, still fits in an int.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        } else {
            return df.format(size / (1024.0 * 1024 * 1024)) + "G";
        }
    }
}
