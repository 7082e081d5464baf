/*
 * Builds the pipeline for each HTTP connection: an HTTP codec, request body decompression,
 * response compression, and one request handler that receives both controllers.
 * ConfigServer.isMediaServer chooses the media handler or the game handler, and it is read each
 * time a connection is set up.
 */
package nett.server.st.netty.core;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpServerCodec;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.netty.handler.http.HttpGameServerHandler;
import nett.server.st.netty.handler.http.HttpMediaServerHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerInitializer extends ChannelInitializer<SocketChannel> {
  private static final Logger log = LoggerFactory.getLogger(HttpServerInitializer.class);

  private SystemController systemController;

  private ExtensionController extensionController;

  /**
   * @param sysController
   * @param extController
   */
  public HttpServerInitializer(SystemController sysController,
      ExtensionController extController) {
    this.systemController = sysController;
    this.extensionController = extController;
  }

  /**
   * @see io.netty.channel.ChannelInitializer#initChannel(io.netty.channel.Channel)
   */
  @Override
  protected void initChannel(SocketChannel ch) throws Exception {
    ChannelPipeline p = ch.pipeline();
    p.addLast("codec",
        new HttpServerCodec(0x40000, 0x80000, 0x80000, false, 0x80000));
    // The true flag puts the decompressor in strict mode.
    p.addLast("inflater", new HttpContentDecompressor(true));
    p.addLast("deflater", new HttpContentCompressor());
    if (ConfigServer.isMediaServer) {
      p.addLast("request",
          new HttpMediaServerHandler(systemController, extensionController));
    } else {
      p.addLast("request",
          new HttpGameServerHandler(systemController, extensionController));
    }
  }
}
