/*
 * Parses an RTMP URL, or takes its parts directly, and getTcUrl rebuilds the address from host,
 * port and application. The URL constructor fills params only when a query is present; otherwise
 * params stays null, as do args until setArgs is called.
 */
package nett.server.st.rtmp.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where an RTMP client connects: host, port (1935 unless the url names one) and application, plus
 * the extra arguments of the connect command and the connect object properties given as the url's
 * query (rtmp://host:port/app?key=value).
 */
public class ClientOptions {

	public static final int DEFAULT_PORT = 1935;

	private String host;
	private int port = DEFAULT_PORT;
	private String appName;
	private String streamName;
	private String saveAs;
	private Object[] args;
	private Map<String, Object> params;

	/**
	 * @param url rtmp://host[:port]/app[/instance][?key=value&...]
	 */
	public ClientOptions(String url, String saveAs) {
		this.saveAs = saveAs;
		String rest = url.substring(url.indexOf("://") + 3);
		int query = rest.indexOf('?');
		if (query >= 0) {
			params = new LinkedHashMap<String, Object>();
			// Each pair splits at its first "=" only, so a=b=c gives key a, value "b=c"; a key
			// without "=" maps to "" and a repeated key keeps its last value.
			for (String param : rest.substring(query + 1).split("&")) {
				String[] keyValue = param.split("=", 2);
				params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			rest = rest.substring(0, query);
		}
		int slash = rest.indexOf('/');
		String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
		// The application is everything after the first slash, so live/inst stays one name.
		appName = slash >= 0 ? rest.substring(slash + 1) : "";
		int colon = hostPort.indexOf(':');
		host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
		if (colon >= 0) {
			// A port that is not a number throws NumberFormatException.
			port = Integer.parseInt(hostPort.substring(colon + 1));
		}
	}

	/**
	 * This form keeps the default port 1935 and leaves params null.
	 */
	public ClientOptions(String host, String appName, String streamName, String saveAs) {
		this.host = host;
		this.appName = appName;
		this.streamName = streamName;
		this.saveAs = saveAs;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAppName() {
		return appName;
	}

	public String getTcUrl() {
		return "rtmp://" + host + ":" + port + "/" + appName;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object... args) {
		this.args = args;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "[tcUrl: " + getTcUrl() + " streamName: " + streamName + " saveAs: " + saveAs + " params: " + params
				+ " args: " + Arrays.toString(args) + "]";
	}
}
