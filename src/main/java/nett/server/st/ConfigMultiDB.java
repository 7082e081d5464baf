/*
 * Holds separate connection settings for a read database and a write database as public mutable
 * fields with defaults. The code has no methods, so callers read and overwrite the fields
 * directly.
 */
package nett.server.st;

public class ConfigMultiDB {
	
	/**
	 * JDBC driver class name used by both the read and the write settings.
	 */
	public String sqlClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public String sqlReadUrl = "";
	public String sqlReadUsername = "sa";
	public String sqlReadPassword = "CHANGE_ME";
	public int	sqlReadMinPoolSize = 2;
	public int	sqlReadMaxPoolSize = 10;
	public int	sqlReadMaxSize = 200;
	public int	sqlReadPartitionCount = 0;
	public int	sqlReadConnectionTimeOut = 1;
	public boolean	sqlReadIsCaching = false;
	
	public String sqlWriteUrl = "";
	public String sqlWriteUsername = "sa";
	public String sqlWritePassword = "CHANGE_ME";
	public int sqlWriteMinPoolSize = 2;
	public int	sqlWriteMaxPoolSize = 10;
	public int	sqlWriteMaxSize = 200;
	public int	sqlWritePartitionCount = 0;
	public int	sqlWriteConnectionTimeOut = 1;
	public boolean	sqlWriteIsCaching = false;
}
