/*
 * Mutable holder for one room's fields; only the id is fixed at construction, and nothing here
 * checks the values set.
 */
package nett.server.st.data;

/**
 * The plain data of a room: id, name, owner, the name of its zone and its capacity.
 */
public class RoomData {

	private final long id;
	/**
	 * Text fields start as empty strings rather than null, and both capacities start at 0 until
	 * set.
	 */
	private String name = "";
	private String owner = "";
	private String zone = "";
	private int maxPlayer;
	private int maxSpectators;

	public RoomData(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads the field that setOwner writes; the two names differ but share one value.
	 */
	public String getRoomOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public int getMaxPlayer() {
		return maxPlayer;
	}

	public void setMaxPlayer(int maxPlayer) {
		this.maxPlayer = maxPlayer;
	}

	public int getMaxSpectators() {
		return maxSpectators;
	}

	public void setMaxSpectators(int maxSpectators) {
		this.maxSpectators = maxSpectators;
	}
}
