/*
 * Reads server settings from a properties file under the working directory into public static
 * fields, then sets up log4j from a base properties file merged with one rolling-file appender per
 * zone definition. The constructor must run loadConfigs before setLogConfigs, because the logging
 * step reads LOGS_FOLDER and ZONE_CONFIG_FOLDER, which loading fills in. getInstance builds one
 * instance on first call and returns it afterwards. getConfigInfos and propToJson read the same
 * config file again, returning it as text or as JSON.
 */
package nett.server.st;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import nett.server.st.file.SmallFileReader;
import nett.server.st.game.entity.ZoneSettings;
import nett.server.st.game.exception.GException;
import nett.server.st.util.ZoneUtils;

import org.apache.log4j.PropertyConfigurator;
import org.json.JSONObject;

/**
 * Settings live in static fields, so they hold the defaults below until the first instance is
 * built, and every later reader sees the values loaded at that time.
 */
public class ConfigServer {

    /**
     * Each of these paths is appended to the user.dir system property, so it needs its leading
     * slash; with user.dir set to /opt/app the config file is
     * /opt/app/nettserver/systemprop/config.properties.
     */
    public static final String propConfigPath = "/nettserver/systemprop/config.properties";
    public static final String propLogPath = "/nettserver/systemprop/log4j.properties";
    public static final String propBanPath = "/nettserver/systemprop/ban.properties";
    public static final String xmlFlashPolicyPath = "/nettserver/systemprop/flash-policy.xml";
    public static final String propSSLCertificatePath = "/nettserver/keystore/keystore.jks";

    /**
     * loadConfigs replaces these "/" defaults. An absent key makes Properties.getProperty return
     * null, which is stored as null rather than keeping the default.
     */
    public static String LOGS_FOLDER = "/";
    public static String ZONE_CONFIG_FOLDER = "/";
    public static String EXTENSION_JAR_FOLDER = "/";
    public static String EXTENSION_PROP_FOLDER = "/";

    public static final String DEFAULT_GROUP = "default";
    public static final String DEFAULT_SERVER_NAME = "nettserver";

    // config db.sqlserver
    public static String sqlClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    /**
     * Read-side and write-side connection settings are loaded from the db.sqlserver.sqlRead.* and
     * db.sqlserver.sqlWrite.* keys respectively.
     */
    public static String sqlReadUrl = "";
    public static String sqlReadUsername = "sa";
    public static String sqlReadPassword = "PLACEHOLDER_PASSWORD";
    public static int sqlReadMinPoolSize = 2;
    public static int sqlReadMaxPoolSize = 10;
    public static int sqlReadMaxSize = 200;
    public static int sqlReadPartitionCount = 0;
    public static int sqlReadConnectionTimeOut = 1;
    public static boolean sqlReadIsCaching = false;

    public static String sqlWriteUrl = "";
    public static String sqlWriteUsername = "sa";
    public static String sqlWritePassword = "PLACEHOLDER_PASSWORD";
    public static int sqlWriteMinPoolSize = 2;
    public static int sqlWriteMaxPoolSize = 10;
    public static int sqlWriteMaxSize = 200;
    public static int sqlWritePartitionCount = 0;
    public static int sqlWriteConnectionTimeOut = 1;
    public static boolean sqlWriteIsCaching = false;

    /**
     * Set from server.shutdown.delay.
     */
    public static int delay = 100;

    /**
     * Each ip/port pair is overwritten from its server.tcp.ip.* and server.tcp.port.* keys.
     */
    public static String ipRtmp = "0.0.0.0";
    public static int portRtmp = 1935;

    public static String ipHttp = "0.0.0.0";
    public static int portHttp = 9000;

    public static String ipSSLHttp = "0.0.0.0";
    public static int portSSLHttp = 9009;

    public static String ipWebsocket = "0.0.0.0";
    public static int portWebsocket = 9099;
    public static String ipSSLWebsocket = "0.0.0.0";
    public static int portSSLWebsocket = 9999;

    public static String ipFlashPolicy = "0.0.0.0";
    public static int portFlashPolicy = 843;

    public static int bossPoolWebsocket = 2;
    public static int workerPoolWebsocket = 2;
    public static int bossPoolhttp = 2;
    public static int workerPoolhttp = 2;
    public static int clientConnectTimeout = 20;

