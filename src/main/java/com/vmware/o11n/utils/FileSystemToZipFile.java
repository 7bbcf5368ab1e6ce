package com.vmware.o11n.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers that convert between a directory tree or a name-to-file map and a zip archive,
 * always using '/' in entry names.
 */
public class FileSystemToZipFile {
    /**
     * Compresses the provided source directory and all it's content to the provided destination zip file
     *
     * @param destFile
     *         The destination file
     * @param sourceDir
     *         The source directory to be used for the zip file
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    public static void zip(final File destFile, final File sourceDir) throws IOException {
        try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile))) {
            addDirToArchive(zos, sourceDir, sourceDir);
        }
    }

    /**
     * Compresses the provided source directory and all it's content and writes it in the
     * destination output zip stream
     *
     * @param dest
     *         The destination output stream
     * @param sourceDir
     *         The source directory to be used for the zip file
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    public static void zip(final OutputStream dest, final File sourceDir) throws IOException {
        // Closing the zip stream writes the archive directory and also closes dest.
        try (final ZipOutputStream zos = new ZipOutputStream(dest)) {
            addDirToArchive(zos, sourceDir, sourceDir);
        }
    }

    /**
     * Compresses the files of the provided map and writes the compressed result in the
     * destination output zip stream
     *
     * @param dest
     *         The destination output stream
     * @param sourceNameFileMap
     *         The file map to be used for the zip. Key is the entry name within the zip, value is the file
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    public static void zip(final OutputStream dest, final Map<String, File> sourceNameFileMap) throws IOException {
        try (final ZipOutputStream zos = new ZipOutputStream(dest)) {
            addFileMapToArchive(zos, sourceNameFileMap);
        }
    }

    /**
     * Decompress the provided input zip stream and saves it's content in the provided destination location.
     * The input stream is not closed.
     *
     * @param in
     *         The input stream
     * @param destDir
     *         The destination directory to write the zip contents
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    public static void unzip(final InputStream in, final File destDir) throws IOException {

        // Not closed here, because closing it would also close the caller's stream.
        final ZipInputStream zis = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {

            // Directories come from mkdirs on file parents, so empty directories in the archive
            // are not recreated.
            if (entry.isDirectory()) {
                continue;
            }

            final String entryName = entry.getName();
            final String entryNameNormalize = FilenameUtils.separatorsToUnix(entryName);
            // Appending File.separator before the prefix test stops a sibling such as /tmp/out2
            // from passing for /tmp/out, and rejects an entry that resolves to destDir itself.
            final File file = new File(destDir, entryNameNormalize);

            // reject entries that would be written outside of the destination directory
            if (!file.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + entryName);
            }

            //create if it's not there
            file.getParentFile().mkdirs();
            // FileOutputStream truncates the file, so existing files in destDir are overwritten.
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Copies only the current entry, since the zip stream reports end of data at the
                // entry boundary.
                IOUtils.copy(zis, fos);
            }
            zis.closeEntry();
        }
    }

    /**
     * Decompress the provided input zip file and saves it's content in the provided destination location
     *
     * @param sourceFile
     *         The input zip file
     * @param destDir
     *         The destination directory to write the zip contents
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    public static void unzip(final File sourceFile, final File destDir) throws IOException {
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            unzip(fis, destDir);
        }
    }

    /**
     * Adds the directory and it's content to the provided zip output stream
     *
     * @param zos
     *         The target ZipOutputStream
     * @param srcFile
     *         The source directory to be compressed
     * @param root
     *         The root of the all the contents to be compressed
     * @throws IOException
     *         Thrown IOException while reading/writing
     */
    private static void addDirToArchive(final ZipOutputStream zos, final File srcFile, final File root) throws IOException {
        final File[] files = srcFile.listFiles();

        // listFiles gives null when srcFile is not a readable directory; the archive is then
        // empty.
        if (files == null) {
            return;
        }

        for (final File file : files) {

            if (file.isDirectory()) {
                addDirToArchive(zos, file, root);
            }
            else {
                // Entry names are relative to root, e.g. root /a and file /a/b/c.txt give
                // "b/c.txt" (Windows "b\c.txt" is normalized).
                final String entryName = root.toPath().relativize(file.toPath()).toString();
                final String entryNameNormalize = FilenameUtils.separatorsToUnix(entryName);
                zos.putNextEntry(new ZipEntry(entryNameNormalize));
                FileUtils.copyFile(file, zos);
                zos.closeEntry();
            }
        }
    }

    private static void addFileMapToArchive(ZipOutputStream zos, Map<String, File> sourceNameFileMap) throws IOException {

        // A null or empty map still yields a valid empty archive once the caller closes the
        // stream.
        if (sourceNameFileMap == null || sourceNameFileMap.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, File> entry : sourceNameFileMap.entrySet()) {

            final String entryName = entry.getKey();
            final String entryNameNormalize = FilenameUtils.separatorsToUnix(entryName);
            // Keys such as "a\b" and "a/b" normalize to the same name, and ZipOutputStream rejects
            // the second as a duplicate entry.
            zos.putNextEntry(new ZipEntry(entryNameNormalize));
            FileUtils.copyFile(entry.getValue(), zos);
            zos.closeEntry();
        }
    }
}
