package nett.server.st.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import nett.server.st.game.exception.GParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Small conversions shared by the server.
 */
public class Utilities {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	public static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static JSONObject parseJSON(String text) throws GParseException {
		try {
			return new JSONObject(text);
		} catch (JSONException | NullPointerException e) {
			throw new GParseException("Not a JSON object: " + text + " - " + e.getMessage());
		}
	}

	public static JSONArray parseJSONArray(String text) throws GParseException {
		try {
			return new JSONArray(text);
		} catch (JSONException | NullPointerException e) {
			throw new GParseException("Not a JSON array: " + text + " - " + e.getMessage());
		}
	}

	public static JSONArray convertLisToArrjson(List<String> list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	/**
	 * URL-decodes as UTF-8; text that is not valid URL encoding is returned unchanged.
	 */
	public static String decodeUrl(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * The unsigned decimal values of the bytes written one after the other, the form in which a
	 * zone's comma separated split key is compared: {0, 0, 0, 1} gives "0001".
	 */
	public static String getByteString(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(b & 0xFF);
		}
		return text.toString();
	}

	/**
	 * Nested HTML tables for an admin page. Values are written as they are, since some of them
	 * carry the admin forms.
	 */
	public static String jsonToHtml(JSONObject json) {
		StringBuilder html = new StringBuilder("<table border='1'>");
		for (String key : json.keySet()) {
			html.append("<tr><td>").append(key).append("</td><td>").append(valueToHtml(json.get(key))).append("</td></tr>");
		}
		return html.append("</table>").toString();
	}

	private static String valueToHtml(Object value) {
		if (value instanceof JSONObject) {
			return jsonToHtml((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			StringBuilder html = new StringBuilder();
			for (Object item : (JSONArray) value) {
				html.append(valueToHtml(item)).append("<br>");
			}
			return html.toString();
		}
		return String.valueOf(value);
	}

	public static String md5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "true" in any case, or "1".
	 */
	public static boolean parseBool(String text) {
		return "1".equals(text) || Boolean.parseBoolean(text);
	}

	/**
	 * 0 for a missing or malformed number.
	 */
	public static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	public static JSONObject xmlToJson(String xml) {
		return XML.toJSONObject(xml);
	}
}
