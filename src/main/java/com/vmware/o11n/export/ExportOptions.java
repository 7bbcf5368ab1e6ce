package com.vmware.o11n.export;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.vmware.o11n.utils.JsonStringObfuscator;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class represents the source components where to export data from the Orchestrator instance.
 */
public class ExportOptions {

    private boolean exportServerConfiguration;
    private boolean exportPlugins;
    private boolean exportPluginConfigurations;
    private boolean exportLicense;
    @JsonSerialize(using = JsonStringObfuscator.class)
    private String password;

    /**
     * Defines if the server configuration data needs to be included in the snapshot
     */
    public boolean isExportServerConfiguration() {
        return exportServerConfiguration;
    }

    public void setExportServerConfiguration(boolean exportServerConfiguration) {
        this.exportServerConfiguration = exportServerConfiguration;
    }

    /**
     * Defines if the plugins need to be included in the snapshot
     */
    public boolean isExportPlugins() {
        return exportPlugins;
    }

    public void setExportPlugins(boolean exportPlugins) {
        this.exportPlugins = exportPlugins;
    }

    /**
     * Defines if the plugin configuration needs to be included in the snapshot
     */
    public boolean isExportPluginConfigurations() {
        return exportPluginConfigurations;
    }

    public void setExportPluginConfigurations(boolean exportPluginConfigurations) {
        this.exportPluginConfigurations = exportPluginConfigurations;
    }

    /**
     * Defines if the license needs to be included in the snapshot
     */
    public boolean isExportLicense() {
        return exportLicense;
    }

    public void setExportLicense(boolean exportLicense) {
        this.exportLicense = exportLicense;
    }

    /**
     * If provided, it is used to encrypt all data inside the snapshot
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Clones this object but sets password to NULL.
     */
    public ExportOptions cloneWithoutpassword() {
        ExportOptions copy = new ExportOptions();
        copy.setExportPluginConfigurations(this.exportPluginConfigurations);
        copy.setExportPlugins(this.exportPlugins);
        copy.setExportServerConfiguration(this.exportServerConfiguration);
        copy.setExportLicense(this.exportLicense);
        // we need to remove the password for export options
        copy.setPassword(null);
        return copy;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("exportServerConfiguration", exportServerConfiguration)
                .append("exportPlugins", exportPlugins)
                .append("exportPluginConfigurations", exportPluginConfigurations)
                .append("exportLicense", exportLicense)
                .toString();
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (exportLicense ? 1231 : 1237);
        result = prime * result + (exportPluginConfigurations ? 1231 : 1237);
        result = prime * result + (exportPlugins ? 1231 : 1237);
        result = prime * result + (exportServerConfiguration ? 1231 : 1237);
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExportOptions other = (ExportOptions) obj;
        if (exportLicense != other.exportLicense)
            return false;
        if (exportPluginConfigurations != other.exportPluginConfigurations)
            return false;
        if (exportPlugins != other.exportPlugins)
            return false;
        if (exportServerConfiguration != other.exportServerConfiguration)
            return false;
        return true;
    }
}
