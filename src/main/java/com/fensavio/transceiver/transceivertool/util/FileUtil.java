/*
 * Static file helpers used to read, zip, size, create and delete files; none of them keep state.
 * Most report failure through a false or null result. file2ByteArray instead throws on a missing
 * file or a read error.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    public static boolean checkFileExsits(String file) {
        if (null == file) return false;
        return new File(file).exists();
    }

    /**
     * A path that does not exist counts as success. An existing directory is never removed and
     * gives false.
     */
    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        if (!file.exists()) {
            return true;
        } else {
            if (file.isFile()) {
                try {
                    return file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks. The output buffer is presized to the
     * file length, cast to int.
     */
    public static byte[] file2ByteArray(String path) throws Exception {
        //判断文件是否存在
        File file = new File(Objects.requireNonNull(path));
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        //读取二进制文件 toByteArray
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len;
            while (-1 != (len = in.read(buffer, 0, buf_size))) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Read errors are logged and passed on, and the finally block still closes both
            // streams.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when that is
     * null. Returns null for a null context or on any exception.
     */
    public static String getExFileDir(Context context) {
        if (context == null) return null;
        String path;
        try {
            File file = context.getExternalFilesDir("");
            if (file == null) {
                file = context.getFilesDir();
            }
            path = file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    public static boolean createDirs(String path) {
        if (null == path) return false;
        File file = new File(path);
        // Returns true whenever the path exists, even if it is a plain file.
        if (file.exists()) return true;
        return file.mkdirs();
    }

    public static boolean createFile(String file) {
        if (null == file) return false;
        File newfile = new File(file);
        try {
            // Returns false both when the file already exists and on an I/O error.
            return newfile.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Zips either one file or the direct children of a directory, each under its bare name, so no
     * folder structure is kept. An empty directory still yields a zip with no entries. Returns
     * true only when every entry was written.
     */
    public static boolean compress(String src, String target_zip_name) {
        File src_file = new File(src);
        File target_zip_file = new File(target_zip_name);
        ZipOutputStream out = null;
        FileInputStream in = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(target_zip_file));
            if (src_file.isFile()) {
                in= new FileInputStream(src_file);
                writeToZip(in, out, src_file.getName());
                in.close();
            } else {
                File[] files = src_file.listFiles();
                if (null != files && files.length > 0) {
                    for (File f : files) {
                        in = new FileInputStream(f);
                        writeToZip(in, out, f.getName());
                        in.close();
                    }
                }
            }
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            // failure is reported through the return value
        } catch (IOException e) {
            // failure is reported through the return value
        } finally {
            try {
                if (null != in) in.close();
                if (null != out) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Adds one entry and copies the stream into it. The entry is closed by the next putNextEntry
     * or by closing the zip.
     */
    private static void writeToZip(FileInputStream in, ZipOutputStream out, String file) throws IOException {
        out.putNextEntry(new ZipEntry(file));
        byte[] buf = new byte[1024];
        int temp;
        while ((temp = in.read(buf)) != -1) {
            out.write(buf, 0, temp);
        }
    }

    /**
     * Sums only the lengths of direct children, so a subdirectory adds its own length rather than
     * its contents. A missing path gives 0.
     */
    public static long getFileSize(String filePath) {
        long size = 0;

        File file = new File(filePath);
        if (file.isFile()) {
            size = file.length();
        } else if (null != file.listFiles()) {
            File flist[] = file.listFiles();
            if (null != flist && flist.length > 0) {
                for (File f : flist) {
                    size += f.length();
                }
            }
        }
        return size;
    }
}
