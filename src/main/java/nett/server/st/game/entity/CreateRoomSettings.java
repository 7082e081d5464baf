/*
 * Holds the values a new room is created with (name, player and spectator limits, notification
 * flags, auto-remove mode and room type), defaulting to 500 players, 500 spectators, enter and
 * exit notifications on and user-lost notifications off. setSettings fills it from a zone's room
 * settings and turns the configured mode and type strings into enum values through their
 * fromString parsers. Those parsers fall back to NEVER_REMOVE and GAME on null or unknown text.
 * GRoom.setSettings then copies most of these values onto a room, leaving out the name and temp
 * data.
 */
package nett.server.st.game.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings for room initialization.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CreateRoomSettings
{
	private final static Logger log = LoggerFactory.getLogger(CreateRoomSettings.class);
	
	public enum RoomRemoveMode
	{
		WHEN_EMPTY,
		NEVER_REMOVE;
	
		/**
		 * Maps a configured name to a mode, case-insensitively. Null, or an unrecognised name (which
		 * is logged), yields NEVER_REMOVE.
		 */
		public static RoomRemoveMode fromString(String id)
		{
			if (id == null)
			{
				return RoomRemoveMode.NEVER_REMOVE;
			}
			try
			{
				return RoomRemoveMode.valueOf(id.toUpperCase());
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
			return RoomRemoveMode.NEVER_REMOVE;
		}
	};
	
	private String name = "";
	// These are the defaults that apply when no zone settings are copied in; setSettings
	// overwrites every field except tempData.
	private int maxPlayers = 500;
	private int maxSpectators = 500;
	private boolean isNotifyEnterRoom = true;
	private boolean isNotifyExitRoom = true;
	private boolean isNotifyUserLost = false;
	
	private RoomRemoveMode autoRemoveMode = RoomRemoveMode.NEVER_REMOVE;
	private ROOM_TYPE type = ROOM_TYPE.GAME;
	// Neither setSettings method copies this value; it changes only through setTempData.
	private String tempData = "";
	
	// Each type carries a fixed numeric id (GAME is 0, LOBBY is 10), and parse uses that id to map
	// a number back to a type.
	public enum ROOM_TYPE
	{
		GAME(0),
		STREAMING(1),
		LOBBY(10),
		CHAT(11),
		VOICE(12);
		
		
		private int _id;
		public int id(){ return _id; }
		private ROOM_TYPE(int idVal){ _id = idVal; }
		/**
		 * Searches values() linearly for a matching id, so 11 gives CHAT; an id with no match,
		 * such as 5, gives GAME rather than null.
		 */
		public static ROOM_TYPE parse(int id)
		{
			for (ROOM_TYPE rt : values())
			{
				if (rt.id() == id)
				{
					return rt;
				}
			}
			return ROOM_TYPE.GAME;
		}
		
		/**
		 * Matching ignores case, so "chat" gives CHAT; null or an unknown name gives GAME, and an
		 * unknown name is also logged.
		 */
		public static ROOM_TYPE fromString(String nameVal)
		{
			if (nameVal == null)
			{
				return ROOM_TYPE.GAME;
			}
			
			try
			{
				return ROOM_TYPE.valueOf(nameVal.toUpperCase());
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
			return ROOM_TYPE.GAME;
		}
		
		
	};
	
	/**
	 * Name of room
	 * @return
	 */
	public String getName()
	{
		return this.name;
	}

	
	public void setName(String name)
	{
		this.name = name;
	}

	
	public int getMaxPlayers()
	{
		return this.maxPlayers;
	}

	
	public void setMaxPlayers(int maxPlayers)
	{
		this.maxPlayers = maxPlayers;
	}

	
	public int getMaxSpectators()
	{
		return this.maxSpectators;
	}

	
	public void setMaxSpectators(int maxSpectators)
	{
		this.maxSpectators = maxSpectators;
	}
	
	public boolean isNotifyEnterRoom()
	{
		return this.isNotifyEnterRoom;
	}

	
	public void setNotifyEnterRoom(boolean value)
	{
		this.isNotifyEnterRoom = value;
	}

	
	public boolean isNotifyExitRoom()
	{
		return this.isNotifyExitRoom;
	}

	
	public void setNotifyExitRoom(boolean value)
	{
		this.isNotifyExitRoom = value;
	}

	
	public boolean isNotifyUserLost()
	{
		return this.isNotifyUserLost;
	}

	
	public void setNotifyUserLost(boolean value)
	{
		this.isNotifyUserLost = value;
	}

	
	public RoomRemoveMode getAutoRemoveMode()
	{
		return this.autoRemoveMode;
	}

	
	public void setAutoRemoveMode(RoomRemoveMode autoRemoveMode)
	{
		this.autoRemoveMode = autoRemoveMode;
	}

	
	public ROOM_TYPE getType()
	{
		return this.type;
	}

	
	public void setType(ROOM_TYPE type)
	{
		this.type = type;
	}
	
	/**
	 * Dữ liệu tạm thời dữ liệu
	 * @return
	 */
	public String getTempData()
	{
		return this.tempData;
	}

	
	public void setTempData(String temp)
	{
		this.tempData = temp;
	}
	
	/**
	 * Copy settings from the zone's room settings
	 * @param roomSettings - RoomSettings
	 */
	public void setSettings(ZoneSettings.RoomSettings roomSettings)
	{
		setName(roomSettings.name);
		setMaxPlayers(roomSettings.maxPlayers);
		setMaxSpectators(roomSettings.maxSpectators);
		// Mode and type arrive as strings and are parsed with fallbacks, so a bad configured value
		// leaves a default enum here instead of null or an exception.
		setAutoRemoveMode(RoomRemoveMode.fromString(roomSettings.autoRemoveMode));
		setType(ROOM_TYPE.fromString(roomSettings.type));
		setNotifyEnterRoom(roomSettings.isNotifyEnterRoom);
		setNotifyExitRoom(roomSettings.isNotifyExitRoom);
		setNotifyUserLost(roomSettings.isNotifyUserLost);
		
		// Logs the raw configured mode string, which can differ from the stored mode when the text
		// was unrecognised and fell back to NEVER_REMOVE.
		log.info("maxPlayers: "+roomSettings.maxPlayers
				+" maxSpectators: "+roomSettings.maxSpectators
				+" removeMode: "+roomSettings.autoRemoveMode
				);
	}

}
