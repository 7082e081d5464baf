/*
 * Maps each login method to an integer id; parse turns an id back into its constant and gives
 * UNKNOWN for any unlisted id.
 */
package admin.nett.v2.data;

public enum LOGIN_TYPE {
	TOKEN(0)
	,USERNAME_PWD(1)
	,TELEPHONE_PWD(2)
	,EMAIL_PW(3)
	,
	UNKNOWN(-1);
	int _id;
	public int getId() {
		return _id;
	}
	private  LOGIN_TYPE(int id) {
		_id = id;
	}
	public static LOGIN_TYPE parse(int id) {
		for (LOGIN_TYPE lt : LOGIN_TYPE.values()) {
			if(lt.getId() == id) return lt;
		}
		return LOGIN_TYPE.UNKNOWN;
	}
}
