/*
 * Integer ids for client requests (first group) and dispatched events (second group).
 * SystemController maps only Login, Logout, the three room-entry requests, LeaveRoom and
 * OnUserPing to commands.
 */
package nett.server.st.controller;

public class SystemRequest {
	// client request... 

	public static final int Login = 1;
	public static final int Logout = 2;
	public static final int JoinRoom = 4;
	public static final int CreateOrJoinRoom = 5;
	public static final int CreateRoom = 6;
	public static final int CallExtension = 13;
	public static final int SendStreaming = 99;// sepecialmessage
	public static final int LeaveRoom = 14;
	// dispath event
	public static final int OnUserEnterRoom = 41;
	public static final int OnUserLost = 43;
	public static final int OnRoomLost = 44;
	public static final int OnUserExitRoom = 45;
	public static final int OnUserPing = 50;
}
