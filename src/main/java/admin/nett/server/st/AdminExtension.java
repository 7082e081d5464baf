/*
 * Runs the admin side of the server. On init it builds two monitors, creates a permanent admin
 * room that carries an AdminToolLogic, starts a one-thread scheduler that logs memory, CPU, thread
 * and listener details, and registers the event handlers plus each AD_CMD's HTTP and socket
 * handlers. destroy shuts the scheduler down and removes those registrations. The remaining
 * methods build HTML fragments for the web admin page: forms that send GET requests to
 * /adminZone/cmd, with select lists filled from the live zone, room, session and user collections
 * held by AppNettServer's singleton managers. init must run first, because the monitors and the
 * scheduler are only created there.
 */
package admin.nett.server.st;

import admin.nett.server.st.request.ws.sys.AdminDisconnectHandler;
import admin.nett.server.st.request.ws.sys.AdminJoinRoomHandler;
import admin.nett.server.st.request.ws.sys.AdminJoinZoneHandler;
import admin.nett.server.st.request.ws.sys.AdminLoginHandler;
import admin.nett.server.st.request.ws.sys.AdminReadyHandler;
import admin.nett.v2.ilogic.impl.AdminToolLogic;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.data.Session;
import nett.server.st.file.SmallFileReader;
import nett.server.st.game.entity.CreateRoomSettings;
import nett.server.st.game.entity.Room;
import nett.server.st.game.entity.User;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.event.GEventType;
import nett.server.st.game.exception.GCreateRoomException;
import nett.server.st.game.exception.GException;
import nett.server.st.game.extension.GExtensionHTTP;
import nett.server.st.game.scheduler.NamedThreadFactory;
import nett.server.st.netty.core.IServer;
import nett.server.st.util.ZoneUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the HTTP-capable extension base so the same command name can be bound to both an HTTP
 * handler and a socket request handler.
 */
public class AdminExtension extends GExtensionHTTP {
	private static final Logger log = LoggerFactory.getLogger(AdminExtension.class);

    /**
     * Set only in init; the scheduled task reads it on every tick through getSystemInfo.
     */
    private CPUMonitor cpuMonitor;
    private NettMonitor sysMonitor;
    /**
     * Stays null until scheduler() runs, which is why destroy checks it before shutting it down.
     */
    protected ScheduledThreadPoolExecutor scheduledThreadPool;
	
	public CPUMonitor getCpuMonitor() {
		return cpuMonitor;
	}

	public NettMonitor getNettMonitor() {
		return sysMonitor;
	}

	@Override
	public void init() {
		// Both monitors are built before scheduler() starts. The first tick, one second later,
		// calls cpuMonitor.getCpuUsage, so the monitor must already exist.
		cpuMonitor = new CPUMonitor();
		sysMonitor = new NettMonitor();
		createAdminRoom();
		scheduler();
		
		addEventHandler(GEventType.SERVER_READY, AdminReadyHandler.class);
		addEventHandler(GEventType.USER_LOGIN, AdminLoginHandler.class);
		addEventHandler(GEventType.USER_JOIN_ZONE,AdminJoinZoneHandler.class);
		addEventHandler(GEventType.USER_JOIN_ROOM,AdminJoinRoomHandler.class);
		addEventHandler(GEventType.USER_DISCONNECT, AdminDisconnectHandler.class);
		
		
		// A command can have an HTTP handler, a socket handler, both or neither; a null class
		// skips only that one registration.
		for(AD_CMD ad_cmd:AD_CMD.values()){
			if(ad_cmd.getClzzHttp() != null){
				addHTTPRequestHandler(ad_cmd.getCmd(), ad_cmd.getClzzHttp());
			}
			if(ad_cmd.getClzzWSocket() != null){
				addRequestHandler(ad_cmd.getCmd(), ad_cmd.getClzzWSocket());
			}
		}
	}

