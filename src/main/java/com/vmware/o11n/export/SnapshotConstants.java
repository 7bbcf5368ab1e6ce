/*
 * Holds fixed slash-rooted paths and one file name as string constants. The nested folders are
 * built by concatenation from their parent constant, so changing a root constant moves everything
 * beneath it.
 */
package com.vmware.o11n.export;

public class SnapshotConstants {

    /**
     * APP SERVER PATH CONSTANTS
     */
    public static final String SERVER_ROOT_FOLDER = "/app-server";
    public static final String SERVER_CONFIG_FOLDER = SERVER_ROOT_FOLDER + "/conf";
    public static final String SERVER_CONFIG_PLUGINS_FOLDER = SERVER_CONFIG_FOLDER + "/plugins";
    public static final String SERVER_CONFIG_BIN_FOLDER = SERVER_ROOT_FOLDER + "/bin";
    /**
     * For example, this resolves to "/app-server/conf/security".
     */
    public static final String SERVER_SECURITY_FOLDER = SERVER_CONFIG_FOLDER + "/security";

    public static final String KEYSTORE_PASSWORD_FILE = SERVER_ROOT_FOLDER + "/keystore.password";

    /**
     * CFG SERVER PATH CONSTANTS
     */
    public static final String CONFIGURATOR_ROOT_FOLDER = "/configuration";
    public static final String CONFIGURATOR_CONFIG_FOLDER = CONFIGURATOR_ROOT_FOLDER + "/conf";

    /**
     * USER DATA PATH CONSTANTS
     */
    public static final String LICENSE_FOLDER = "/license";
    public static final String PLUGINS_FOLDER = "/plugins";
    public static final String PLUGIN_CONFIGURATIONS_FOLDER = "/plugin-configurations";

    /**
     * A bare file name with no leading slash, unlike the folder paths.
     */
    public static final String LICENSE_FILE = "data.lic";

}
