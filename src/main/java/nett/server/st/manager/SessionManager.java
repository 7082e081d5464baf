/*
 * Holds sessions in a concurrent map keyed by session id. Lookups by name or by node id scan every
 * stored session and return a new list, which is empty when nothing matches. add rejects a session
 * whose id is already present by throwing GRuntimeException, and both remove forms ignore unknown
 * ids.
 */
package nett.server.st.manager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nett.server.st.data.Session;
import nett.server.st.game.exception.GRuntimeException;

public class SessionManager {
	
	private ConcurrentMap<String, Session> sessionById = new ConcurrentHashMap<>();
	
	public boolean containsId(String ssId) {
		return sessionById.containsKey(ssId);
	}
	
	public Session getById(String ssId) {
		return sessionById.get(ssId);
	}

	public List<Session> getByName(String name) {
		List<Session> lss = new LinkedList<>();
		for (Session ss : sessionById.values()) {
			// Every stored session needs a non-null name, and in getByNodeId a non-null node id,
			// or the scan throws.
			if (ss.getName().equals(name)) {
				lss.add(ss);
			}
		}
		return lss;
	}
	
	public List<Session> getByNodeId(String nodeId) {
		List<Session> lss = new LinkedList<>();
		for (Session ss : sessionById.values()) {
			if (ss.getNodeId().equals(nodeId)) {
				lss.add(ss);
			}
		}
		return lss;
	}
	
	public void add(Session session) throws GRuntimeException {
		if (containsId(session.getId()))
			throw new GRuntimeException("Can't add session: " + session.getId() + " - " + session.getName() + " - Already exists in Server!");
		
		sessionById.put(session.getId(), session);
	}
	
	public void remove(String ssId) {
		sessionById.remove(ssId);
	}
	public void remove(Session ss) {
		sessionById.remove(ss.getId());
	}
	
	/**
	 * Returns a copy, so later adds or removes do not change the returned list.
	 */
	public List<Session> getAll() {
		return new ArrayList<>(sessionById.values());
	}
	
	public int getCount() {
		return sessionById.values().size();
	}
}