	@Override
	public void destroy() {
		// shutdown stops any further periodic runs of the logging task, since that is the
		// executor's default policy for periodic tasks, and lets a tick that is already running
		// finish.
		if(scheduledThreadPool != null){
			scheduledThreadPool.shutdown();
		}
		removeEventHandler(GEventType.SERVER_READY);
		removeEventHandler(GEventType.USER_LOGIN);
		removeEventHandler(GEventType.USER_JOIN_ZONE);
		removeEventHandler(GEventType.USER_DISCONNECT);
		removeEventHandler(GEventType.USER_JOIN_ROOM);
	
		
		// Both the HTTP and the socket handler are removed for every command, even when init
		// registered only one of them.
		for(AD_CMD ad_cmd:AD_CMD.values()){
			removeHTTPRequestHandler(ad_cmd.getCmd());
			removeRequestHandler(ad_cmd.getCmd());
		}
	}
	
	private void scheduler(){
		NamedThreadFactory factory = new NamedThreadFactory("SCHEDULE_ADMIN");
		// One core thread runs the ticks one after another. With fixed-rate scheduling, a tick
		// that runs long delays the next one instead of overlapping it.
		scheduledThreadPool = new ScheduledThreadPoolExecutor(1, factory);
		// The first run comes after 1 second, then every AdConfig.timerRefresh seconds. For
		// example, a value of 30 gives runs at 1, 31, 61 seconds and so on.
		scheduledThreadPool.scheduleAtFixedRate(
				new Runnable() {
					@Override
					public void run() {
						log.info("System info: " + getSystemInfo());
						// Each of the four listener getters is null-checked, so only the listeners
						// that return an instance are logged on a tick.
						IServer server = AppNettServer.getInstance().getServerHttp();
			    		if(server != null){
			    			log.info("ServerHttp: " + server.showAdminTool());
			    		}
			    		server = AppNettServer.getInstance().getSSLServerHttp();
			    		if(server != null){
			    			log.info("SSLServerHttp: " + server.showAdminTool());
			    		}
			    		server = AppNettServer.getInstance().getServerWebsocket();
			    		if(server != null){
			    			log.info("ServerWebsocket: " + server.showAdminTool());
			    		}
			    		server = AppNettServer.getInstance().getSSLServerWebsocket();
			    		if(server != null){
			    			log.info("SSLServerWebsocket: " + server.showAdminTool());
			    		}
		    			// Per-zone detail is logged only for adminLevel values below LEVEL_SERVER;
		    			// the level is passed through to Zone.getInfo.
		    			if(AdConfig.adminLevel < AdConfig.LEVEL_SERVER){
		    				getAllZoneInfo(AdConfig.adminLevel);
		    			}
					}
				}
				, 
				1, AdConfig.timerRefresh, TimeUnit.SECONDS
		);
	}
	

