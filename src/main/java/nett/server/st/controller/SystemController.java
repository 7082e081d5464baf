/*
 * Turns each queued system request id into a command object and runs it. A static table maps ids
 * to command class names. processRequest creates the class by reflection on first use. With
 * caching on, it keeps one instance per id, which all worker threads share. A command runs only
 * when its validate returns true.
 */
package nett.server.st.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nett.server.st.controller.system.CreateOrJoinRoom;
import nett.server.st.controller.system.CreateRoom;
import nett.server.st.controller.system.JoinRoom;
import nett.server.st.controller.system.LeaveRoom;
import nett.server.st.controller.system.Login;
import nett.server.st.controller.system.Logout;
import nett.server.st.controller.system.UserPing;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.game.message.IRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles System requests such as Login, Join / Part Room etc...
 *
 */
public class SystemController extends AbstractController {
	private static final Logger log = LoggerFactory.getLogger(SystemController.class);

	/**
	 * Filled once in the static block and only read afterwards; ids with no entry, such as
	 * CallExtension, get no command.
	 */
	private static final Map<Integer, String> commandMap = new HashMap<Integer, String>();
	private Map<Integer, IControllerCommand> commandCache;
	private boolean useCache = true;

	static {
		commandMap.put(SystemRequest.Login, Login.class.getName());
		commandMap.put(SystemRequest.Logout, Logout.class.getName());

		commandMap.put(SystemRequest.CreateRoom, CreateRoom.class.getName());
		commandMap.put(SystemRequest.CreateOrJoinRoom, CreateOrJoinRoom.class.getName());

		commandMap.put(SystemRequest.JoinRoom, JoinRoom.class.getName());
		commandMap.put(SystemRequest.LeaveRoom, LeaveRoom.class.getName());
		commandMap.put(SystemRequest.OnUserPing, UserPing.class.getName());
	}
	
	public void init() {
		super.init();
		// Created in init, so processRequest relies on init having run. It is a ConcurrentHashMap
		// because every worker thread reads and writes it.
		commandCache = new ConcurrentHashMap<Integer, IControllerCommand>();
	}
	@Override
	public void destroy() {
		super.destroy();
	}

	
	public void processRequest(IRequest request) throws Exception {
		IControllerCommand command = null;

		int reqId = request.getId();

		// GET COMMAND CLASS
		if (useCache) {
			command = commandCache.get(reqId);
			if (command == null) {
				command = getCommand(reqId);
				if (command != null) {
					// Failed lookups are not cached, so an unknown id repeats the reflection
					// attempt and the warning on every request.
					commandCache.put(reqId, command);
				}else {
					log.warn("IControllerCommand instantiate class reqId:" + reqId + " is Null");
				}
			}
		} else {
			command = getCommand(reqId);
		}

		// EXECUTE COMMAND
		if (command != null && command.validate(request)) {
				try {
					command.execute(request);
				}catch(GRuntimeException re) {
					log.error("GRuntimeException:" + re.getMessage());
				}
		}
	}

	/**
	 * reqId arrives as an autoboxed Integer, which matches the map's key type. The class needs a
	 * public no-argument constructor. The method returns null when the id has no mapping or
	 * creating the instance fails.
	 */
	private IControllerCommand getCommand(Object reqId) {
		IControllerCommand command = null;
		
		String className = commandMap.get(reqId);
		if (className != null) {
			try {
				Class clazz = Class.forName(className);
				command = (IControllerCommand) clazz.newInstance();
			} catch (Exception err) {
				log.error("Could not dynamically instantiate class: " + className + ", Error: " + err, err);
			}
		} else {
			log.warn("Cannot find a controller command for request ID: " + reqId);
		}
		return command;
	}
}
