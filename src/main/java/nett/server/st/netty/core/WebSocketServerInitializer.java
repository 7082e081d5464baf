/*
 * Builds the plain, non-TLS WebSocket pipeline, with the same HTTP, compression, aggregation and
 * protocol stages as the TLS initializer and the same media-or-game handler choice. When the class
 * loads, a static block also prepares a policy buffer from FlashPolicyServerInitializer. It uses
 * the XML file contents if they can be read, otherwise the built-in contents, and appends a zero
 * byte.
 */
package nett.server.st.netty.core;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.util.CharsetUtil;

import nett.server.st.ConfigServer;
import nett.server.st.controller.ExtensionController;
import nett.server.st.controller.SystemController;
import nett.server.st.netty.handler.websocket.WebSocketGameServerHandler;
import nett.server.st.netty.handler.websocket.WebSocketMediaServerHandler;

public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

    
    private SystemController systemController;
    private ExtensionController extensionController;
    private static ByteBuf policyFile = null;
    // flash policy file contents, terminated by a zero byte
    static {
        // Runs once per class load, so every channel shares this one buffer; a null result falls
        // back to getPolicyFileContents.
        policyFile = FlashPolicyServerInitializer.readXMLPolicyFileContents();
        if (policyFile == null) {
            policyFile = FlashPolicyServerInitializer.getPolicyFileContents();
        }
        // wrappedBuffer joins both buffers into one composite view without copying the policy
        // bytes, so the zero byte follows the content directly.
        policyFile = Unpooled.wrappedBuffer(policyFile, Unpooled.copiedBuffer("\0", CharsetUtil.US_ASCII));
    }

    public WebSocketServerInitializer(SystemController sysController, ExtensionController extController) {
        this.systemController = sysController;
        this.extensionController = extController;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline p = ch.pipeline();

        p.addLast("codec", new HttpServerCodec(262144, 524288, 524288));
        p.addLast("inflater", new HttpContentDecompressor(true));
        p.addLast("deflater", new HttpContentCompressor());
        p.addLast("wscompress", new WebSocketServerCompressionHandler());
        p.addLast("aggregator", new HttpObjectAggregator(262144));
        // Upgrades are accepted on any path starting with ConfigServer.appName; the 262144 frame
        // cap matches the aggregator's content limit.
        p.addLast("protocol", new WebSocketServerProtocolHandler(
                ConfigServer.appName, "*", true, 262144, true, true));
        if (ConfigServer.isMediaServer) {
            p.addLast("request", new WebSocketMediaServerHandler(systemController, extensionController));
        }else {
            p.addLast("request", new WebSocketGameServerHandler(systemController, extensionController));
        }
    }
}
