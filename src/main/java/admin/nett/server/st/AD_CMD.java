/*
 * Maps each admin command string to the handler classes that serve it: one for HTTP and one for
 * WebSocket. Each constant passes a command literal and two classes to the constructor, and the
 * getters return them unchanged. A null class means that transport has no handler for the command.
 * Among the V2 entries, none has an HTTP handler and only userlist and statistics have a WebSocket
 * one. The list ends with the "*" entry, which is bound to the error handler.
 */
package admin.nett.server.st;

import admin.nett.server.st.request.http.ext.AddRoomHttpRequest;
import admin.nett.server.st.request.http.ext.AddZoneHttpRequest;
import admin.nett.server.st.request.http.ext.DisconnectSessionHttpRequest;
import admin.nett.server.st.request.http.ext.DisconnectUserHttpRequest;
import admin.nett.server.st.request.http.ext.ErrorHttpRequest;
import admin.nett.server.st.request.http.ext.FaviconHttpRequesr;
import admin.nett.server.st.request.http.ext.GetAdminHtmlRequest;
import admin.nett.server.st.request.http.ext.GetConfigInfoHttpRequest;
import admin.nett.server.st.request.http.ext.GetServerInfoHttpRequest;
import admin.nett.server.st.request.http.ext.GetZoneInfoHttpRequest;
import admin.nett.server.st.request.http.ext.PrivateMessageHttpRequest;
import admin.nett.server.st.request.http.ext.PublicMessageRoomHttpRequest;
import admin.nett.server.st.request.http.ext.PublicMessageZoneHttpRequest;
import admin.nett.server.st.request.http.ext.ReloadExtensionZoneHttpRequest;
import admin.nett.server.st.request.http.ext.RemoveRoomHttpRequest;
import admin.nett.server.st.request.http.ext.RemoveZoneHttpRequest;
import admin.nett.server.st.request.http.ext.StartExtensionHttpRequest;
import admin.nett.server.st.request.http.ext.StopExtensionHttpRequest;
import admin.nett.server.st.request.http.ext.UpdAccDataHttpRequest;
import admin.nett.server.st.request.http.ext.UpdBanDataHttpRequest;
import admin.nett.server.st.request.http.ext.game.ForceUpdatePendingHttpRequest;
import admin.nett.server.st.request.http.ext.game.PageIndexStartStopDealerGame;
import admin.nett.server.st.request.http.ext.game.StartDealerGameHttpRequest;
import admin.nett.server.st.request.http.ext.game.StartRabbitMQGameHttpRequest;
import admin.nett.server.st.request.http.ext.game.StopDealerGameHttpRequest;
import admin.nett.server.st.request.http.ext.game.StopRabbitMQGameHttpRequest;
import admin.nett.server.st.request.http.ext.game.ViewInfoGameServerHttpRequest;
import admin.nett.server.st.request.http.ext.media.InfoFFMPEGHttpRequest;
import admin.nett.server.st.request.http.ext.media.StartFFMPEGHttpRequest;
import admin.nett.server.st.request.http.ext.media.StopFFMPEGHttpRequest;
import admin.nett.server.st.request.http.ext.mobile.ControlZoneMobileHttpRequest;
import admin.nett.server.st.request.ws.ext.ExtReloadRequest;
import admin.nett.server.st.request.ws.ext.ExtStartRequest;
import admin.nett.server.st.request.ws.ext.ExtStopRequest;
import admin.nett.server.st.request.ws.ext.RoomAddRequest;
import admin.nett.server.st.request.ws.ext.RoomRemoveRequest;
import admin.nett.server.st.request.ws.ext.RuntimeStatisticsRequest;
import admin.nett.server.st.request.ws.ext.ServerInfoRequest;
import admin.nett.server.st.request.ws.ext.ServerPropConfigReques;
import admin.nett.server.st.request.ws.ext.SessionDisconnectRequest;
import admin.nett.server.st.request.ws.ext.UpdAccDataRequest;
import admin.nett.server.st.request.ws.ext.UpdBanDataRequest;
import admin.nett.server.st.request.ws.ext.UserDisconnectRequest;
import admin.nett.server.st.request.ws.ext.UserListRequest;
import admin.nett.server.st.request.ws.ext.ZoneAddRequest;
import admin.nett.server.st.request.ws.ext.ZoneInfoRequest;
import admin.nett.server.st.request.ws.ext.ZoneRemoveRequest;

import nett.server.st.game.extension.BaseClientRequestHandler;
import nett.server.st.game.extension.BaseHTTPClientRequestHandler;

/**
 * Store list of command
 */
public enum AD_CMD
{
    /**
     * These three V2 entries carry no handler for either transport, so both getters return null
     * for them and any caller using the class has to handle that.
     */
    V2_JWT_TOKEN("jwt", null, null),
    V2_ZONE_CONFIG("zconfig", null, null),
    V2_SESSION_LIST("sessionlist", null, null),
    /**
     * userlist and statistics are the only V2 commands with a handler, and it exists only on the
     * WebSocket side.
     */
    V2_USER_LIST("userlist", null, UserListRequest.class),
    V2_STATISTICS("statistics", null, RuntimeStatisticsRequest.class),

    /**
     * Unlike every other command string, this one keeps a leading slash, matching the raw path
     * browsers request for a tab icon.
     */
    ADMIN_FAVICON_REQ("/favicon.ico", FaviconHttpRequesr.class, null),
    ADMIN_HTML_REQ("admin.html", GetAdminHtmlRequest.class, null),

