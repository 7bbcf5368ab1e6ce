/*
 * Drives ServerConfigurationSnapshot through filling, persisting to a stream, cleaning and loading
 * into a fresh instance, with and without a password. The tests check that the info, the saved
 * objects and the files come back. They also check that a wrong password fails, that the persisted
 * info masks the export password, and that an instance pointed at an unpacked work folder can read
 * the info.
 */
package com.vmware.o11n.export;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigurationSnapshotTest {

    @TempDir
    File dir;

    /**
     * Builds a snapshot from each kind of save: a JSON object under /objects, a stream under
     * /license, and the conf folder twice. The conf folder is saved once flat and once
     * recursively, both times with a filter that keeps only .xml files.
     */
    private ServerConfigurationSnapshot filledSnapshot() throws IOException {
        ExportOptions options = new ExportOptions();
        options.setExportPlugins(true);
        options.setExportLicense(true);
        options.setPassword("secret");
        SnapshotInfo info = new SnapshotInfo();
        info.setHost("localhost");
        info.setVersion("7.0");
        info.setExportDate(new Date(1700000000000L));
        info.setExportOptions(options);
        info.setPluginUrls(Arrays.asList("file:/plugins/a.dar"));

        File conf = new File(dir, "conf");
        FileUtils.writeStringToFile(new File(conf, "server.xml"), "<server/>", "UTF-8");
        FileUtils.writeStringToFile(new File(conf, "notes.txt"), "left out", "UTF-8");
        // The conf tree has one xml file at the top, a txt file the filter must drop, and one xml
        // file one level down that only the recursive save keeps.
        FileUtils.writeStringToFile(new File(conf, "sub/plugin.xml"), "<plugin/>", "UTF-8");

        ServerConfigurationSnapshot snapshot = new ServerConfigurationSnapshot();
        snapshot.setInfo(info);
        // The options carry the password "secret", so the copy saved here drops it; the saved
        // object is later expected to have a null password.
        snapshot.save("/objects/options.json", options.cloneWithoutpassword());
        snapshot.save("/license/data.lic", new ByteArrayInputStream("licence".getBytes("UTF-8")));
        snapshot.save("/flat", conf, FileFilterUtils.suffixFileFilter(".xml"));
        // The extra true makes the save walk subfolders; without it, sub/plugin.xml is left out,
        // as the asserts on flat/sub and deep/sub check.
        snapshot.save("/deep", conf, FileFilterUtils.suffixFileFilter(".xml"), true);
        return snapshot;
    }

    /**
     * Persists with one password and loads with another, so a mismatch reaches load.
     */
    private ServerConfigurationSnapshot persistAndLoad(String persistPassword, String loadPassword) throws IOException {
        ServerConfigurationSnapshot snapshot = filledSnapshot();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        snapshot.persist(out, persistPassword);
        // Deletes the first snapshot's work files before loading, so everything the loaded
        // instance returns must come from the persisted bytes.
        snapshot.clean();
        ServerConfigurationSnapshot loaded = new ServerConfigurationSnapshot();
        loaded.load(new ByteArrayInputStream(out.toByteArray()), loadPassword);
        return loaded;
    }

    @Test
    void persistsAndLoadsSnapshotWithAndWithoutPassword() throws Exception {
        Security.removeProvider("BC");
        // Runs the same round trip unencrypted (null) and encrypted ("pw").
        for (String password : new String[] { null, "pw" }) {
            ServerConfigurationSnapshot loaded = persistAndLoad(password, password);
            assertEquals("localhost", loaded.getInfo().getHost());
            assertEquals(new Date(1700000000000L), loaded.getInfo().getExportDate());
            assertEquals(Arrays.asList("file:/plugins/a.dar"), loaded.getInfo().getPluginUrls());
            assertTrue(loaded.getInfo().getExportOptions().isExportPlugins());
            // Lookups use the save paths without their leading slash, joined with the file name.
            assertEquals("licence", FileUtils.readFileToString(loaded.get("license/data.lic"), "UTF-8"));
            assertEquals("<server/>", FileUtils.readFileToString(loaded.get("flat/server.xml"), "UTF-8"));
            assertFalse(loaded.get("flat/notes.txt").exists());
            assertFalse(loaded.get("flat/sub").exists());
            assertEquals("<plugin/>", FileUtils.readFileToString(loaded.get("deep/sub/plugin.xml"), "UTF-8"));
            ExportOptions saved = loaded.getAll("objects", ExportOptions.class).get(0);
            // The options stored in the info must equal the copy saved under objects, password
            // field included.
            assertEquals(loaded.getInfo().getExportOptions(), saved);
            assertNull(saved.getPassword());
            loaded.clean();
            // After clean the work directory itself must be gone, not just emptied.
            assertFalse(loaded.getWorkDir().exists());
        }
    }

    @Test
    void refusesWrongPassword() throws Exception {
        IOException e = assertThrows(IOException.class, () -> persistAndLoad("pw", "wrong"));
        // Only the start of the message is fixed, so load may append detail after it.
        assertTrue(e.getMessage().startsWith("The archive is corrupted or password is incorrect!"));
    }

    @Test
    void masksPasswordInInfoAndReadsUnpackedFolder() throws Exception {
        ServerConfigurationSnapshot snapshot = filledSnapshot();
        // Persisting writes info.json into the work dir, and there the password must be replaced
        // by eight asterisks.
        snapshot.persist(new ByteArrayOutputStream(), null);
        String json = new String(Files.readAllBytes(snapshot.get("info.json").toPath()), "UTF-8");
        assertFalse(json.contains("secret"));
        assertTrue(json.contains("\"password\" : \"********\""));

        ServerConfigurationSnapshot reader = new ServerConfigurationSnapshot();
        // A new instance given only the work folder must read the info from it without a call to
        // load.
        reader.setWorkDir(snapshot.getWorkDir());
        assertEquals("7.0", reader.getInfo().getVersion());
        assertTrue(reader.getDescriptiveName().startsWith("orchestrator-config-export-localhost-"));
        // The file name is the descriptive name plus .zip, and that name starts with a fixed
        // prefix and the host.
        assertEquals(reader.getDescriptiveName() + ".zip", reader.getFilename());
    }
}
