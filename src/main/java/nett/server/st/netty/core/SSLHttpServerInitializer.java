/*
 * Builds the pipeline for each HTTPS connection: TLS comes first, then the byte stream is parsed
 * into HTTP messages, request bodies are decompressed and responses compressed, and one request
 * handler takes the result. ConfigServer.isMediaServer, read each time a channel is set up, picks
 * that handler, and both choices get the two controllers passed to the constructor.
 */
package nett.server.st.netty.core;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.netty.handler.http.HttpGameServerHandler;
import nett.server.st.netty.handler.http.HttpMediaServerHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLHttpServerInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(SSLHttpServerInitializer.class);

    private SystemController systemController;
    private ExtensionController extensionController;
    private final SSLContext sslContext;

    public SSLHttpServerInitializer(SystemController sysController, 
    		ExtensionController extController, SSLContext sslContext) {
        this.systemController = sysController;
        this.extensionController = extController;
        this.sslContext = sslContext;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();
        // An SSLEngine holds the state of a single TLS session, so each channel needs its own
        // engine, set to server mode.
        SSLEngine sslEngine = sslContext.createSSLEngine();
        sslEngine.setUseClientMode(false);
        sslEngine.setEnableSessionCreation(true);
        if (sslContext != null) {
            SslHandler sslHandler = new SslHandler(sslEngine);
            p.addLast("ssl", sslHandler);
        }

        // The limits are 256 KiB for the initial line and 512 KiB for headers, chunks and the
        // initial buffer, with header validation off. With no aggregator, the handler gets the
        // request head and its content as separate objects.
        p.addLast("codec", new HttpServerCodec(262144, 262144 * 2, 262144 * 2, false, 262144 * 2));
        p.addLast("inflater", new HttpContentDecompressor(true));
        p.addLast("deflater", new HttpContentCompressor());
        if(ConfigServer.isMediaServer)
        	p.addLast("request", new HttpMediaServerHandler(systemController,extensionController));
        else
        	p.addLast("request", new HttpGameServerHandler(systemController,extensionController));
       
    }

}
