/*
 * Provides one process-wide DBAccess whose connections are set up once, on the first getInstance
 * call, through DBAccess.init with the "sqlRead." and "sqlWrite." key prefixes.
 */
package nett.server.st.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataManager extends DBAccess {

    private static final Logger log = LoggerFactory.getLogger(DataManager.class);
    private static final String readConnectionKeyPrefix = "sqlRead.";
    private static final String writeConnectionKeyPrefix = "sqlWrite.";

    private DataManager() {
        initConnectionPool("");
    }

    private static DataManager _instance = null;

    /**
     * Lazy creation, synchronized so that only one DataManager and one set of pools is built.
     */
    public static synchronized DataManager getInstance() {
        if (_instance == null) {
            _instance = new DataManager();
        }

        return _instance;
    }

    @Override
    protected void initConnectionPool(String tld) {
        // Called only from the private constructor, so through getInstance this runs once per
        // process.
        super.init(readConnectionKeyPrefix, writeConnectionKeyPrefix);
        log.info("-----------Init Sql connection success !!!!------------");
    }
}