    /**
     * From here down to UPDATE_ACC_DATA_REQ most commands have both an HTTP and a WebSocket
     * handler; the three message commands are HTTP-only.
     */
    ZONE_INFO_REQ("zone_info", GetZoneInfoHttpRequest.class, ZoneInfoRequest.class),
    SERVER_INFO_REQ("server_info", GetServerInfoHttpRequest.class, ServerInfoRequest.class),
    CONFIG_INFO_REQ("config_info", GetConfigInfoHttpRequest.class, ServerPropConfigReques.class),
    DISCONNECT_SESSION_REQ("dis_session", DisconnectSessionHttpRequest.class, SessionDisconnectRequest.class),
    DISCONNECT_USER_REQ("dis_user", DisconnectUserHttpRequest.class, UserDisconnectRequest.class),
    ADD_ZONE_REQ("add_zone", AddZoneHttpRequest.class, ZoneAddRequest.class),
    REMOVE_ZONE_REQ("remove_zone", RemoveZoneHttpRequest.class, ZoneRemoveRequest.class),
    RELOAD_EXT_REQ("reload_extension", ReloadExtensionZoneHttpRequest.class, ExtReloadRequest.class),
    STOP_EXT_REQ("stop_extension", StopExtensionHttpRequest.class, ExtStopRequest.class),
    START_EXT_REQ("start_extension", StartExtensionHttpRequest.class, ExtStartRequest.class),
    ADD_ROOM_REQ("add_room", AddRoomHttpRequest.class, RoomAddRequest.class),
    REMOVE_ROOM_REQ("remove_room", RemoveRoomHttpRequest.class, RoomRemoveRequest.class),
    PRIVATE_MESSAGE_REQ("private_message", PrivateMessageHttpRequest.class, null),
    PUBLIC_MESSAGE_ZONE_REQ("public_message_zone", PublicMessageZoneHttpRequest.class, null),
    PUBLIC_MESSAGE_ROOM_REQ("public_message_room", PublicMessageRoomHttpRequest.class, null),
    UPDATE_BAN_DATA_REQ("update_ban_data", UpdBanDataHttpRequest.class, UpdBanDataRequest.class),
    UPDATE_ACC_DATA_REQ("update_acc_data", UpdAccDataHttpRequest.class, UpdAccDataRequest.class),

    /**
     * The view_info_server string and the @-prefixed strings below are the same literals as the
     * AD_* constants in AdConfig, so renaming one side without the other leaves them out of step.
     */
    VIEW_INFO_SERVER_REQ("view_info_server", ViewInfoGameServerHttpRequest.class, null),
    START_STOP_DEALER_REQ("start_stop_dealer", PageIndexStartStopDealerGame.class, null),
    START_DEALER_REQ("@startDealer", StartDealerGameHttpRequest.class, null),
    STOP_DEALER_REQ("@stopDealer", StopDealerGameHttpRequest.class, null),
    FORCE_UPD_PENDING_REQ("@forceUpdatePending", ForceUpdatePendingHttpRequest.class, null),
    START_RABBITMQ_REQ("@startRabbitMQ", StartRabbitMQGameHttpRequest.class, null),
    STOP_RABBITMQ_REQ("@stopRabbitMQ", StopRabbitMQGameHttpRequest.class, null),

    MEDIA_START_FFMPEG_REQ("media_start_ffmpeg", StartFFMPEGHttpRequest.class, null),
    MEDIA_STOP_FFMPEG_REQ("media_stop_ffmpeg", StopFFMPEGHttpRequest.class, null),
    MEDIA_INFO_FFMPEG_REQ("media_info_ffmpeg", InfoFFMPEGHttpRequest.class, null),

    MOBILE_EXT_CONTROL_ZONE("ctrzone", ControlZoneMobileHttpRequest.class, null),
    
    /**
     * Declared last, so values() lists it after every real command; it pairs "*" with
     * ErrorHttpRequest and has no WebSocket handler.
     */
    REQUEST_WRONG("*", ErrorHttpRequest.class, null);

    /**
     * The three fields are assigned only in the constructor and no enum code changes them later,
     * so each constant's mapping is fixed for the life of the program.
     */
    private String _cmd;
    /**
     * The bounded wildcards let only subclasses of the matching handler base be registered, so a
     * wrong type fails at compile time; classes are stored, not instances.
     */
    private Class<? extends BaseHTTPClientRequestHandler> _clzzHttp;
    private Class<? extends BaseClientRequestHandler> _clzzWSocket;


    /**
     * Runs once per constant when the enum initializes; either class argument may be null and the
     * command string is not checked.
     */
    AD_CMD(String cmd, Class<? extends BaseHTTPClientRequestHandler> clzzHttp, Class<? extends BaseClientRequestHandler> clzzWSocket)
    {
        _cmd = cmd;
        _clzzHttp = clzzHttp;
        _clzzWSocket = clzzWSocket;
    }

    public String getCmd()
    {
        return _cmd;
    }

    //  GETTER CLASS REQUEST FOR HTTP
    public Class<? extends BaseHTTPClientRequestHandler> getClzzHttp()
    {
        // Null for every V2 command.
        return _clzzHttp;
    }

    //  GETTER CLASS REQUEST FOR WEB SOCKET
    public Class<? extends BaseClientRequestHandler> getClzzWSocket()
    {
        // Null for all commands except the V2 user-list and statistics entries and the paired
        // zone, server, config, disconnect, extension, room and update commands.
        return _clzzWSocket;
    }
}
