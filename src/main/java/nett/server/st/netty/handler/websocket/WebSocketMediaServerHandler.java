/*
 * Handles completed WebSocket handshakes for media zones. Each handshake registers the channel as
 * a session in the inherited session field. The request URI path is split into zone, room and user
 * segments. If the zone exists, is a media zone, and the session count is within the configured
 * maximum, a JSON login request is built and dispatched to the system controller. If the server is
 * over capacity, the client is disconnected instead.
 */
package nett.server.st.netty.handler.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.text.ParseException;

import nett.server.st.AppNettServer;
import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.controller.SystemRequest;
import nett.server.st.controller.system.Login;
import nett.server.st.data.Session;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.message.DataKey;
import nett.server.st.game.message.IRequest;
import nett.server.st.game.message.Request;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketMediaServerHandler extends WebSocketBaseServerHandler {
	private static final Logger log = LoggerFactory.getLogger(WebSocketMediaServerHandler.class);
	public WebSocketMediaServerHandler(SystemController sysController, ExtensionController extController) {
		super(sysController, extController);
	}
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
			WebSocketServerProtocolHandler.HandshakeComplete hsc = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
			// A session is created for every completed handshake, even when the URI names no zone
			// or no login follows.
			session = clientConnect(ctx.channel());
			log.debug("HANDSHAKE_COMPLETE URL: "+hsc.requestUri()+" Session Added: "+session.getId()+" IP: "+session.getIpAddress());
			
			// For "/live/room1/alice", splitting on "/" gives ["", "live", "room1", "alice"], so
			// zone is "live", room is "room1" and user is "alice". For "/live", only the zone is
			// set.
			String zoneConnect = getZoneConnect(hsc.requestUri());
			String roomJoin = getRoomJoin(hsc.requestUri());
			String userJoin = getUserJoin(hsc.requestUri());
			if(!zoneConnect.equals("")) {
				Zone zone = AppNettServer.getInstance().getZoneManager().getZoneByName(zoneConnect);
				if(zone != null && zone.isMedia()) {
					int totalSession = AppNettServer.getInstance().getSessionManager().getCount(); 
					// The check uses <=, so a count equal to maxMediaClient is still accepted.
					if(totalSession <= ConfigServer.maxMediaClient) {
						if(!roomJoin.equals("")) {
							// With no room segment, no login is dispatched, but the session stays
							// connected.
							streamingClientLogin(zoneConnect, roomJoin, userJoin, session);
						} 
					} else {
						clientDisConnect(ctx.channel());
						log.error("Instance Streaming Server is FUll, total CCU: " + totalSession);
					}
				} else if(zone != null && !zone.isMedia()) {
					
				}  else {
					log.info("Bad login request, Zone: " + zoneConnect + " does not exist. Requested by: " + session);
				}
			}
		} else {
			// Other user events are only logged and are not passed further along the pipeline.
			log.info(evt.getClass().getName() + " --- " +evt.toString());
		}
	}
	/**
	 * Index 1 is used because the leading "/" makes element 0 empty. A query string stays attached
	 * to whichever segment is last, so "/live?x=1" yields "live?x=1".
	 */
	private String getZoneConnect(String url) {
		String zone = "";
		String[] req_uri = url.split("\\/");
		if (req_uri.length >= 2) {
			zone = req_uri[1];
		}
		return zone;
	}
	private String getRoomJoin(String url) {
		String room = "";
		String[] req_uri = url.split("\\/");
		if (req_uri.length >= 3) {
			room = req_uri[2];
		}
		return room;
	}
	private String getUserJoin(String url) {
		String user = "";
		String[] req_uri = url.split("\\/");
		if (req_uri.length >= 4) {
			user = req_uri[3];
		}
		return user;
	}
	private void streamingClientLogin(String zone, String room, String user, Session session) {
		JSONObject loginData = new JSONObject();
    	loginData.put(DataKey.ROOM_NAME, room);
    	if(user.equals("")) {
    		// An empty user segment falls back to the session id as the username.
    		user = session.getId();
    	}
    	JSONObject data = new JSONObject();
    	// The zone name sent is the one the zone manager picks from the group named by the URI,
    	// not necessarily the URI segment itself.
    	data.put(Login.KEY_ZONENAME, AppNettServer.getInstance().getZoneManager().getZoneFreeInGroup(zone));
    	data.put(Login.KEY_USERNAME, user);
    	data.put(Login.KEY_PASSWORD, "");
    	data.put(Login.LOGIN_DATA, loginData);
    	try {
    		// A ParseException from building the request is only logged, and the session remains
    		// connected without a login.
    		IRequest request = new Request(ConfigServer.CORE_SYSTEM_CONTROLLER_ID, SystemRequest.Login, data);
    		request.setSender(session);
			dispatchRequestToController(request);
			log.debug(request.toString());
		} catch (ParseException e) {
			log.error("streamingClientLogin error -> "+ e.getMessage());
		} 
	}
}
