/*
 * Declares one joinRoom hook; AdminToolLogic answers it with zone files and sessions.
 */
package admin.nett.v2.ilogic;

import nett.server.st.game.entity.User;

public interface ISystemHandler {
	public void joinRoom(User user);
}
