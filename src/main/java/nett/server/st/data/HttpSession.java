/*
 * Wraps a Netty channel and the HTTP request being answered, and sends that answer as a single
 * full response. writeHttp checks the channel is active, then writeHtmlResponse builds the 200
 * response with content-type, length, server and permissive CORS headers. The request's keep-alive
 * setting decides whether the channel is closed once the write completes. The socket-style write
 * methods always log and throw, so callers must pick the method that matches the session type.
 */
package nett.server.st.data;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import nett.server.st.game.exception.GException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class HttpSession extends Session {
	private static final Logger log = LoggerFactory.getLogger(HttpSession.class);
	private static final long serialVersionUID = 7774526476136185531L;
	/**
	 * Transient like the client session's channel; after deserialization it stays null until
	 * setChannel is called again.
	 */
	private transient Channel channel;
	/**
	 * Must be set before writeHttp; writeHtmlResponse reads its keep-alive flag and throws if it
	 * is null.
	 */
	private HttpRequest request;

	@Override
	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	@Override
	public String getId() {
		return channel.id().asLongText();
	}

	@Override
	public void writeStream(Object msg) throws GException {
		// Each socket-style write fails on purpose so that a game message sent to an HTTP client
		// raises an error instead of being dropped.
		log.error("User:{}, mes:{}", channel.id().asLongText(), msg);
		throw new GException("This is HTTP protocal, can't write socket!");
	}

	@Override
	public void writeVoice(Object msg) throws GException {
		log.error("User:{}, mes:{}", channel.id().asLongText(), msg);
		throw new GException("This is HTTP protocal, can't write socket!");
	}

	@Override
	public void write(Object msg) throws GException {
		log.error("User:{}, mes:{}", channel.id().asLongText(), msg);
		throw new GException("This is HTTP protocal, can't write socket!");
	}

	@Override
	public boolean isConnected() {
		return this.channel.isActive();
	}

	@Override
	public void close() {
		channel.close();
	}

	/**
	 * The instanceof test also fails for a null request, which is the case that reaches the
	 * GException branch.
	 */
	private ChannelFuture writeHtmlResponse(String data, String contentType) throws GException {
		ChannelFuture future = null;
		if (request instanceof HttpRequest) {
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			// getBytes() uses the platform default charset, and Content-Length is taken from the
			// encoded byte count rather than the string length, so a two-character string holding
			// one non-ASCII character can yield a length above two.
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(data.getBytes()));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			response.headers().set(HttpHeaderNames.SERVER, "nettserver");

			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "*");
			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "GET, POST, PUT, DELETE, OPTIONS");
			response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");//允许持有认证相关的信息，如HTTP授权信息、cookies以及TLS客户端证书
			
			// Without keep-alive the CLOSE listener shuts the channel after the response is
			// flushed; with keep-alive the header is echoed and the channel stays open for the
			// next request.
			if (!keepAlive) {
				future = channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
			} else {
				response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
				future = channel.writeAndFlush(response);
			}
		} else {
			throw new GException("Not type HttpRequest , request:" + request + " , data:" + data);
		}

		return future;
	}

	@Override
	public ChannelFuture writeHttp(String msg, String cType) throws GException {
		ChannelFuture f = null;
		if (channel.isActive()) {
			f = writeHtmlResponse(msg, cType);
		} else
			throw new GException("ERROR: channel isActive = " + channel.isActive() + " User:" + channel.id().asLongText());
		return f;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
