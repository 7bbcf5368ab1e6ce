package com.vmware.o11n.export;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This utility class provides the information about an Orchestrator snapshot such as version and build. In addition, it
 * provides the date when the export was done. It is stored using JSON under the 'archive/info.json' file.
 */
public class SnapshotInfo {

    @JsonIgnore
    private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    private String version;
    private String dbVersion;

    private String host;
    private Date exportDate;
    private String build;
    private String flavor;

    private ExportOptions exportOptions;

    private List<String> pluginUrls;

    /**
     * Gets the list of URLs of plugins
     *
     * @return the list of URLs of plugins
     */
    public List<String> getPluginUrls() {

        return pluginUrls;
    }

    public void setPluginUrls(List<String> pluginUrls) {

        this.pluginUrls = pluginUrls;
    }

    /**
     * Gets the Orchestrator flavor provided by the snapshot
     *
     * @return the Orchestrator flavor
     */

    public String getFlavor() {
        return flavor;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    /**
     * Returns the Orchestrator build
     */
    public String getBuild() {
        return build;
    }

    /**
     * Returns the Orchestrator version
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the Orchestrator hostname
     */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the date when this archive was generated
     */
    public Date getExportDate() {
        Date resultDate = exportDate;
        if (resultDate == null) {
            resultDate = new Date();
        }
        return resultDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    /**
     * Returns the export options used when the archive was generated
     */
    public ExportOptions getExportOptions() {
        return exportOptions;
    }

    public void setExportOptions(ExportOptions exportOptions) {
        this.exportOptions = exportOptions;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    /**
     * Returns the name of the archive file that will be generated
     */
    public String getName() {
        return "orchestrator-config-export-" + getHost() + "-" + new SimpleDateFormat(DATE_FORMAT).format(getExportDate());
    }

    /**
     * Returns the extension of the archive file that will be generated
     */
    public String getExtension() {
        return ".zip";
    }

    public String getDbVersion() {

        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {

        this.dbVersion = dbVersion;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("archive name", getName() + getExtension())
                .append("version", version)
                .append("dbVersion", dbVersion)
                .append("build", build)
                .append("host", host)
                .append("flavor", flavor)
                .append("exportDate", exportDate)
                .append("exportOptions", exportOptions)
                .append("name", getName())
                .append("extension", getExtension())
                .toString();
    }
}
