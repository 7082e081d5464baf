/*
 * Shared base for the Netty servers: it holds the controllers, the two event loop groups, the
 * bootstrap and the bound channel that a subclass's start creates, and builds shutdown and status
 * reporting on top of them. stop tears things down in a fixed order: the channel first, then the
 * controllers, then the groups. The text and JSON reports read the same fields, and the JSON
 * report returns an empty object until a channel has been bound. startTime is fixed when the
 * instance is constructed.
 */
package nett.server.st.netty.core;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServerNetty4x implements IServer {

  private static final Logger log = LoggerFactory.getLogger(AbstractServerNetty4x.class);

  protected SystemController sysController;

  protected ExtensionController extController;

  /**
   * Acceptor group; slaveGroup serves the accepted connections. The subclass's start creates both
   * before it builds the bootstrap.
   */
  protected EventLoopGroup masterGroup;

  protected EventLoopGroup slaveGroup;

  protected ServerBootstrap bootstrap;

  protected Channel channel;

  /**
   * Captured once at construction, so the reports show when this server object was made, not when
   * it was bound.
   */
  protected final String startTime = new Date().toString();

  protected InetSocketAddress localAddress;

  public AbstractServerNetty4x() {}

  /**
   * @see nett.server.st.netty.core.IServer#stop()
   */
  @Override
  public void stop() {
    // Both groups are set along with bootstrap; channel is null when the bind failed.
    if (bootstrap != null) {
      // The channel is disconnected and then closed.
      if (channel != null) {
        channel.disconnect();
        channel.close();
      }
      localAddress = null;
      // The controllers are destroyed before the event loop groups are asked to shut down.
      if (extController != null) {
        extController.destroy();
      }
      if (sysController != null) {
        sysController.destroy();
      }
      // shutdownGracefully returns at once with a future, so stop does not wait for the groups to
      // terminate.
      masterGroup.shutdownGracefully();
      slaveGroup.shutdownGracefully();
    }
    log.debug("Stop Server....");
  }

  /**
   * @see nett.server.st.netty.core.IServer#showAdminTool()
   */
  @Override
  public String showAdminTool() {
    // The result is an empty string unless both controllers are set.
    String info = "";
    if (sysController != null && extController != null) {
      info += sysController.getInfo();
      info += extController.getInfo();
    }
    return info;
  }

  /**
   * @see nett.server.st.netty.core.IServer#showJAdminTool()
   */
  @Override
  public JSONObject showJAdminTool() {
    return getJOInfoServer();
  }

  /**
   * Builds a multi-line text description of the server state.
   *
   * @param ch the ch
   * @param serverType the server type
   * @return the info server
   */
  public String getInfoServer(final Channel ch, final String serverType) {
    // If the local address is null, the name and address stay empty and the port stays 0.
    final InetSocketAddress socketAddress = (InetSocketAddress) ch.localAddress();
    String serverName = "";
    String serverAdress = "";
    int serverPort = 0;
    if (socketAddress != null) {
      // getHostName may perform a reverse DNS lookup, so building this report can block.
      serverName = socketAddress.getHostName();
      serverAdress = socketAddress.getAddress().getHostAddress();
      serverPort = socketAddress.getPort();
    }
    final String CRLF = "\r\n";
    String info = CRLF + " --------------------------------------------------" + CRLF;
    info += " startTime: " + startTime + CRLF;
    info += " channelId: " + ch.id().asLongText() + CRLF;
    info += " serverType: " + serverType + CRLF;

    info += " serverName: " + serverName + CRLF;
    info += " serverAdress: " + serverAdress + CRLF;
    info += " serverPort: " + serverPort + CRLF;
    // masterGroup, slaveGroup and bootstrap are read without null checks, so this needs start to
    // have created them. GWSWebsocketNetty4x calls it right after binding.
    info += " masterGroup isShuttingDown:" + masterGroup.isShuttingDown() + " isShutdown:"
        + masterGroup.isShutdown() + " isTerminated:" + masterGroup.isTerminated() + CRLF;
    info += " slaveGroup isShuttingDown:" + slaveGroup.isShuttingDown() + " isShutdown:"
        + slaveGroup.isShutdown() + " isTerminated:" + slaveGroup.isTerminated() + CRLF;
    info += " bootstrap: " + bootstrap.toString() + CRLF;
    if (sysController != null && extController != null) {
      info += " sysController: " + sysController.getInfo() + CRLF;
      info += " extController: " + extController.getInfo() + CRLF;
    }
    info += " --------------------------------------------------";
    return info;
  }

  /**
   * @see nett.server.st.netty.core.IServer#getJOInfoServer()
   */
  @Override
  public JSONObject getJOInfoServer() {
    // Before a successful bind, or after a failed one, callers get an empty object instead of an
    // exception.
    if (channel == null) {
      return new JSONObject();
    }
    final InetSocketAddress socketAddress = (InetSocketAddress) channel.localAddress();
    String serverName = "";
    String serverAdress = "";
    int serverPort = 0;
    if (socketAddress != null) {
      serverName = socketAddress.getHostName();
      serverAdress = socketAddress.getAddress().getHostAddress();
      serverPort = socketAddress.getPort();
    }

    final JSONObject jO = new JSONObject();
    jO.put("startTime", startTime);
    jO.put("channelId", channel.id().asLongText());
    // The runtime class name; for the WebSocket server it is
    // nett.server.st.netty.GWSWebsocketNetty4x.
    jO.put("serverType", this.getClass().getName());

    jO.put("serverName", serverName);
    jO.put("serverAdress", serverAdress);
    jO.put("serverPort", serverPort);
    jO.put("isShuttingDownMaster", masterGroup.isShuttingDown());
    jO.put("isShutdownMaster", masterGroup.isShutdown());
    jO.put("isTerminatedMaster", masterGroup.isTerminated());
    jO.put("isShuttingDownSlave", slaveGroup.isShuttingDown());
    jO.put("isShutdownSlave", slaveGroup.isShutdown());
    jO.put("isTerminatedSlave", slaveGroup.isTerminated());
    jO.put("bootstrap", bootstrap.toString());
    if (sysController != null && extController != null) {
      jO.put("sysController", sysController.getJOInfo());
      jO.put("extController", extController.getJOInfo());
    }
    return jO;
  }

  @Override
  public ExecutorService getExtThreadPool() {
    // extController is not null-checked here, so this depends on the subclass constructor having
    // created it.
    return extController.getThreadPool();
  }
}
