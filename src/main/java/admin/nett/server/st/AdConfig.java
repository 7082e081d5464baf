/*
 * Holds the admin tool's settings as static fields that start at coded defaults and are
 * overwritten from admin.properties under the working directory. getInstance lazily builds one
 * instance whose constructor runs loadConfigs, so the fields reflect the file only after the first
 * getInstance or new AdConfig call; code reading them earlier sees the defaults. Loading errors
 * are printed and swallowed, so a missing or partly bad file leaves defaults in place.
 * loadIconBytes resolves the favicon against the same working directory and passes IO errors to
 * its caller.
 */
package admin.nett.server.st;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import nett.server.st.util.Utilities;

public class AdConfig
{
    public static final String ACCESS_KEY = "ACCESS-NETTS";
    public static final String NO_SUPPORT_REQUEST = "No Support";

    public static final String AD_VIEW_INFO_SERVER = "view_info_server";
    public static final String AD_START_RABBITMQ = "@startRabbitMQ";
    public static final String AD_STOP_RABBITMQ = "@stopRabbitMQ";
    public static final String AD_START_DEALER = "@startDealer";
    public static final String AD_STOP_DEALER = "@stopDealer";
    public static final String AD_FORCE_UPD_PENDING = "@forceUpdatePending";

    public static final String CRLF = "\r\n <br>";
    public static final int LEVEL_SERVER = 4;
    public static final int LEVEL_ZONE = 3;
    public static final int LEVEL_ROOM = 2;

    // Store: favicon, config file, account file
    public static final String faviconPath = "/nettserver/admin/favicon.png";
    public static final String propConfigPath = "/nettserver/admin/admin.properties";
    public static final String xmlAccountPath = "/nettserver/admin/Account.xml";

    //    ---------------------------------   OPTION
    public static String webAdminPath = "/nettserver/admin/admin.html";
    /**
     * The values below are only defaults; loadConfigs overwrites them from admin.properties. A key
     * missing from the file keeps its default; a number that does not parse throws, which skips
     * every assignment after it.
     */
    public static int timerRefresh = 100;
    public static int adminLevel = 1;
    public static String adminZone = "AdZ";
    public static String adminRoom = "AdR";
    public static String cookieName = "login";
    /**
     * Default JWT secret, random for each start, replaced only when the properties file loads and
     * contains the key.
     */
    public static String SECRET_KEY_JWT = UUID.randomUUID().toString();
    public static String ISSUSER = "demoissuer";
    /**
     * Read without a default: the key's raw value, null when the key is missing, goes straight to
     * Utilities.parseInt, so this field's default is never passed along as a fallback.
     */
    public static int ACCEPT_EXPIRE_AT = 0;
    public static boolean ADDEXPIRETIME = false;
//    ---------------------------------


    private static AdConfig _instance = null;

    public AdConfig()
    {
        try {
            loadConfigs();
        } catch (Exception ex) {
            // Failures are only printed here; the instance is still created and returned by
            // getInstance.
            System.out.println("ERROR ==>> [ConfigManager] ==>> " + ex.getStackTrace() + "]");
        }
    }

    public static AdConfig getInstance()
    {
        if (_instance == null) {
            _instance = new AdConfig();
        }
        return _instance;
    }

    private void loadConfigs()
    {
        System.out.println("Soure Server at: " + System.getProperty("user.dir"));
        String path = System.getProperty("user.dir");
        // propConfigPath starts with a slash, so a working directory of /opt/app gives
        // /opt/app/nettserver/admin/admin.properties.
        String configUrl = path + propConfigPath;
        File configFile = new File(configUrl);
        Properties props = new Properties();

        // If the file is absent, the FileInputStream constructor throws, the catch below prints
        // the message, and every field keeps its default, including the random JWT secret.
        try (FileInputStream in = new FileInputStream(configFile)) {
            props.load(in);
            webAdminPath = props.getProperty("server.admintool.webadmin.path", webAdminPath);
            timerRefresh = Integer.parseInt(props.getProperty("server.admintool.timer.refresh", String.valueOf(timerRefresh)));
            adminLevel = Integer.parseInt(props.getProperty("server.admintool.show.level", String.valueOf(adminLevel)));
            adminZone = props.getProperty("server.admintool.zone.name", adminZone);
            adminRoom = props.getProperty("server.admintool.room.name", adminRoom);
            SECRET_KEY_JWT = props.getProperty("server.admintool.jwt.secret.key", SECRET_KEY_JWT);
            ISSUSER = props.getProperty("server.admintool.jwt.issuser", ISSUSER);
            ACCEPT_EXPIRE_AT = Utilities.parseInt(props.getProperty("server.admintool.jwt.accept.expires.at"));
            // Boolean.parseBoolean yields true only for a case-insensitive "true"; a missing key
            // gives null and so false, whatever the field held before.
            ADDEXPIRETIME = Boolean.parseBoolean(props.getProperty("server.admintool.add.expires.time"));
        } catch (Exception ex) {
            System.out.println("ERROR ==>> loadConfigs ==>> " + ex.getMessage());
        }

        props.clear();
    }

    /**
     * Reads the whole file into memory on each call and, unlike loadConfigs, lets an IOException
     * reach the caller.
     */
    public byte[] loadIconBytes() throws IOException
    {
        String path = System.getProperty("user.dir");
        String configUrl = path + faviconPath;
        return Files.readAllBytes(Paths.get(configUrl));
    }
}