    public static int eventCorePoolSize = 1;
    public static int eventMaxPoolSize = 1;
    public static int eventKeepAliveTime = 10;

    public static int CORE_SYSTEM_CONTROLLER_ID = 1;
    public static int sysControllerQueueSize = 1000;
    public static int sysControllerPoolSize = 1;
    public static int sysControllerEvenLoop = 1;

    public static int CORE_EXTENSIONS_CONTROLLER_ID = 2;
    public static int extControllerQueueSize = 1000;
    public static int extControllerPoolSize = 2;
    public static int extControllerEvenloop = 1;

    /**
     * Startup flags default to false; Boolean.parseBoolean gives true only for the text "true" in
     * any letter case, so an absent or misspelt key leaves a protocol off.
     */
    public static boolean runRtmpServer = false;
    public static boolean runHttpServer = false;
    public static boolean runSSLHttpServer = false;
    public static boolean runFlashPolicyServer = false;
    public static boolean runWebsocketServer = false;
    public static boolean runSSLWebsocketServer = false;

    public static int sysHttpControllerQueueSize = 1000;
    public static int sysHttpControllerPoolSize = 1;
    public static int sysHTTPControllerEvenLoop = 1;

    public static int extHttpControllerQueueSize = 1000;
    public static int extHttpControllerPoolSize = 2;
    public static int extHTTPControllerEvenloop = 1;

    public static String appName = "netts";

    public static int maxMediaClient = 300;
    public static Boolean isMediaServer = false;

    public static String sslCertificatePass = "PLACEHOLDER_PASSWORD";

    /**
     * Holds the single instance once getInstance has built it.
     */
    private static ConfigServer _instance = null;

    /**
     * Exceptions from either step land here. For example, an absent numeric key makes
     * Integer.parseInt(null) throw NumberFormatException, which loadConfigs does not catch. Fields
     * assigned before that key keep their new values, later ones keep their defaults, and
     * setLogConfigs is skipped.
     */
    public ConfigServer() {
        try {
            loadConfigs();
            setLogConfigs();
        } catch (Exception ex) {
            System.out.println("ERROR ==>> [ConfigManager] ==>> " + ex.getStackTrace() + "]");
            ex.printStackTrace();
        }
    }

    /**
     * Only the first call loads the config and sets up logging; later calls return the cached
     * object without reading any file.
     */
    public static ConfigServer getInstance() {
        if (_instance == null) {
            _instance = new ConfigServer();
        }
        return _instance;
    }

