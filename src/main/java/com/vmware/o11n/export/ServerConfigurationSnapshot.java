package com.vmware.o11n.export;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.o11n.crypto.PbeCipherFactory;
import com.vmware.o11n.utils.FileSystemToZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Allows exporting and importing the configuration of an Orchestrator instance. The raw data from the configuration can
 * be accessed as files by calling {@link #getWorkDir()}. Clients can add additional data to the export snapshot by calling
 * {@link #save(String, InputStream)}.
 */
public class ServerConfigurationSnapshot {

    private static final Logger log = Logger.getLogger(ServerConfigurationSnapshot.class);

    private static final String ENCODING = "UTF-8";

    /**
     * OBJECT MAPPER JSON
     */
    private ObjectMapper mapper = new ObjectMapper() {
        {
            configure(SerializationFeature.INDENT_OUTPUT, true);
            configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
            configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        }
    };

    /**
     * The snapshot metadatas
     */
    private SnapshotInfo info;
    private File workDir;

    public ServerConfigurationSnapshot() throws IOException {
        createWorkDir();
    }

    /**
     * Persists the content of the snapshot to an OutputStream
     *
     * The OutputStream should be closed manually by the caller.
     */
    public void persist(OutputStream out, String password) throws IOException {
        save("/info.json", info);
        if (!StringUtils.isEmpty(password)) {
            PbeCipherFactory factory = new PbeCipherFactory(password);
            OutputStream crypt = factory.encryptStream(out);
            FileSystemToZipFile.zip(crypt, workDir);
            crypt.close();
        } else {
            FileSystemToZipFile.zip(out, workDir);
        }
    }

    /**
     * Loads a snapshot from an InputStream and closes the InputStream
     */
    public void load(InputStream in, String password) throws IOException {
        loadSetup();
        if (!StringUtils.isEmpty(password)) {
            PbeCipherFactory factory = new PbeCipherFactory(password);
            in = factory.decryptStream(in);
        }
        try {
            FileSystemToZipFile.unzip(in, workDir);
        } finally {
            IOUtils.closeQuietly(in);
        }
        try {
            // verify the content of the snapshot
            info = get("info.json", SnapshotInfo.class);
        } catch (IOException e) {
            throw new IOException("The archive is corrupted or password is incorrect! ('info.json' file could not be loaded)", e);
        }
    }

    /**
     * Persists a specified Object as JSON file content into the work directory
     */
    public void save(String path, Object obj) throws IOException {
        File dest = new File(workDir, path);
        FileUtils.writeStringToFile(dest, mapper.writeValueAsString(obj), ENCODING);
    }

    /**
     * Persists a file into the work directory
     */
    public void save(String path, InputStream in) throws IOException {
        File dest = new File(workDir, path);
        FileUtils.copyInputStreamToFile(in, dest);
    }

    /**
     * Copies the filtered files of a directory into the specified path of the work directory
     */
    public void save(String path, File rootDir, IOFileFilter filter) throws IOException {
        save(path, rootDir, filter, false);
    }

    /**
     * Copies the filtered files of a directory into the specified path of the work directory
     */
    public void save(String path, File rootDir, IOFileFilter filter, boolean recursive) throws IOException {
        File destDir = new File(workDir, path);
        if (recursive) {
            filter = FileFilterUtils.or(FileFilterUtils.directoryFileFilter(), filter);
        }
        FileUtils.copyDirectory(rootDir, destDir, filter);
    }

    /**
     * Returns the filename of the snapshot
     */
    public String getFilename() {
        return info.getName() + info.getExtension();
    }

    /**
     * Returns the descriptive filename of the snapshot
     */
    public String getDescriptiveName() {
        return info.getName();
    }

    public SnapshotInfo getInfo() {
        return info;
    }

    public void setInfo(SnapshotInfo info) throws IOException {
        // we don't need to persist to workDir configuration info
        this.info = info;
    }

    /**
     * Returns the work dir that is used for preparing the ZIP archive
     */
    public File getWorkDir() {
        return workDir;
    }

    /**
     * Returns a file represented by specified path
     */
    public File get(String path) {
        return new File(workDir, path);
    }

    /**
     * Converts the JSON that specified file contains into the specified object
     */
    public <T> T get(String path, Class<T> klass) throws IOException {
        return mapper.readValue(new File(workDir, path), klass);
    }

    /**
     * Converts the JSON that specified files contain into the specified objects
     */
    public <T> List<T> getAll(String rootPath, Class<T> klass) {
        List<T> res = new ArrayList<T>();
        for (File file : FileUtils.listFiles(new File(workDir, rootPath), null, true)) {
            try {
                T item = mapper.readValue(file, klass);
                res.add(item);
            } catch (IOException e) {
                log.info(String.format("Object of type '%s' cannot be mapped from file '%s'!", klass.getCanonicalName(), file.getName()));
                // continue to next item, in case we cannot parse an object
            }
        }
        return res;
    }

    /**
     * Removes the temporary work folder
     */
    public void clean() {
        try {
            FileUtils.deleteDirectory(workDir);
        } catch (IOException e) {
            log.info("Could not delete temporary directory!", e);
        }
    }

    private void loadSetup() throws IOException {
        clean();
        createWorkDir();
    }

    private void createWorkDir() throws IOException {
        workDir = Files.createTempDirectory("ServerConfigurationSnapshot").toFile();
    }

    public void setWorkDir(File workDir) throws IOException {
        this.workDir = workDir;
        // try to load metadatas to validate the dir content
        info = get("info.json", SnapshotInfo.class);
    }
}
