/*
 * Declares a server's life cycle and reporting operations: start, stop, text and JSON status, and
 * the extension thread pool.
 */
package nett.server.st.netty.core;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public interface IServer {
	/**
	 * @throws Exception
	 */
	public void start() throws Exception;

	public void stop();

	public String showAdminTool();

	public JSONObject showJAdminTool();

	public ExecutorService getExtThreadPool();

	public JSONObject getJOInfoServer();
}
