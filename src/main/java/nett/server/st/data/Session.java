/*
 * Holds the state shared by every connection type: identity, network details, zone, privilege,
 * login progress and the rooms the user has joined. Subclasses supply the channel, the id and the
 * transport-specific write methods, and toString and toJson call them. The joined-room list is
 * guarded by its own monitor, while lastJoinedRoom is volatile so it can be read without locking.
 * addJoinedRoom and removeJoinedRoom keep lastJoinedRoom pointing at the latest room or, after its
 * removal, at the list's tail.
 */
package nett.server.st.data;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import nett.server.st.game.exception.GException;

import org.json.JSONObject;

public abstract  class Session implements Serializable{
	private static final long serialVersionUID = 7100507768709672998L;
	/**
	 * Transient, so the token exposed through getHashId/setHashId is null after deserialization
	 * until set again.
	 */
	private transient String sessionToken;
	protected String name = "";
	protected String nodeId;
	protected String ipAddress = "";
	protected String hostName = "";
	/**
	 * Keeps rooms in first-join order without duplicates; every access here synchronizes on this
	 * list.
	 */
	protected LinkedList<Long> joinedRooms;
	protected String zone = "";
	protected volatile Long lastJoinedRoom;
	protected boolean logining = false;
	protected PRIVILEGE privilege;
	protected Object loginInfo;
	
	public Session() {
		joinedRooms = new LinkedList<Long>();
		setPrivilege(PRIVILEGE.USER);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(Object info) {
		loginInfo = info;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String id) {
		nodeId = id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setIpAddress(String ip) {
		ipAddress = ip;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Long getLastJoinedRoom() {
		return lastJoinedRoom;
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers may iterate it while other threads
	 * join or leave rooms.
	 */
	public List<Long> getJoinedRooms() {
		List<Long> result;
		synchronized (joinedRooms) {
			result = new ArrayList<>(joinedRooms);
		}
		return result;
	}

	public String getHashId() {
		return sessionToken;
	}

	public void setHashId(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	/**
	 * Overloaded pair: the boolean-argument form sets the login-in-progress flag and the
	 * no-argument form reads it.
	 */
	public void loginProcessing(boolean processing) {
		logining = processing;
	}

	public boolean loginProcessing() {
		return logining;
	}

	public PRIVILEGE getPrivilege() {
		return privilege;
	}

	public void setPrivilege(PRIVILEGE privilege) {
		this.privilege = privilege;
	}

	/**
	 * A duplicate id is not added again but still becomes lastJoinedRoom: with rooms [5, 7],
	 * rejoining 5 leaves the list [5, 7] and sets lastJoinedRoom to 5.
	 */
	public void addJoinedRoom(Long roomId) {
		synchronized (joinedRooms) {
			if (!joinedRooms.contains(roomId)) {
				joinedRooms.add(roomId);
			}
			lastJoinedRoom = roomId;
		}
	}

	/**
	 * Removal and the lastJoinedRoom update take the lock separately, so another thread can join
	 * in between. When the removed id was the last one, the pointer falls back to the list's tail:
	 * with rooms [5, 7, 9] and last 9, removing 9 makes it 7. Removing 5 leaves last at 9, and
	 * removing the only room sets it to null.
	 */
	public void removeJoinedRoom(Long roomId) {
		synchronized (joinedRooms) {
			joinedRooms.remove(roomId);
		}
		if (Objects.equals(roomId, lastJoinedRoom)) {
			synchronized (joinedRooms) {
				if (joinedRooms.size() > 0)
					lastJoinedRoom = joinedRooms.getLast();
				else
					lastJoinedRoom = null;
			}
		}
	}

	@Override
	public String toString() {
		String rs = "";
		rs += " id: " + getId();
		rs += " sessionToken: " + getHashId();
		rs += " nodeId: " + getNodeId();
		rs += " name: " + getName();
		rs += " isConnected: " + isConnected();
		rs += " ipAddress: " + getIpAddress();
		rs += " zone: " + getZone();
		rs += " lastJoinedRoom: " + getLastJoinedRoom();
		rs += " joinedRooms: " + joinedRooms.toString();
		return rs;
	}

	/**
	 * org.json drops a key whose value is null, so NODE_ID, SESSION_ID or LAST_JOIN are simply
	 * absent when unset; JOIN_ROOM uses the locked snapshot.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("ID", getId());
		json.put("NAME", getName());
		json.put("SESSION_ID", getHashId());
		json.put("NODE_ID", getNodeId());
		json.put("IP", getIpAddress());
		json.put("HOST", getHostName());
		json.put("JOIN_ROOM", getJoinedRooms());
		json.put("LAST_JOIN", getLastJoinedRoom());
		json.put("IS_CONNECTED", isConnected());
		json.put("ZONE_NAME", getZone());
		return json;
	}

	public abstract Channel getChannel();

	public abstract String getId();

	/**
	 * In ClientSession, writeStream and writeVoice return at once and close a dead channel, while
	 * write blocks until flushed; HttpSession rejects all three.
	 */
	public abstract void writeStream(Object msg) throws GException;
	
	public abstract void writeVoice(Object msg) throws GException;
	
	public abstract void write(Object msg) throws GException;

	public abstract ChannelFuture writeHttp(String msg, String cType) throws GException;

	public abstract boolean isConnected();

	public abstract void close();
}
