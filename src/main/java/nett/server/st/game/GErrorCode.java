/*
 * Error codes with fixed short ids; GAPI.login reports four of them through notifyLogintError when
 * a login is refused.
 */
package nett.server.st.game;

public enum GErrorCode {
	HANDSHAKE_API_OBSOLETE(0),
	LOGIN_BAD_ZONENAME(1),
	ERROR_API_HANDLER(2),
	ERROR_EXTENTION_HANDLER(3),
	ERROR_ALREADY_LOGGED(4),
	ERROR_EXTENSION_STOPED(5),
	ERROR_EXTENSION_RUNNING(6),
	ERROR_USER_BANED(7),
	ERROR_IP_BANED(8),
	ERROR_HOST_BANED(9);

	private short	id;

	private GErrorCode(int id) {
		this.id = (short) id;
	}

	public short getId() {
		return id;
	}
}
