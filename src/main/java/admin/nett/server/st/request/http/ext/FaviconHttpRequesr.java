/*
 * Serves the favicon for a GET by loading icon bytes from AdConfig and writing them straight to
 * the channel of the sender's HttpSession as a 200 image/x-icon response. If no icon bytes are
 * available, only an error is logged and no response is written. The response is built here rather
 * than through the shared sender helpers, so connection handling follows the request's keep-alive
 * setting.
 */
package admin.nett.server.st.request.http.ext;

import admin.nett.server.st.AdConfig;
import admin.nett.server.st.request.base.ext.BaseAdminHttpRequest;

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

import java.util.List;
import java.util.Map;

import nett.server.st.data.HttpSession;
import nett.server.st.game.entity.User;
import nett.server.st.game.exception.GException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaviconHttpRequesr extends BaseAdminHttpRequest
{
	private final static Logger log = LoggerFactory.getLogger(FaviconHttpRequesr.class);

	@Override
	public void handleClientHttpGETRequest(User sender, Map<String, List<String>> mess) throws Exception
	{
		byte [] icon = AdConfig.getInstance().loadIconBytes();
		HttpSession hss = (HttpSession) sender.getSession();
		HttpRequest hrqe = hss.getRequest();
		Channel chn = hss.getChannel();
		if (icon != null)
		{
			writeHtmlResponse(hrqe, chn, icon, "image/x-icon");
		} else
		{
			log.error("Favicon is NUll.");
		}
	}
	private ChannelFuture writeHtmlResponse(HttpRequest request, Channel channel,byte[] data,String contentType) throws GException
	{
		ChannelFuture future = null;
		// The parameter is already typed HttpRequest, so this holds for any non-null request and
		// the exception branch is reached only when the session has no request.
		if (request instanceof HttpRequest)
		{
			// Keep-alive is derived from the request's HTTP version and Connection header.
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(data));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE,contentType);
			// Content-Length is set from the wrapped bytes so a client on a kept-alive connection
			// knows where the body ends.
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			if (!keepAlive)
			{
				// Without keep-alive, the CLOSE listener shuts the channel once the write
				// completes.
				future = channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
			} else
			{
				// The Connection header is echoed so the client keeps reusing this channel.
				response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
				future = channel.writeAndFlush(response);
			}
			return future;

		} else
		{
			throw new GException("Not type HttpRequest , request:" + request + " , data:" + data);
		}

	}

	/**
	 * This handler is empty, so a POST gets no response from this class.
	 */
	@Override
	public void handleClientHttpPOSTRequest(User sender, JSONObject mess) throws Exception
	{

	}

}
