/*
 * Holds IP, host, user and word lists that decide who is banned or allowed, loaded from a
 * properties file under the working directory. Construction only sets empty lists with allow-all
 * on; initData then replaces each list whose key is present and non-empty. Checks are exact,
 * case-sensitive string matches against the lists, and toJson and getBanData expose the loaded
 * state and the raw file text.
 */
package nett.server.st.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import nett.server.st.ConfigServer;
import nett.server.st.file.SmallFileReader;
import nett.server.st.util.Utilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BanManager {

    private static final Logger log = LoggerFactory.getLogger(BanManager.class);
    private List<String> _ad_ips;
    private List<String> _ad_hosts;
    private boolean _allowAllIp;
    private boolean _allowAllHost;
    private List<String> _ips;
    private List<String> _hosts;
    private List<String> _users;
    private List<String> _words;
    /**
     * Appended to user.dir with no separator added, so the configured value must supply its own
     * leading separator.
     */
    private String propBanPath = ConfigServer.propBanPath;

    public List<String> ad_ips() {
        return this._ad_ips;
    }

    public List<String> ad_hosts() {
        return this._ad_hosts;
    }

    public boolean is_allowAllIp() {
        return this._allowAllIp;
    }

    public boolean is_allowAllHost() {
        return this._allowAllHost;
    }

    public List<String> ips() {
        return this._ips;
    }

    public List<String> hosts() {
        return this._hosts;
    }

    public List<String> users() {
        return this._users;
    }

    public List<String> words() {
        return this._words;
    }

    public BanManager() {
        init();
    }

    public BanManager(String pathCfg) {
        // An empty argument keeps the path from ConfigServer.
        if (!"".equals(pathCfg)) {
            this.propBanPath = pathCfg;
        }

        init();
    }

    /**
     * These defaults allow everything until initData runs: empty admin lists pass every admin
     * check, and banIp/banHost return false because allow-all is true and nothing is listed.
     */
    private void init() {
        this._ad_ips = new LinkedList();
        this._ad_hosts = new LinkedList();

        this._allowAllIp = true;
        this._allowAllHost = true;

        this._ips = new LinkedList();
        this._hosts = new LinkedList();

        this._users = new LinkedList();
        this._words = new LinkedList();
    }

    /**
     * A list is replaced only when its key is non-empty, so a second call after a key is removed
     * from the file keeps the earlier list rather than emptying it.
     */
    public void initData() {
        String path = System.getProperty("user.dir");
        String banUrl = path + propBanPath;
        File banFile = new File(banUrl);

        Properties properties = new Properties();

        try {
            try (FileInputStream in = new FileInputStream(banFile)) {
                properties.load(in);
            }

            String AD_IP_DATA = properties.getProperty("allow.data.admin.list.ip", "");
            // A missing list key reads as empty. Values are split on commas without trimming, so
            // "a, b" yields " b".
            if (!AD_IP_DATA.equals("")) {
                this._ad_ips = new LinkedList(Arrays.asList(AD_IP_DATA.split(",")));
            }

            String AD_HOST_DATA = properties.getProperty("allow.data.admin.list.host", "");
            if (!AD_HOST_DATA.equals("")) {
                this._ad_hosts = new LinkedList(Arrays.asList(AD_HOST_DATA.split(",")));
            }

            // parseBoolean gives false for a missing key, so once the file loads, an absent
            // allow.all.ip turns the IP list into an allow list.
            this._allowAllIp = Boolean.parseBoolean(properties.getProperty("allow.all.ip"));
            this._allowAllHost = Boolean.parseBoolean(properties.getProperty("allow.all.host"));

            String IP_DATA = properties.getProperty("ban.or.allow.data.list.ip", "");
            if (!IP_DATA.equals("")) {
                this._ips = new LinkedList(Arrays.asList(IP_DATA.split(",")));
            }

            String HOST_DATA = properties.getProperty("ban.or.allow.data.list.host", "");
            if (!HOST_DATA.equals("")) {
                this._hosts = new LinkedList(Arrays.asList(HOST_DATA.split(",")));
            }

            String USER_DATA = properties.getProperty("ban.data.list.user", "");
            if (!USER_DATA.equals("")) {
                this._users = new LinkedList(Arrays.asList(USER_DATA.split(",")));
            }

            String WORD_BAD_DATA = properties.getProperty("ban.data.list.word.bad", "");
            if (!WORD_BAD_DATA.equals("")) {
                this._words = new LinkedList(Arrays.asList(WORD_BAD_DATA.split(",")));
            }
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            // The field lists are LinkedList copies of the split arrays, so clearing the
            // Properties does not affect them.
            properties.clear();
        }
    }

    /**
     * Reads the same file as raw text; on failure it returns an error string instead of throwing.
     */
    public String getBanData() {
        String info = "";
        String path = System.getProperty("user.dir");
        String banUrl = path + propBanPath;
        File banFile = new File(banUrl);

        try {
            info = SmallFileReader.readLineSmallFile(banFile);
        } catch (IOException ex) {
            info = "ERROR READ BAN DATA FILE: " + ex.getMessage();
            log.error(ex.getMessage(), ex);
        }

        return info;
    }

    /**
     * No admin IPs configured means no restriction; otherwise the IP must equal one entry exactly.
     */
    public boolean allowAdminIp(String ip) {
        if ((ad_ips() == null) || (ad_ips().isEmpty())) {
            return true;
        }

        for (String strIP : ad_ips()) {
            if (strIP.equals(ip)) {
                return true;
            }
        }

        return false;
    }

    public boolean allowAdminHost(String host) {
        if ((ad_hosts() == null) || (ad_hosts().isEmpty())) {
            return true;
        }

        for (String strHost : ad_hosts()) {
            if (strHost.equals(host)) {
                return true;
            }
        }

        return false;
    }

    // When all IPs are allowed the list is a ban list, otherwise it is an allow list.
    public boolean banIp(String ip) {
        for (String strIP : ips()) {
            if (strIP.equals(ip)) {
                return is_allowAllIp();
            }
        }
        return !is_allowAllIp();
    }

    // When all hosts are allowed the list is a ban list, otherwise it is an allow list.
    public boolean banHost(String host) {
        for (String strHost : hosts()) {
            if (strHost.equals(host)) {
                return is_allowAllHost();
            }
        }
        return !is_allowAllHost();
    }

    public boolean banUser(String user) {
        for (String strUser : users()) {
            if (strUser.equals(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole-string match only, so a banned word is found only when passed alone, not inside a
     * longer message.
     */
    public boolean banWordBad(String word) {
        for (String strWord : words()) {
            if (strWord.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys mirror the fields; the two allow-all flags are written as booleans.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("ad_ips", Utilities.convertLisToArrjson(this._ad_ips));
        json.put("ad_hosts", Utilities.convertLisToArrjson(this._ad_hosts));
        json.put("ips", Utilities.convertLisToArrjson(this._ips));
        json.put("hosts", Utilities.convertLisToArrjson(this._hosts));
        json.put("users", Utilities.convertLisToArrjson(this._users));
        json.put("words", Utilities.convertLisToArrjson(this._words));
        json.put("allowAllIp", this._allowAllIp);
        json.put("allowAllHost", this._allowAllHost);

        return json;
    }
}
