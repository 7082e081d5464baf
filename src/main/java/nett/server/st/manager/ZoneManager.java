/*
 * Holds the server's zones in a concurrent map keyed by zone name and builds them from zone
 * definition files in the configuration folder under the working directory. On its first call,
 * init loads every definition file. For each name not already present, createZone builds a GZone,
 * creates its configured rooms through the server API and loads its extension. addZone then stores
 * the zone and dispatches a ZONE_ADDED event. loadNewZone does the same for one named file, and
 * reloadNewExtension replaces the extension of a zone already present.
 */
package nett.server.st.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.game.IAPI;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.GZone;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.entity.ZoneSettings;
import nett.server.st.game.event.GEvent;
import nett.server.st.game.event.GEventParam;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GExtensionException;
import nett.server.st.game.exception.GNullException;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.util.ZoneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneManager {

	private final static Logger log = LoggerFactory
			.getLogger(ZoneManager.class);
	/**
	 * These three collaborators are read from the server singleton once, when the manager is
	 * constructed.
	 */
	private GEventManager eventManager = AppNettServer.getInstance().getEventManager();
	private ExtensionManager extensionManager = AppNettServer.getInstance().
			getExtensionManager();
	private IAPI api = AppNettServer.getInstance().getApi();
	private ConcurrentMap<String, Zone> zones;

	public ZoneManager() {

		// The field has no initializer, so this branch always runs and each manager starts with an
		// empty map.
		if (zones == null)
			zones = new ConcurrentHashMap<String, Zone>();
	}

	/**
	 * The zone is destroyed before it leaves the map; a null zone raises GNullException instead.
	 */
	public void remove(Zone zone) throws GNullException {
		if (zone == null)
			throw new GNullException("Zone is null or does not exist.");

		zone.destroy();
		this.zones.remove(zone.getName());
	}

	/**
	 * Settings from the zone file are wrapped in CreateRoomSettings, and the room is created with
	 * a null owner through the API.
	 */
	public Room createRoom(Zone zone, ZoneSettings.RoomSettings roomSettings)
			throws GException {
		log.info(String.format("Creating room: (Zone %s ) %s", zone.getName(),
				roomSettings.name));
		CreateRoomSettings params = new CreateRoomSettings();
		params.setSettings(roomSettings);

		return api.createRoom(zone, params, null, false,
				null, false, false);
	}

	/**
	 * A room that fails to be created is logged and skipped, so the zone is still built with the
	 * remaining rooms. An extension failure, by contrast, aborts with a GException and no zone is
	 * returned. The extension is loaded only when a class name is configured and not empty.
	 */
	public Zone createZone(ZoneSettings settings) throws GException {
		Zone zone = new GZone(settings);
		// Create Room
		for (ZoneSettings.RoomSettings roomSettings : settings.rooms) {
			try {
				this.createRoom(zone, roomSettings);
			} catch (GException e) {
				log.warn("Error while creating Room: " + roomSettings.name
						+ " -> " + e.getMessage(), e);
			}
		}

		// Load extension
		if (settings.extension != null
				&& settings.extension.className.length() > 0) {
			try {
				extensionManager.loadExtension(settings.extension.fileName,
						settings.extension.className, zone);
				log.info("Zone: " + zone.getName() + " loadded extension:  "
						+ settings.extension.fileName);
			} catch (GExtensionException err) {
				log.error(err.getMessage(), err);
				throw new GException("Extension creation failure: "
						+ settings.extension + " - " + err.getMessage());
			}

		} else {
			log.info("Zone: " + zone.getName() + " loaddes without Extension ");
		}
		return zone;
	}

	/**
	 * Synchronized so the duplicate check and the put cannot interleave. A second zone with the
	 * same name raises GRuntimeException, and the event is dispatched only after the zone is
	 * stored.
	 */
	public synchronized void addZone(Zone zone) {
		if (zones.containsKey(zone.getName()))
			throw new GRuntimeException("Zone already exists: "
					+ zone.getName() + ". Can't add the same zone more than once.");

		this.zones.put(zone.getName(), zone);

		// Dispatch onZoneAdded event
		Map<GEventParam, Object> evtParams = new HashMap<GEventParam, Object>();
		evtParams.put(GEventParam.ZONE, zone);

		eventManager
				.dispatchEvent(new GEvent(GEventType.ZONE_ADDED, evtParams));
	}

	/**
	 * Loads configuration only while the map is empty; any later call just logs the zones already
	 * present.
	 */
	public synchronized void init() throws GException {
		// Zones already loaded: only list them
		if (this.zones.size() > 0) {
			log.info("-------- " + this.zones.size() + " Zones found ----------");
			for (Zone zone : this.zones.values()) {
				log.info(zone.toString());
			}
			return;
		}

		List<ZoneSettings> zoneSettings = loadZonesConfiguration();

		for (ZoneSettings settings : zoneSettings) {
			log.info(String.format(
					"%n%n%s%n" + " >> Zone: %s %n%s%n",
					"------------------------------------------------------------------------------",
					settings.name,
					"------------------------------------------------------------------------------"));

			// A zone whose name is already registered is skipped rather than rebuilt.
			if (getZoneByName(settings.name) != null) {
				log.info("Zone has been exitted in cluster. Load lobby only");
				continue;
			}
			addZone(createZone(settings));
		}
	}

	/**
	 * The given name is appended as-is to the working directory and the configuration folder to
	 * locate one definition file. A zone name that is already registered raises GRuntimeException
	 * before anything is built.
	 */
	public synchronized Zone loadNewZone(String name) throws Exception {
		Zone z = null;
		String path = ConfigServer.ZONE_CONFIG_FOLDER + name;

		String fullPath = System.getProperty("user.dir") + path;
		try {
			File file = ZoneUtils.smallFile(fullPath);
			ZoneSettings settings = ZoneUtils.loadOneZonesConfiguration(file);
			log.info(String
					.format("%n%n%s%n" + " >> Zone: %s %n%s%n",
							"------------------------------------------------------------------------------",
							settings.name,
							"------------------------------------------------------------------------------"));

			if (getZoneByName(settings.name) != null) {
				throw new GRuntimeException("Zone has been exitted in cluster. Load lobby only");
			}

			z = createZone(settings);
			addZone(z);
			return z;
		} catch (IOException | GException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Reads the zone's definition file again but changes only its extension. The old extension is
	 * destroyed by zone name before the new class is loaded. A file with no extension class, or a
	 * zone that is not registered, raises GRuntimeException and leaves the extension untouched.
	 */
	public Zone reloadNewExtension(String name) throws Exception {
		Zone z = null;
		String path = System.getProperty("user.dir")
				+ ConfigServer.ZONE_CONFIG_FOLDER + name;

		try {
			File file = ZoneUtils.smallFile(path);
			ZoneSettings settings = ZoneUtils.loadOneZonesConfiguration(file);
			log.info(String
					.format("%n%n%s%n" + " >> Zone: %s %n%s%n",
							"------------------------------------------------------------------------------",
							settings.name,
							"------------------------------------------------------------------------------"));

			z = getZoneByName(settings.name);
			if (z == null) {
				throw new GRuntimeException("Zone doesn't exit in cluster.");

			}

			// Load extension
			if (settings.extension != null
					&& settings.extension.className.length() > 0) {
				try {
					extensionManager.destroyExtension(z.getName());
					extensionManager.loadExtension(
							settings.extension.fileName,
							settings.extension.className, z);
					log.info("Zone: " + z.getName() + " loadded extension:  "
							+ settings.extension.fileName);
					return z;
				} catch (GExtensionException err) {
					log.error(err.getMessage(), err);
					throw new GException("Extension creation failure: "
							+ settings.extension + " - " + err.getMessage());
				}

			} else {
				throw new GRuntimeException("Zone: " + z.getName()
						+ " loaddes without Extension ");
			}

		} catch (IOException | GException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	public Zone getZoneByName(String name) {
		return this.zones.get(name);
	}

	/**
	 * Linear scan over all zones; the first with a matching id is returned, or null if none
	 * matches.
	 */
	public Zone getZoneById(int id) {
		Zone theZone = null;
		for (Zone zone : this.zones.values()) {
			if (zone.getId() == id) {
				theZone = zone;
				break;
			}
		}
		return theZone;
	}

	public List<Zone> getZoneList() {
		return new ArrayList<Zone>(this.zones.values());
	}

	/**
	 * Collects the names of zones whose group name equals the key, in the map's iteration order.
	 */
	public List<String> getGroupZone(String groupKey) {
		List<String> groupZone = new ArrayList<>();
		List<Zone> lisZone = getZoneList();
		for (Zone z : lisZone) {
			if (z.getGroupName().equals(groupKey))
				groupZone.add(z.getName());
		}
		return groupZone;
	}

	/**
	 * Starts from the zone named after the group key and moves to any group member with the same
	 * or fewer users, so ties go to the later member. An empty map gives an empty string. Example:
	 * if the starting zone has 5 users and the members have 3 and 3, the second member with 3 is
	 * returned.
	 */
	public String getZoneFreeInGroup(String group) {
		String zoneName = "";

		if (zones.size() <= 0)
			return zoneName;

		zoneName = group;
		for (String name : getGroupZone(group)) {

			if (this.getZoneByName(name).getTotalUser() <= this.getZoneByName(zoneName).getTotalUser()) {
				zoneName = name;
			}
		}
		return zoneName;
	}

	/**
	 * Produces one ZoneSettings per definition file found in the folder, in the order ZoneUtils
	 * returns the files.
	 */
	private synchronized List<ZoneSettings> loadZonesConfiguration()
			throws GException {
		String path = System.getProperty("user.dir");
		String configUrl = path + ConfigServer.ZONE_CONFIG_FOLDER;

		List<ZoneSettings> zonesSettings = new ArrayList<>();

		List<File> zoneDefinitionFiles = ZoneUtils
				.getZoneDefinitionFiles(configUrl);
		for (File file : zoneDefinitionFiles) {
			log.info("Loading: " + file.toString());
			ZoneSettings zSetting = ZoneUtils.loadOneZonesConfiguration(file);
			zonesSettings.add(zSetting);
		}

		return zonesSettings;
	}

}
