/*
 * Splits a trimmed string by a regex delimiter and serves the parts by index.
 */
package nett.server.st.util;

import java.util.regex.Pattern;

public class StringParam {
	private String[] results = null;

	public StringParam(String param, String delimiter) {
		param = param.trim();
		if (param.length() > 0) {
			// The delimiter is a regex, and split drops trailing empty parts, so "a,b,," gives two
			// values.
			results = Pattern.compile(delimiter).split(param);
		}
	}

	public String getValue(int index) {
		return results != null && index < results.length ? results[index] : null;
	}

	public int size() { return results != null ? results.length : 0;}

	public String[] getResults() {
		return results;
	}

	public void setResults(String[] results) {
		this.results = results;
	}

}