    /**
     * Copies every key into its static field in a fixed order. A missing or unreadable file leaves
     * all defaults in place, while a bad numeric value stops partway, as described at the
     * constructor.
     */
    private void loadConfigs() {
        System.out.println("CORE SERVER Soure Server at: " + System.getProperty("user.dir"));
        String path = System.getProperty("user.dir");
        String configUrl = path + propConfigPath;
        File configFile = new File(configUrl);
        Properties p = new Properties();
        try {
            // The stream is closed by try-with-resources as soon as loading ends, before any
            // values are parsed.
            try (FileInputStream in = new FileInputStream(configFile)) {
                p.load(in);
            }
            // String settings are copied as-is, with no trimming or validation.
            LOGS_FOLDER = p.getProperty("server.path.logs.folder");
            ZONE_CONFIG_FOLDER = p.getProperty("server.path.config.zones.folder");
            EXTENSION_JAR_FOLDER = p.getProperty("server.path.extension.jar.folder");
            EXTENSION_PROP_FOLDER = p.getProperty("server.path.extension.config.folder");

            delay = Integer.parseInt(p.getProperty("server.shutdown.delay"));

            ipRtmp = p.getProperty("server.tcp.ip.rtmp");
            portRtmp = Integer.parseInt(p.getProperty("server.tcp.port.rtmp"));

            ipHttp = p.getProperty("server.tcp.ip.http");
            portHttp = Integer.parseInt(p.getProperty("server.tcp.port.http"));

            ipSSLHttp = p.getProperty("server.tcp.ip.http.ssl");
            portSSLHttp = Integer.parseInt(p.getProperty("server.tcp.port.http.ssl"));

            ipWebsocket = p.getProperty("server.tcp.ip.websocket");
            portWebsocket = Integer.parseInt(p.getProperty("server.tcp.port.websocket"));
            ipSSLWebsocket = p.getProperty("server.tcp.ip.websocket.ssl");
            portSSLWebsocket = Integer.parseInt(p.getProperty("server.tcp.port.websocket.ssl"));

            ipFlashPolicy = p.getProperty("server.tcp.ip.flash.policy");
            portFlashPolicy = Integer.parseInt(p.getProperty("server.tcp.port.flash.policy"));

            bossPoolWebsocket = Integer.parseInt(p.getProperty("server.threads.executor.boss.websocket"));
            workerPoolWebsocket = Integer.parseInt(p.getProperty("server.threads.executor.worker.websocket"));

            bossPoolhttp = Integer.parseInt(p.getProperty("server.threads.executor.boss.http"));
            workerPoolhttp = Integer.parseInt(p.getProperty("server.threads.executor.worker.http"));
            clientConnectTimeout = Integer.parseInt(p.getProperty("server.client.connectiontimeout"));

            CORE_SYSTEM_CONTROLLER_ID = Integer.parseInt(p.getProperty("server.syscontroller.id"));
            sysControllerPoolSize = Integer.parseInt(p.getProperty("server.syscontroller.poolsize"));
            sysControllerQueueSize = Integer.parseInt(p.getProperty("server.syscontroller.queuesize"));
            sysControllerEvenLoop = Integer.parseInt(p.getProperty("server.syscontroller.evenloop"));

            CORE_EXTENSIONS_CONTROLLER_ID = Integer.parseInt(p.getProperty("server.extcontroller.id"));
            extControllerPoolSize = Integer.parseInt(p.getProperty("server.extcontroller.poolsize"));
            extControllerQueueSize = Integer.parseInt(p.getProperty("server.extcontroller.queuesize"));
            extControllerEvenloop = Integer.parseInt(p.getProperty("server.extcontroller.evenloop"));

            eventKeepAliveTime = Integer.parseInt(p.getProperty("server.event.manager.threadKeepAliveTime"));
            eventCorePoolSize = Integer.parseInt(p.getProperty("server.event.manager.corePoolSize"));
            eventMaxPoolSize = Integer.parseInt(p.getProperty("server.event.manager.maxPoolSize"));

            sysHttpControllerQueueSize = Integer.parseInt(p.getProperty("server.http.syscontroller.queuesize"));
            sysHttpControllerPoolSize = Integer.parseInt(p.getProperty("server.http.syscontroller.poolsize"));
            sysHTTPControllerEvenLoop = Integer.parseInt(p.getProperty("server.http.syscontroller.evenloop"));

            extHttpControllerQueueSize = Integer.parseInt(p.getProperty("server.http.extcontroller.queuesize"));
            extHttpControllerPoolSize = Integer.parseInt(p.getProperty("server.http.extcontroller.poolsize"));
            extHTTPControllerEvenloop = Integer.parseInt(p.getProperty("server.http.extcontroller.evenloop"));

            // Any value other than "true" disables the matching listener.
            runRtmpServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.rtmp"));
            runHttpServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.http"));
            runSSLHttpServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.http.ssl"));
            runFlashPolicyServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.flashpolicy"));
            runWebsocketServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.websocket"));
            runSSLWebsocketServer = Boolean.parseBoolean(p.getProperty("server.run.protocol.websocket.ssl"));

            appName = p.getProperty("server.websocket.app.name");

            maxMediaClient = Integer.parseInt(p.getProperty("server.media.client.maximum"));
            isMediaServer = Boolean.parseBoolean(p.getProperty("server.handler.is.media"));

            sslCertificatePass = p.getProperty("server.ssl.certificate.password");

            sqlClassName = p.getProperty("db.sqlserver.sqlClassName");

            sqlReadUrl = p.getProperty("db.sqlserver.sqlRead.url");
            sqlReadUsername = p.getProperty("db.sqlserver.sqlRead.username");
            sqlReadPassword = p.getProperty("db.sqlserver.sqlRead.password");
            sqlReadMinPoolSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlRead.minPoolSize"));
            sqlReadMaxPoolSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlRead.maxPoolSize"));
            sqlReadMaxSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlRead.maxSize"));
            sqlReadPartitionCount = Integer.parseInt(p.getProperty("db.sqlserver.sqlRead.partitionCount"));
            sqlReadConnectionTimeOut = Integer.parseInt(p.getProperty("db.sqlserver.sqlRead.connectionTimeOut"));
            sqlReadIsCaching = Boolean.parseBoolean(p.getProperty("db.sqlserver.sqlRead.isCaching"));

            sqlWriteUrl = p.getProperty("db.sqlserver.sqlWrite.url");
            sqlWriteUsername = p.getProperty("db.sqlserver.sqlWrite.username");
            sqlWritePassword = p.getProperty("db.sqlserver.sqlWrite.password");
            sqlWriteMinPoolSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlWrite.minPoolSize"));
            sqlWriteMaxPoolSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlWrite.maxPoolSize"));
            sqlWriteMaxSize = Integer.parseInt(p.getProperty("db.sqlserver.sqlWrite.maxSize"));
            sqlWritePartitionCount = Integer.parseInt(p.getProperty("db.sqlserver.sqlWrite.partitionCount"));
            sqlWriteConnectionTimeOut = Integer.parseInt(p.getProperty("db.sqlserver.sqlWrite.connectionTimeOut"));
            sqlWriteIsCaching = Boolean.parseBoolean(p.getProperty("db.sqlserver.sqlWrite.isCaching"));
        } catch (IOException ex) {
            System.out.println("ERROR ==>> loadConfigs ==>> " + ex.getMessage());
            return;
        } finally {
            // Clearing the temporary map is harmless because every value has already been copied
            // into a static field.
            p.clear();
        }
    }

