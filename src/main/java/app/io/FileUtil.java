/*
 * Small helpers over string paths: reading and writing UTF-8 text, deleting files and whole trees,
 * renaming, unzipping into a folder and hashing a file. Errors are logged and turned into a
 * neutral result ("", null or nothing) instead of being thrown. The exception is copy, which
 * readText and unzip share and which lets its exception reach them.
 */
package app.io;

import app.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    /**
     * The app's files folder, set by App before anything else reads it.
     */
    public static String baseDir;

    /**
     * Returns "" when the file is missing or unreadable, so callers can compare it directly.
     */
    public static String readText(String path) {
        // Checked first so that a missing file yields "" without logging an error.
        if (!new File(path).exists()) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.error("FileUtil.readText: ", e);
            return "";
        }
    }

    public static void writeText(String path, String text) {
        // FileOutputStream truncates an existing file, so the text replaces the old contents; a
        // failure is only logged and the caller gets no sign of it.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtils.error("FileUtil.writeText: ", e);
        }
    }

    public static void deleteFile(String path) {
        // The boolean result of delete is dropped, so a missing file or a failed delete passes
        // silently.
        new File(path).delete();
    }

    public static void deleteDir(String path) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. For a folder, the children are removed first because a non-empty directory can't
        // be deleted.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child.getPath());
            }
        }
        deleteFile(path);
    }

    public static void moveFile(String from, String to) {
        new File(from).renameTo(new File(to));
    }

    /**
     * Extracts every entry of the zip dir/zipName into dir.
     */
    public static void unzip(String dir, String zipName) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before any entry for its folder, so its parent is created
                // here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Reads from a ZipInputStream stop at the end of the current entry, so copy
                    // leaves the stream ready for the next getNextEntry.
                    copy(zip, out);
                }
            }
        } catch (Exception e) {
            LogUtils.error("FileUtil.unzip: ", e);
        }
    }

    /**
     * Copies in to its end into out; closes neither.
     */
    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The lowercase hex MD5 of the file, as a Resource's version holds it; null when unreadable.
     */
    public static String fileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits with a leading zero, e.g. 0x0a gives "0a", so
                // the 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.error("FileUtil.fileHash: ", e);
            return null;
        }
    }
}
