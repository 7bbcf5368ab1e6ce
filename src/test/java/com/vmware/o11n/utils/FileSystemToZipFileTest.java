/*
 * Checks FileSystemToZipFile by zipping a folder to a file and to a stream, and a map of entry
 * names to files, then unzipping each result and comparing file contents and relative paths. It
 * also feeds unzip archives whose entry names climb out of the target folder and expects an
 * IOException with nothing written outside.
 */
package com.vmware.o11n.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemToZipFileTest {

    @TempDir
    File dir;

    /**
     * Maps each file's path relative to root to its text, so two trees compare equal by layout and
     * content whatever order the listing returns; empty folders are not compared.
     */
    private static Map<String, String> tree(File root) throws IOException {
        Map<String, String> files = new TreeMap<String, String>();
        for (File file : FileUtils.listFiles(root, null, true)) {
            String name = root.toPath().relativize(file.toPath()).toString();
            files.put(name, FileUtils.readFileToString(file, "UTF-8"));
        }
        return files;
    }

    @Test
    void zipsFolderOrFileMapAndUnzipsSameTree() throws Exception {
        File source = new File(dir, "source");
        FileUtils.writeStringToFile(new File(source, "top.txt"), "top", "UTF-8");
        FileUtils.writeStringToFile(new File(source, "a/b/deep.txt"), "deep", "UTF-8");

        File zipFile = new File(dir, "source.zip");
        FileSystemToZipFile.zip(zipFile, source);
        File fromFile = new File(dir, "fromFile");
        FileSystemToZipFile.unzip(zipFile, fromFile);
        assertEquals(tree(source), tree(fromFile));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FileSystemToZipFile.zip(stream, source);
        File fromStream = new File(dir, "fromStream");
        FileSystemToZipFile.unzip(new ByteArrayInputStream(stream.toByteArray()), fromStream);
        assertEquals(tree(source), tree(fromStream));

        ByteArrayOutputStream mapped = new ByteArrayOutputStream();
        // The map key becomes the entry name, so the file is unpacked as x/renamed.txt, not under
        // its own path a/b/deep.txt.
        FileSystemToZipFile.zip(mapped, Collections.singletonMap("x/renamed.txt", new File(source, "a/b/deep.txt")));
        File fromMap = new File(dir, "fromMap");
        FileSystemToZipFile.unzip(new ByteArrayInputStream(mapped.toByteArray()), fromMap);
        assertEquals(Collections.singletonMap("x/renamed.txt", "deep"), tree(fromMap));
    }

    @Test
    void refusesEntriesOutsideTargetFolder() throws Exception {
        File target = new File(dir, "target");
        // The second name leaves target for a sibling folder whose name begins with "target", so
        // comparing path strings by prefix alone would not reject it.
        for (String name : new String[] { "../evil.txt", "../target2/evil.txt" }) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The archive is written directly with ZipOutputStream so that the entry carries the
            // escaping name as given.
            try (ZipOutputStream zos = new ZipOutputStream(zip)) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write("evil".getBytes("UTF-8"));
            }
            assertThrows(IOException.class,
                    () -> FileSystemToZipFile.unzip(new ByteArrayInputStream(zip.toByteArray()), target));
            // new File(target, name) resolves to the escaped location, so this checks that no file
            // was created there.
            assertFalse(new File(target, name).exists());
        }
    }
}