    /**
     * Returns the text SmallFileReader.readLineSmallFile produces from the config file. On
     * IOException it returns an error message in place of throwing, so callers always get a
     * string.
     */
    public String getConfigInfos() {
        String info = "";
        String path = System.getProperty("user.dir");
        String configUrl = path + propConfigPath;
        File configFile = new File(configUrl);
        try {
            info = SmallFileReader.readLineSmallFile(configFile);
        } catch (IOException ex) {
            info = "ERROR READ CONGIF FILE: " + ex.getMessage();
            System.out.println("ERROR ==>> readLineSmallFile ==>> " + ex.getMessage());
        }
        return info;
    }

    /**
     * Publishing LOGS_FOLDER as the logs.folder system property lets ${logs.folder} in the log4j
     * files resolve, since log4j substitutes system properties in property values. The printed
     * value is the one set before this call.
     */
    private void setLogConfigs() {
        System.out.println("logs.folder : " + System.getProperty("logs.folder"));
        System.setProperty("logs.folder", LOGS_FOLDER);
        String path = System.getProperty("user.dir");
        String configUrl = path + propLogPath;
        // A first configuration from the base file alone, so logging works even if the zone merge
        // below fails.
        PropertyConfigurator.configure(configUrl);

        // merge the per-zone appenders into the base log4j configuration
        loadPropLog();
    }

    /**
     * Reads the base log4j file again and overlays every zone's generated properties before
     * reconfiguring. Zones are applied in list order, so if two zones produce the same key, the
     * later zone's value wins. On a GException or IOException the base configuration from
     * setLogConfigs stays active.
     */
    private void loadPropLog() {
        System.out.println("loadPropLog Soure Server at: " + System.getProperty("user.dir"));
        String path = System.getProperty("user.dir");
        String configUrl = path + propLogPath;
        File configFile = new File(configUrl);
        Properties p = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(configFile)) {
                p.load(in);
            }

            List<Properties> propZonesLog = loadZonesLog();

