/*
 * Loads admin and user accounts from an XML file under the working directory and serves them for
 * login checks and JSON export. initData must run before any lookup, because both lists start
 * empty and are only filled by loadAccConfiguration, which deserializes the file through XStream
 * into a temporary AccountManager and copies its two lists into this one. Each account is a nested
 * Acc, which gets a per-process numeric id and renders itself, with its data field parsed as JSON,
 * for toJson.
 */
package admin.nett.server.st.entity;

import admin.nett.server.st.AdConfig;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nett.server.st.file.SmallFileReader;
import nett.server.st.game.exception.GException;
import nett.server.st.game.exception.GParseException;
import nett.server.st.game.exception.GRuntimeException;
import nett.server.st.util.Utilities;
import nett.server.st.util.ZoneUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {
    /**
     * Populated by XStream from the elements named after these fields, so renaming either field
     * changes the XML that can be read.
     */
    private List<Acc> admins;
    private List<Acc> users;

	public AccountManager() {
		admins = new LinkedList<Acc>();
		users = new LinkedList<Acc>();
	}
	
	public void initData() throws GException, IOException {
        // READ ACC CONFIG
        String path = System.getProperty("user.dir");
        // The configured path is appended directly to the working directory, so it must start with
        // a separator.
        String accUrl = path + AdConfig.xmlAccountPath;
        File file = ZoneUtils.smallFile(accUrl);

        // Load account
        loadAccConfiguration(file);
	}
	
	/**
	 * Returns the raw file text rather than the parsed accounts; on an IOException it returns an
	 * error sentence in place of the content instead of throwing.
	 */
	public String getAccData() {
		String info = "";
		String path = System.getProperty("user.dir");
		String accUrl = path + AdConfig.xmlAccountPath;
		File accFile = new File(accUrl);
		try {
			info = SmallFileReader.readSmallFile(accFile);
		} catch (IOException ex) {
			info = "ERROR READ ACCOUNT DATA FILE: " + ex.getMessage();
		}
		return info;
	}
	
	public boolean checAdminLogin(String name, String pass) {
		if(getAdmin(name, pass) == null) {
			return false; 
		}
		return true;
	}

	/**
	 * Linear scan returning the first account whose name and pass both match; a null name or pass
	 * never matches and yields null.
	 */
	public Acc getAdmin(String name, String pass) {
		for(Acc acc: admins) {
			if(acc.name.equals(name) && acc.pass.equals(pass)) {
				return acc;
			}
		}
		return null;
	}
	
	public Acc getAdmin(String name) {
		for(Acc acc: admins) {
			if(acc.name.equals(name)) {
				return acc;
			}
		}
		return null;
	}
	
	/**
	 * Searches only the users list, so an admin account cannot log in through this check unless it
	 * is also listed as a user.
	 */
	public boolean checUserLogin(String name, String pass) {
		if(getUser(name, pass) == null) {
			return false; 
		}
		return true;
	}
	
	public Acc getUser(String name, String pass) {
		for(Acc acc: users) {
			if(acc.name.equals(name) && acc.pass.equals(pass)) {
				return acc;
			}
		}
		return null;
	}
	
	private static XStream getAdminsXStreamDefinitions() {
        XStream xstream = new XStream(new DomDriver());
        // The root element "accounts" maps to this class, and "admin" and "user" both map to Acc,
        // so the two element names differ only in which list holds them.
        xstream.alias("accounts", AccountManager.class);
        xstream.alias("admin", Acc.class);
        xstream.alias("user", Acc.class);
        return xstream;
    }

    private AccountManager loadAccConfiguration(File file) throws GException {
        try (FileInputStream inStream = new FileInputStream(file)) {
            XStream xs = getAdminsXStreamDefinitions();
            // XStream builds a separate instance; only its lists are kept, replacing any
            // previously loaded accounts.
            AccountManager accountManager = (AccountManager) xs.fromXML(inStream);
            this.admins = accountManager.admins;
            this.users = accountManager.users;
            return accountManager;

        } catch (FileNotFoundException e) {
            // A missing file is raised as the unchecked GRuntimeException, while other read errors
            // become the checked GException.
            throw new GRuntimeException("Could not locate Zone definition file: " + file.getAbsolutePath());
        } catch (IOException e) {
            throw new GException(e.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("admins", convertLisToArrjson(admins));
        json.put("users", convertLisToArrjson(users));
        return json;
    }

    public static JSONArray convertLisToArrjson(List<Acc> lst) {
        JSONArray jArr = new JSONArray();
        // A null list, as when a list element is absent from the XML, yields an empty array.
        if (lst != null) {
            for (Acc s : lst) {
                try {
                    jArr.put(s.toJson());
                } catch (GParseException e) {
                    System.out.print(e.getMessage());
                }
            }
        }
        return jArr;
    }
    
	/// ACC
	public static final class Acc {
		  /**
		   * Shared by every Acc in the process, so ids start at 0 and keep rising across reloads.
		   */
		  private static final AtomicInteger idGenerator = new AtomicInteger();
	
		  public String name = null;
		  public String pass = null;
		  public String privilege = null;
		  public String role = null;
		  public String data = null;
		  
		  /**
		   * Transient, so it is never read from the XML; getId assigns it lazily, which gives an
		   * id even to an Acc whose constructor did not run.
		   */
		  private transient Integer id;
		  
		  public Acc() {
			  getId();
		  } 
	
		  public Acc(String name, String pass, String privilege, String role, String data) {
		    this();
		    this.name = name;
		    this.pass = pass;
		    this.privilege = privilege;
		    this.role = role;
		    this.data = data;
		  }
		  
		  public int getId()
		  {
		    if (id == null) {
		      id = getUniqueId();
		    }
		    return id.intValue();
		  }
		  
		  private static int getUniqueId() {
		    return idGenerator.getAndIncrement();
		  }
		  
		  public JSONObject toJson() throws GParseException {
		    JSONObject jsonData = Utilities.parseJSON(data);
		    JSONObject json = new JSONObject();
		    json.put("id", getId());
		    json.put("name", name);
		    json.put("pass", pass);
		    json.put("privilege", privilege);
		    json.put("role", role);
		    // The parsed data is stored back as a string indented by 4 spaces, not as a nested
		    // object.
		    json.put("data", jsonData.toString(4));
		    return json;
		  }
	}

	

}
