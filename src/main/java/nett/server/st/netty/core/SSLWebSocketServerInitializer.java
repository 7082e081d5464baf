/*
 * Builds the pipeline for each secure WebSocket connection: TLS comes first, then HTTP parsing
 * with compression in both directions, then aggregation of each request into one full message. The
 * WebSocket protocol handler then performs the upgrade on the configured path and manages the
 * frames. The last handler, picked by ConfigServer.isMediaServer each time a channel is set up,
 * receives the WebSocket traffic and gets the two controllers passed to the constructor.
 */
package nett.server.st.netty.core;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.netty.handler.websocket.WebSocketGameServerHandler;
import nett.server.st.netty.handler.websocket.WebSocketMediaServerHandler;

public class SSLWebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

    
    private SystemController systemController;
    private ExtensionController extensionController;
    private final SSLContext sslContext;

    public SSLWebSocketServerInitializer(SystemController sysController, 
    		ExtensionController extController, SSLContext sslContext) {
        this.systemController = sysController;
        this.extensionController = extController;
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        // An SSLEngine carries one TLS session, so each channel needs its own engine, set to
        // server mode.
        SSLEngine sslEngine = sslContext.createSSLEngine();
        sslEngine.setUseClientMode(false);
        sslEngine.setEnableSessionCreation(true);
        if (sslContext != null) {
            SslHandler sslHandler = new SslHandler(sslEngine);
            p.addLast("ssl", sslHandler);
        }

        p.addLast("codec", new HttpServerCodec(262144, 262144 * 2, 262144 * 2));
        p.addLast("inflater", new HttpContentDecompressor(true));
        p.addLast("deflater", new HttpContentCompressor());
        // Negotiates the per-message deflate extension during the upgrade; the allowExtensions
        // flag on the protocol handler below lets that negotiation take effect.
        p.addLast("wscompress", new WebSocketServerCompressionHandler());
        // The protocol handler needs the upgrade request as one full message, so requests whose
        // content exceeds 256 KiB are refused here.
        p.addLast("aggregator", new HttpObjectAggregator(262144));
        // Upgrades any request whose path starts with ConfigServer.appName and accepts any
        // subprotocol. Frames may be up to 256 KiB, and client frames with unexpected masking are
        // let through.
        p.addLast("protocol", new WebSocketServerProtocolHandler(
                ConfigServer.appName, "*", true, 262144, true, true));
        if (ConfigServer.isMediaServer) {
            p.addLast("request", new WebSocketMediaServerHandler(systemController, extensionController));
        }else {
            p.addLast("request", new WebSocketGameServerHandler(systemController, extensionController));
        }

    }
}