            for (Properties props : propZonesLog) {
                Enumeration<?> e = props.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = props.getProperty(key);

                    // Zone keys overwrite base keys of the same name.
                    p.setProperty(key, value);
                }
            }

            // Applies the merged base and zone set in one call.
            PropertyConfigurator.configure(p);
        } catch (GException | IOException ex) {
            System.out.println("ERROR ==>> loadConfigs ==>> " + ex.getMessage());
            ex.printStackTrace();
            return;
        } finally {
            p.clear();
        }
    }

    /**
     * Builds the log4j properties for one zone: a rolling file appender named after the zone, plus
     * a category entry that routes to it.
     */
    private Properties createZoneLog(ZoneSettings zoneSettings) {
        Properties prop = new Properties();

        String zoneName = zoneSettings.name;

        String subFolderName = zoneSettings.extension.fileName;
        
        String clzzLog = zoneSettings.extension.className;
        // The extension class name is trimmed to its first two package segments, for example
        // com.game.LobbyExt becomes com.game. A name with fewer than two segments is kept whole.
        if(clzzLog != "" && clzzLog != null) {
            // String.split takes a regex, so the dot is escaped to split on literal dots.
            String []clzzArr = clzzLog.split("\\.");

            // keep only the first two package segments
            if(clzzArr.length >= 2) 
                clzzLog = clzzArr[0] + "." + clzzArr[1];
        }

        String appender = "log4j.appender." + zoneName;
        String category = "log4j.category." + zoneName + clzzLog;

        prop.setProperty(appender, "org.apache.log4j.RollingFileAppender");
        prop.setProperty(appender + ".layout", "org.apache.log4j.PatternLayout");
        // The log path is nested by extension file name and then zone name. Zone "lobby" with
        // extension file "ext" writes ${logs.folder}/ext/lobby/lobby.log.
        prop.setProperty(appender + ".File", "${logs.folder}/" + subFolderName + "/" + zoneName + "/" + zoneName + ".log");
        prop.setProperty(appender + ".layout.ConversionPattern", "%d{dd MMM yyyy | HH:mm:ss,SSS} | %-5p | %t | %c{3}(%M) | %3x | %m%n");
        prop.setProperty(appender + ".Encoding", "UTF-8");
        // The file rolls over at 5MB and keeps up to 10 backups, so each zone uses at most 11
        // files.
        prop.setProperty(appender + ".MaxFileSize", "5MB");
        prop.setProperty(appender + ".MaxBackupIndex", "10");
        // The category lists the zone's log level, then consoleAppender and the zone appender.
        // consoleAppender is not defined here, so it has to come from the base log4j file.
        prop.setProperty(category, zoneSettings.logLevel + ", consoleAppender, " + zoneName);

        return prop;
    }

    /**
     * Produces one Properties set per zone definition file, in the order ZoneUtils returns them. A
     * GException while loading any single file ends the whole call, so no zone appenders are
     * merged.
     */
    private List<Properties> loadZonesLog() throws GException {
        String path = System.getProperty("user.dir");
        // ZONE_CONFIG_FOLDER is relative to user.dir, just like the fixed paths above.
        String configUrl = path + ZONE_CONFIG_FOLDER;
        List<Properties> propZonesLog = new ArrayList<>();
        List<File> zoneDefinitionFiles = ZoneUtils.getZoneDefinitionFiles(configUrl);
        for (File file : zoneDefinitionFiles) {
            ZoneSettings zSetting = ZoneUtils.loadOneZonesConfiguration(file);
            propZonesLog.add(createZoneLog(zSetting));
        }
        return propZonesLog;
    }

    /**
     * Re-reads the config file and puts each key into a JSONObject as a string value, with no type
     * conversion. A missing file yields an empty object.
     */
    public JSONObject propToJson() {
        System.out.println("CORE SERVER Soure Server at: " + System.getProperty("user.dir"));
        String path = System.getProperty("user.dir");
        String configUrl = path + propConfigPath;
        File configFile = new File(configUrl);
        Properties p = new Properties();
        JSONObject jO = new JSONObject();
        try {
            try (FileInputStream in = new FileInputStream(configFile)) {
                p.load(in);
            }
            // propertyNames includes every loaded key; JSONObject.put replaces any earlier entry
            // with the same key.
            Enumeration<?> e = p.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = p.getProperty(key);

                jO.put(key, value);

            }

        } catch (IOException ex) {
            System.out.println("ERROR ==>> propToJson ==>> " + ex.getMessage());

            // The JSON is filled only after a complete load, so an IOException always returns it
            // empty.
            return jO;
        } finally {
            p.clear();
        }
        return jO;
    }
}
