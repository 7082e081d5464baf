/*
 * Configuration holder for a zone, with public fields and defaults, a list of RoomSettings and an
 * ExtensionSetting naming a file and a class; GZone copies most of these fields. Every
 * ZoneSettings and RoomSettings instance takes a sequential id from its own class's static counter
 * at construction.
 */
package nett.server.st.game.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ZoneSettings {
	public enum ZONE_TYPE {
		GAME, STREAMING, VOICE, CHAT, LOBBY;

		/**
		 * Matching ignores case and never throws: null or unknown text falls back to GAME, so
		 * lobby gives LOBBY and arena gives GAME.
		 */
		public static ZONE_TYPE fromString(String id) {
			if (id == null) {
				return GAME;
			}

			try {
				return valueOf(id.toUpperCase());
			} catch (Exception e) {
				return GAME;
			}
		}
	}

	/**
	 * Shared by all zone settings in the process and starting at 0, so the first instance gets 0
	 * and the next gets 1.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger();

	/**
	 * Declared transient, so Java serialization skips it; a fresh instance always draws a new
	 * number.
	 */
	private transient Integer id;

	public String name = "";
	public boolean isCustomLogin = false;
	public boolean isForceLogout = true;
	public boolean useCustomUserId = true;
	public int maxUsers = 1000;
	public int maxRooms = 500;

	public boolean isNotifyCreateRoom = true;
	public boolean isNotifyRemoveRoom = true;
	public boolean isNotifyLogin = true;
	public String groupName = "default";
	public String splitKey = "";
	public boolean isMedia = false;
	public ZONE_TYPE type = ZONE_TYPE.GAME;
	public String logLevel = "error";
	public List<RoomSettings> rooms;
	public ExtensionSetting extension;

	/**
	 * Calls getId at once, so ids follow construction order and not first use.
	 */
	public ZoneSettings() {
		getId();
	}

	public ZoneSettings(String name) {
		this();
		this.name = name;
		// Only this constructor creates the room list; the no-argument constructor leaves rooms
		// null.
		rooms = new ArrayList<RoomSettings>();
	}

	/**
	 * Synchronized around the lazy check, so the id is set at most once and each later call
	 * returns that value.
	 */
	public synchronized int getId() {
		if (this.id == null) {
			this.id = getUniqueId();
		}
		return id;
	}

	private static int getUniqueId() {
		return idGenerator.getAndIncrement();
	}
	
	public static final class ExtensionSetting {
		public String fileName = "";
		public String className = "";
	}

	public static final class RoomSettings {
		/**
		 * A separate counter from the zone counter, so a zone and a room can both hold id 0.
		 */
		private static final AtomicInteger idGenerator = new AtomicInteger();

		private transient Integer id;

		public String name = null;
		public int maxPlayers = 200;
		public int maxSpectators = 200;
		public String autoRemoveMode = "NEVER_REMOVE";
		public String type = "GAME";
		public boolean isNotifyEnterRoom = true;
		public boolean isNotifyExitRoom = true;
		public boolean isNotifyUserLost = false;

		public RoomSettings() {
			getId();
		}

		public RoomSettings(String name) {
			this();
			this.name = name;
		}

		private int getId() {
			if (this.id == null) {
				this.id = getUniqueId();
			}
			return id;
		}

		private static int getUniqueId() {
			return idGenerator.getAndIncrement();
		}
		
		public String getAvailableEvents() {
			return "USER_ENTER_EVENT,USER_EXIT_EVENT,USER_COUNT_CHANGE_EVENT,USER_VARIABLES_UPDATE_EVENT";
		}
	}
}
