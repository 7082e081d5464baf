/*
 * Declares the admin operations on zones, rooms, zone extensions, sessions and server-wide data.
 * Each method takes the requesting User, to whom the implementation sends its reply. Zones are
 * named by string, rooms by zone name plus ID or name, and users by name or session ID. Operations
 * that load, start, stop or reload state declare checked exceptions, so callers must handle those
 * failures.
 */
package admin.nett.v2.ilogic;

import java.io.IOException;

import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GNullException;

public interface IExtensionHandler {
	public void getZoneInfo(User user, String zoneName);
	public void removeZone(User user, String zoneName) throws GNullException;
	public void addZone(User user, String zoneName) throws Exception;
	public void getUserListOfRoom(User user, String zoneName, long roomID);
	public void getUserListOfZone(User user, String zoneName);
	public void startExt(User user, String zoneName) throws Exception; 
	public void stopExt(User user, String zoneName) throws Exception;
	public void reloadExt(User user, String zoneName) throws Exception;
	public void removeRoom(User user, String zoneName, long roomID);
	public void addRoom(User user, String zoneName, String roomName) throws Exception;
	public void disSession(User user, String ssID);
	public void disUserOfZone(User user, String zoneName, String userName);
	public void disUserOfRoom(User user, String zoneName, long roomID, String userName);
	public void getServersProtocolInfo(User user);
	public void getServerPropConfigInfo(User user);
	public void updateAccountManager(User user) throws GException, IOException;
	public void updateBanManager(User user);
	public void runtimeStatistics(User user);
	
}
