/*
 * Lists the access levels a session can hold, each with a numeric id, a role string and optional
 * JSON data. Role and data have setters on the constants themselves, so any change is seen by
 * every user of that constant. toString renders the three fields as JSON.
 */
package nett.server.st.data;

import org.json.JSONObject;

public enum PRIVILEGE {
	ADMIN(1, "", null),
	MODERATOR(2, "", null),
	SUPER_USER(3, "", null),
	HTTP_USER(4, "", null),
	LINKED_USER(5, "", null),
	USER(9, "0,1,2", null);

	/**
	 * Get a Privilege from its string representation
	 * 
	 * @param privilege
	 *            String representation of the Privilege
	 * 
	 * @return the Privilege object
	 */

	public static PRIVILEGE fromString(String privilege) {
		// Matching ignores case, so "admin" yields ADMIN. An unknown name throws
		// IllegalArgumentException.
		return valueOf(privilege.toUpperCase());
	}

	private int _id;
	private String _role;
	private JSONObject _data;

	private PRIVILEGE(int id, String role, JSONObject data) {
		_id = id;
		role(role);
		data(data);
	}

	public int id() {
		return _id;
	}

	public String role() {
		return _role;
	}

	public void role(String _role) {
		this._role = _role;
	}

	public JSONObject data() {
		return _data;
	}

	public void data(JSONObject _data) {
		this._data = _data;
	}

	@Override
	public String toString() {
		// For USER this yields type "USER", id 9 and role "0,1,2". The data key is absent because
		// org.json drops keys put with a null value.
		JSONObject jrs = new JSONObject();

		jrs.put("type", super.toString());
		jrs.put("id", id());
		jrs.put("role", role());
		jrs.put("data", data());

		return jrs.toString();
	}
}
