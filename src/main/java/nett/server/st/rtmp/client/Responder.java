/*
 * Receives the reply to one call: _result arguments, or the _error info map.
 */
package nett.server.st.rtmp.client;

import java.util.Map;

public interface Responder {
	void onResult(Object... params);

	void onStatus(Map<String, Object> status);
}
