/*
 * Lazily created singleton that resolves the app's directories. init must run before getCachePath,
 * getDownPath or the dir-less createImage, since they all build on root. Every path goes through
 * getPath, which creates the directory on demand and returns it with a trailing separator, so
 * callers append file names directly. createImage and copyFile write files and report failures
 * only by stack trace; createImage also returns null on failure.
 */
package top.norbetia.ptdx.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import top.norbetia.ptdx.base.BaseApp;

/**
 * 文件与目录，记得在初始化的时候注册。cache 与 down 在应用自己的文件目录下（外部存储可用时在外部），
 * Ptdx（用户保存的图片与视频）在设备共享的图片目录下，相册与选图都能看到；用到时才创建，路径以 "/" 结尾。
 */
public class FileHelp {

    /**
     * volatile, so the double-checked lock in get publishes a fully built instance to other
     * threads.
     */
    private static volatile FileHelp instance = null;

    /**
     * Base path with a trailing separator, set by init; it is null until then.
     */
    private String root;

    public static FileHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (FileHelp.class) {
                if (instance == null) {
                    instance = new FileHelp();
                }
            }
        }
        return instance;
    }

    /**
     * pkg is the app's package name; the directories belong to that app, so they come from its
     * context (BaseApp), which is set before this is called.
     */
    public void init(String pkg) {
        Context context = BaseApp.get();
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        root = dir.getPath() + File.separator;
    }

    public String getCachePath() {
        return getPath(root + "cache");
    }

    public String getDownPath() {
        return getPath(root + "down");
    }

    /**
     * Ptdx in the Pictures folder of the device's shared storage (the folder getExternalStoragePublicDirectory
     * gives on a device), which galleries, the media picker and the scan screen list.
     */
    public String getPtdxPath() {
        return getPath(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Ptdx");
    }

    private String getPath(String path) {
        File dir = new File(path);
        // The result of mkdirs is not checked; a directory that could not be made shows up later,
        // when a file write throws.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // File drops any trailing separator from its input, so appending one yields exactly one;
        // for example, "/a/cache" becomes "/a/cache/".
        return dir.getPath() + File.separator;
    }

    /**
     * Lower-case extension without the dot, or "" when there is none.
     */
    public String getSuffix(String path) {
        String name = new File(path).getName();
        // Searches only the bare name, so a dot in a directory is ignored: "/x.d/photo.JPG" gives
        // "jpg", and "/x.d/photo" and "file." both give "".
        int index = name.lastIndexOf(".");
        return index < 0 ? "" : name.substring(index + 1).toLowerCase();
    }

    /**
     * Saves the bitmap into the cache directory.
     */
    public File createImage(String name, Bitmap bitmap) {
        return createImage(getCachePath(), name, bitmap);
    }

    /**
     * Saves the bitmap as dir + name (".jpg" is added when the name has no extension; a ".png"
     * name is written as PNG, anything else as JPEG). Returns null when it cannot be written.
     */
    public File createImage(String dir, String name, Bitmap bitmap) {
        // For example, "a" becomes "a.jpg", while "b.PNG" keeps its name and, because getSuffix
        // lowercases, is written as PNG.
        if (getSuffix(name).isEmpty()) {
            name = name + ".jpg";
        }
        File file = new File(dir, name);
        // The parent is dir itself, created here in case the caller passes a directory that does
        // not exist yet.
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat format = getSuffix(name).equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // try-with-resources closes the stream before the file is returned, or before null is
        // returned on failure.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Quality 100 applies to JPEG; PNG is lossless and ignores the quality argument.
            bitmap.compress(format, 100, outputStream);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the file at from to the file path to, creating its parent directories.
     */
    public void copyFile(String from, String to) {
        File file = new File(to);
        // getParentFile is null for a bare file name, which then resolves against the working
        // directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Both streams close automatically. On any exception the copy stops, possibly leaving a
        // partial file at to, and the caller is not told.
        try (InputStream inputStream = new FileInputStream(from); OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 only at end of file, and each write uses just the bytes read, so a
            // short final chunk is not padded.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