	/**
	 * Memory figures are Runtime byte counts divided by 1024, so they are in kilobytes. Used
	 * memory is total minus free: with 512 MB total and 128 MB free, 384 × 1024 = 393216 is
	 * logged.
	 */
	private String getSystemInfo() {
		String info = AdConfig.CRLF;
		info +=" FREE MEMORY: " +Runtime.getRuntime().freeMemory() / 1024 +AdConfig.CRLF;
		info +=" MAX MEMORY: " +Runtime.getRuntime().maxMemory() / 1024 +AdConfig.CRLF;
		info +=" USED MEMORY: " +(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 +AdConfig.CRLF;
		info +=" CPU: " +cpuMonitor.getCpuUsage() +AdConfig.CRLF;
		// The count covers all live threads in the JVM, including the scheduler's own thread.
		info +=" THREAD: " + ManagementFactory.getThreadMXBean().getThreadCount();
		return info;
	}
	
	/**
	 * Appends each zone's getInfo output for the given level into one string, so each tick writes
	 * a single log entry for all zones.
	 */
	private void getAllZoneInfo(int adminLevel){
		String info = AdConfig.CRLF;
		for(Zone z:getALLZone()){
			info += z.getInfo(adminLevel);
		}
		log.info(info);
	}
	
	private List<Zone> getALLZone(){
		return AppNettServer.getInstance().getZoneManager().getZoneList();
	}
	
	public List<Session> getALLSession(){
		return AppNettServer.getInstance().getSessionManager().getAll();
	}
	
	/**
	 * Each key embeds the zone id as well as its name. JSONObject.put replaces an existing key, so
	 * zones with distinct ids each keep their own entry.
	 */
	public JSONObject htmlAllZoneInfo(){
		JSONObject joAll = new JSONObject();
		for(Zone z:getALLZone()){
			joAll.put("---- ZONE ID: " +z.getId() +" -- NAME: " +z.getName() +" ---- ", z.toJsonFull(0));
		}
		return joAll;
	}
	
	/**
	 * The separator lines are added even when a listener is null, so the text always holds three
	 * separators between four slots, some of them possibly empty.
	 */
	public String getAllServerInfo(){
		String info = AdConfig.CRLF;
		IServer server = AppNettServer.getInstance().getServerHttp();
		if(server != null){
			info +="ServerHttp: " +server.showAdminTool();
		}
		info +=AdConfig.CRLF + "===========================================" + AdConfig.CRLF;
		
		server = AppNettServer.getInstance().getSSLServerHttp();
		if(server != null){
			info +="SSLServerHttp: " +server.showAdminTool();
		}
		info +=AdConfig.CRLF + "===========================================" + AdConfig.CRLF;
		
		server = AppNettServer.getInstance().getServerWebsocket();
		if(server != null){
			info +="ServerWebsocket: " +server.showAdminTool();
		}
		info +=AdConfig.CRLF + "===========================================" + AdConfig.CRLF;
		
		server = AppNettServer.getInstance().getSSLServerWebsocket();
		if(server != null){
			info +="SSLServerWebsocket: " +server.showAdminTool();
		}
		return info;
	}
	
	/**
	 * Builds a room named AdConfig.adminRoom in this extension's parent zone. It allows 10 players
	 * and 10 spectators, sends enter and exit notifications, and is never auto-removed.
	 */
	private void createAdminRoom(){
        CreateRoomSettings rSetting = new CreateRoomSettings();
    	rSetting.setName(AdConfig.adminRoom);
        rSetting.setMaxSpectators(10);
        rSetting.setMaxPlayers(10);
        rSetting.setNotifyEnterRoom(true);
        rSetting.setNotifyExitRoom(true);
        rSetting.setAutoRemoveMode(CreateRoomSettings.RoomRemoveMode.NEVER_REMOVE);
        try {
			Room roomAdmin = AppNettServer.getInstance().getApi().createRoom(getParentZone(), rSetting, null, false, null, false, true);
			// The logic is attached only after createRoom returns; if GCreateRoomException is
			// thrown, the error is logged and no logic is stored. The property key is the class
			// object, the same key getLogic reads with.
			roomAdmin.setProperty(AdminToolLogic.class, new AdminToolLogic(this, roomAdmin));
		} catch (GCreateRoomException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Returns whatever was stored under the AdminToolLogic.class key, cast to that type.
	 */
	public static AdminToolLogic getLogic(Room room) {
        return (AdminToolLogic) room.getProperty(AdminToolLogic.class);
    }
	
	/**
	 * Looks up a single session by its id through the session manager and hands it to the API's
	 * disconnect.
	 */
	public void disconnectSessionById(String ssId){
		Session ss = AppNettServer.getInstance().getSessionManager().getById(ssId);
		getApi().disconnect(ss);
	}
	
	/**
	 * Several sessions can share a name, and each one found is disconnected; an empty result
	 * disconnects nothing.
	 */
	public void disconnectSessionByName(String ssName){
		List<Session> sss = AppNettServer.getInstance().getSessionManager().getByName(ssName);
		for(Session ss:sss){
			getApi().disconnect(ss);
		}
	}
	
	//------------------------- PAGE WEB ADMIN --------------------------------
	public String htmlPageAdmin(){
		// Stays empty if reading the page file fails, so callers then get an empty page instead of
		// an exception.
		String info = "";
		// A relative webAdminPath is resolved against the process working directory.
		File configFile = new File(AdConfig.webAdminPath);
		try {
			info = SmallFileReader.readSmallFile(configFile);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return info;
	}
	/**
	 * Lists the zone definition files under the working directory plus
	 * ConfigServer.ZONE_CONFIG_FOLDER and uses each file name as an option value. If GException is
	 * thrown, the select is closed with no options.
	 */
	private String htmlListZoneFileName(){
		String html = "<select name='zone' size='10'>";
		try {
			List<File> lf = ZoneUtils.getZoneDefinitionFiles(System.getProperty("user.dir") + ConfigServer.ZONE_CONFIG_FOLDER);
			for(File file:lf){
		        html += "<option value='" +file.getName() +"'>" +file.getName() +"</option>";
			}
		} catch (GException e) {
			log.error(e.getMessage(), e);
		}
        html +="</select>";
        return html;
	}
	/**
	 * Skips the zone named AdConfig.adminZone, so forms built from this list cannot select the
	 * admin zone.
	 */
	private String htmlListZoneName(){
		String html = "<select name='zone' size='10'>";
		for(Zone z:getALLZone()){
			if(!z.getName().equals(AdConfig.adminZone)){
		        html += "<option value='" +z.getName() +"'>" +z.getName() +"</option>";
			}
		}
        html +="</select>";
        return html;
	}
	/**
	 * Escapes the five HTML-special characters, so values are safe to put inside single-quoted
	 * attributes and element text. For example, a<b'c becomes a&lt;b&#39;c. A null value is
	 * rendered as the text "null".
	 */
	private static String escapeHtml(Object value){
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Flattens the rooms of every non-admin zone into one list. Each option's value is the room
	 * name and its label is the room's toString, both escaped.
	 */
	private String htmlListRoomName(){
		String html = "<select name='room' size='15'>";
		for(Zone zone:getALLZone()){
			if(!zone.getName().equals(AdConfig.adminZone)){
				for(Room r:zone.getRoomList()){
			        html += "<option value='" +escapeHtml(r.getName()) +"'>" +escapeHtml(r.toString()) +"</option>";
				}
			}
		}
        html +="</select>";
        return html;
	}
	/**
	 * The field is named 'id' and each option's value is a session id, which is what the
	 * disconnect-session form submits.
	 */
	private String htmlListSSName(){
		String html = "<select name='id' size='30'>";
		for(Session ss:getALLSession()){
		        html += "<option value='" +escapeHtml(ss.getId()) +"'>" +escapeHtml(ss.toString()) +"</option>";
		}
        html +="</select>";
        return html;
	}
	/**
	 * Unlike the zone and room lists, this applies no admin-zone filter, so users of every zone
	 * appear.
	 */
	private String htmlListUserName(){
		String html = "<select name='user' size='30'>";
		for(Zone zone:getALLZone()){
			for(User u:zone.getUserManager().getAllUsers()){
		        html += "<option value='" +escapeHtml(u.getName()) +"'>" +escapeHtml(u.toString()) +"</option>";
			}
		}
        html +="</select>";
        return html;
	}
	// ZONE FILE
	public String htmlFrmReloadExtension(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.RELOAD_EXT_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneFileName() +"<br>";
	    html += "<button type='submit'>Reload Extension Zone</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmAddZone(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.ADD_ZONE_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneFileName() +"<br>";
	    html += "<button type='submit'>Add Zone</button>";
	    html += "</form>";
		return html;
	}
	
	// ZONE NAME
	public String htmlFrmRemoveZone(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.REMOVE_ZONE_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Remove Zone</button>";
	    html += "</form>";
		return html;
	}
	
	// ROOM NAME
	public String htmlFrmAddRoom(){
	    String html = " ";
	    html += "<form enctype='application/json' action='/" +AdConfig.adminZone +"/" +AD_CMD.ADD_ROOM_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<input type='text' name='room' placeholder='input room name'> <br>";
	    html += "<button type='submit'>Add Room</button>";
	    html += "</form>";
		return html;
	}
	
	/**
	 * The room list covers all zones and does not depend on the selected zone, so the zone and the
	 * room are chosen separately.
	 */
	public String htmlFrmRemoveRoom(){
	    String html = " ";
	    html += "<form enctype='application/json' action='/" +AdConfig.adminZone +"/" +AD_CMD.REMOVE_ROOM_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += htmlListRoomName() +"<br>";
	    html += "<button type='submit'>Remove Room</button>";
	    html += "</form>";
		return html;
	}
	
	// ZONE MESSAGE
	
	public String htmlFrmPubMessZone(){
	    String html = " ";
	    html += "<form enctype='application/json' action='/" +AdConfig.adminZone +"/" +AD_CMD.PUBLIC_MESSAGE_ZONE_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<input type='text' name='cmd' placeholder='input cmd'> <br>";
	    html += "<textarea name='mess' placeholder='input message' rows='10' cols='30'></textarea> <br>";
	    html += "<button type='submit'>Send Public Message to Zone</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmPubMessRoom(){
	    String html = " ";
	    html += "<form enctype='application/json' action='/" +AdConfig.adminZone +"/" +AD_CMD.PUBLIC_MESSAGE_ROOM_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += htmlListRoomName() +"<br>";
	    html += "<input type='text' name='cmd' placeholder='input cmd'> <br>";
	    html += "<textarea name='mess' placeholder='input message' rows='10' cols='30'></textarea> <br>";
	    html += "<button type='submit'>Send Public Message to Room</button>";
	    html += "</form>";
		return html;
	}
	
	// USER MESSAGE
	public String htmlFrmPrivateMess(){
	    String html = " ";
	    html += "<form enctype='application/json' action='/" +AdConfig.adminZone +"/" +AD_CMD.PRIVATE_MESSAGE_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += htmlListUserName() +"<br>";
	    html += "<input type='text' name='cmd' placeholder='input cmd'> <br>";
	    html += "<textarea name='mess' placeholder='input message' rows='10' cols='30'></textarea> <br>";
	    html += "<button type='submit'>Send Private Message</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStartExt(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.START_EXT_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Start Extension</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStopExt(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.STOP_EXT_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Stop Extension</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmDisconectSS(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.DISCONNECT_SESSION_REQ.getCmd() +"' method='get'>";
	    html += htmlListSSName() +"<br>";
	    html += "<button type='submit'>Disconect Session</button>";
	    html += "</form>";
		return html;
	}
	public String htmlFrmDisconectUser(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.DISCONNECT_USER_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += htmlListUserName() +"<br>";
	    html += "<button type='submit'>Disconect User</button>";
	    html += "</form>";
		return html;
	}
	
	/**
	 * Builds the base URL from the configured ip, then replaces it with the local host address. If
	 * the lookup throws, the configured ip is kept.
	 */
	public String htmlAdminMenu(JSONObject joFilter){
	    String html = " ";
	    String url =  "http://" +ConfigServer.ipHttp +":" +ConfigServer.portHttp +"/" +AdConfig.adminZone +"/";
	    try {
			url = "http://" +InetAddress.getLocalHost().getHostAddress() +":" +ConfigServer.portHttp +"/" +AdConfig.adminZone +"/";
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Links appear in enum declaration order, and only for commands whose name is a key in
		// joFilter. Each link's tooltip shows the command's HTTP handler class name.
		for(AD_CMD ad_cmd:AD_CMD.values()){
			if(joFilter.has(ad_cmd.getCmd())){
				html += "<a href='" +url +ad_cmd.getCmd() +"' target='_blank' title='" +ad_cmd.getClzzHttp().getName() +"'>" +ad_cmd.getCmd() +"</a> <br>";
		    }
		}
		 return html;
	}
	
	/**
	 * Adds two options per non-admin zone, whose values are full paths. For a zone named z1 the
	 * values are /z1/ followed by AD_START_DEALER, and /z1/ followed by AD_STOP_DEALER.
	 */
	private String htmlListCMDDealerName(){
String html = "<select name='zone' id='zoneid' size='20'>";
		for(Zone z:getALLZone()){
			if(!z.getName().equals(AdConfig.adminZone)){
				String cmdStart = "/" +z.getName() +"/" +AdConfig.AD_START_DEALER;
		        String cmdStop = "/" +z.getName() +"/" +AdConfig.AD_STOP_DEALER;
		        html += "<option value='" +cmdStart +"'>" +z.getName() +" : " +AdConfig.AD_START_DEALER +"</option>";
		        html += "<option value='" +cmdStop +"'>" +z.getName() +" : " +AdConfig.AD_STOP_DEALER +"</option>";
			}
		}
        html +="</select>";
        return html;
	}
	
	public String htmlStartStopDealerGame(){
	    String html = " ";
	    // The inline script copies the selected option's path into the form action just before
	    // submit. The request therefore goes straight to the chosen zone's path instead of the '/'
	    // placeholder.
	    html += "<script type='text/javascript'> function get_action(form) { var e = document.getElementById('zoneid');var value = e.options[e.selectedIndex].value;form.action = value; } </script>";
	    html += "<form action='/' onsubmit='get_action(this);' method='get'>";
	    html += htmlListCMDDealerName() +"<br>";
	    html += "<button type='submit'>Start Stop Dealer</button>";
	    html += "</form>";
		return html;
	}
	
	/**
	 * Unlike htmlStartStopDealerGame, this form goes through the admin zone's START_DEALER_REQ
	 * command and passes the zone as a parameter.
	 */
	public String htmlFrmStartDealerGame(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.START_DEALER_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Start Dealer Game</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStopDealerGame(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.STOP_DEALER_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Stop Dealer Game</button>";
	    html += "</form>";
		return html;
	}
	
	/**
	 * The 'mess' textarea carries the pending draw numbers together with the selected zone.
	 */
	public String htmlFrmForceUpdPendingGame(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.FORCE_UPD_PENDING_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<textarea name='mess' placeholder='input drawNo pending' rows='10' cols='30'></textarea> <br>";
	    html += "<button type='submit'>Force Update Pending</button>";
	    html += "</form>";
		return html;
	}
	
	/**
	 * This form and the start and stop forms that follow share one pattern: a zone select sent to
	 * a single admin command, with no other fields.
	 */
	public String htmlFrmStartRabbitMQ(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.START_RABBITMQ_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Start RabbitMQ</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStopRabbitMQ(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.STOP_RABBITMQ_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Stop RabbitMQ</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmViewGameServer(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.VIEW_INFO_SERVER_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>View Info Server</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmViewInfoFFMPEG(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.MEDIA_INFO_FFMPEG_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>View Info FFMPEG</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStartFFMPEG(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.MEDIA_START_FFMPEG_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Start FFMPEG</button>";
	    html += "</form>";
		return html;
	}
	
	public String htmlFrmStopFFMPEG(){
	    String html = " ";
	    html += "<form action='/" +AdConfig.adminZone +"/" +AD_CMD.MEDIA_STOP_FFMPEG_REQ.getCmd() +"' method='get'>";
	    html += htmlListZoneName() +"<br>";
	    html += "<button type='submit'>Stop FFMPEG</button>";
	    html += "</form>";
		return html;
	}
}
