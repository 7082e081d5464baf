/*
 * Builds two Hikari connection pools, one for reads and one for writes, from static ConfigServer
 * settings. Both share the driver class and differ in URL, account, pool sizes and timeout. The
 * pool fields stay null until init runs, so init must come before any use.
 */
package nett.server.st.manager;

import nett.server.st.ConfigServer;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Holds the read and the write connection pools, built from the db.sqlserver.sqlRead.* and
 * db.sqlserver.sqlWrite.* settings of ConfigServer.
 */
public abstract class DBAccess {

    protected HikariDataSource readPool;
    protected HikariDataSource writePool;

    protected abstract void initConnectionPool(String tld);

    /**
     * The prefixes name the two pools.
     */
    protected void init(String readPrefix, String writePrefix) {
        readPool = createPool(readPrefix, ConfigServer.sqlReadUrl, ConfigServer.sqlReadUsername,
                ConfigServer.sqlReadPassword, ConfigServer.sqlReadMinPoolSize, ConfigServer.sqlReadMaxPoolSize,
                ConfigServer.sqlReadConnectionTimeOut);
        writePool = createPool(writePrefix, ConfigServer.sqlWriteUrl, ConfigServer.sqlWriteUsername,
                ConfigServer.sqlWritePassword, ConfigServer.sqlWriteMinPoolSize, ConfigServer.sqlWriteMaxPoolSize,
                ConfigServer.sqlWriteConnectionTimeOut);
    }

    /**
     * The timeout is in seconds.
     */
    private static HikariDataSource createPool(String prefix, String url, String username, String password,
            int minPoolSize, int maxPoolSize, int connectionTimeOut) {
        HikariConfig config = new HikariConfig();
        // The prefix is joined to "pool" with no separator, so "read" names the pool "readpool".
        config.setPoolName(prefix + "pool");
        config.setDriverClassName(ConfigServer.sqlClassName);
        config.setJdbcUrl(url);
        config.setUsername(username);
        config.setPassword(password);
        config.setMinimumIdle(minPoolSize);
        config.setMaximumPoolSize(maxPoolSize);
        // The 1000L makes the product a long, so a large seconds value cannot overflow int; 30
        // seconds becomes 30000 milliseconds.
        config.setConnectionTimeout(connectionTimeOut * 1000L);
        return new HikariDataSource(config);
    }
}
