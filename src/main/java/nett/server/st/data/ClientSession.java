/*
 * Wraps a Netty channel as a game session that pushes messages to the client and refuses HTTP
 * writes. Its three write methods send a retained copy of the message (see safeDuplicate), so the
 * caller's own reference is never consumed. writeStream and writeVoice return without waiting and
 * close an inactive channel. write waits for the flush and throws on an inactive channel.
 * setChannel must be called before any other method, since each one dereferences the channel.
 */
package nett.server.st.data;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.ReferenceCountUtil;

import java.io.Serializable;

import nett.server.st.game.exception.GException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSession extends Session implements Serializable {
	private static final Logger log = LoggerFactory.getLogger(ClientSession.class);

	private static final long serialVersionUID = 239197883252735602L;
	/**
	 * Transient, so a deserialized session has a null channel until setChannel runs, and getId,
	 * the writes and isConnected would then throw NullPointerException.
	 */
	private transient Channel channel;

	@Override
	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	@Override
	public String getId() {
		return channel.id().asLongText();
	}

	@Override
	public void writeStream(Object msg) throws GException {
		// Fire-and-forget: the future is dropped, so a failed write goes unnoticed here, and a
		// dead channel is logged and closed rather than reported to the caller.
		if (channel.isActive())
			channel.writeAndFlush(safeDuplicate(msg));
		else {
			log.error("ERROR: channel isActive = " + channel.isActive() + " User:" + channel.id().asLongText());
			channel.close();
		}
	}

	@Override
	public void writeVoice(Object msg) throws GException {
		if (channel.isActive())
			channel.writeAndFlush(safeDuplicate(msg));
		else {
			log.error("ERROR: channel isActive = " + channel.isActive() + " User:" + channel.id().asLongText());
			channel.close();
		}
	}

	@Override
	public void write(Object msg) throws GException {
		// sync() blocks the calling thread until the flush finishes and rethrows the write's
		// failure cause; an interrupt is turned into a GException that keeps only the message
		// text.
		try {
			if (channel.isActive())
				channel.writeAndFlush(safeDuplicate(msg)).sync();
			else
				throw new GException("ERROR: channel isActive = " + channel.isActive() + " User:" + channel.id().asLongText());
		} catch (InterruptedException e) {
			throw new GException(e.getMessage());
		}
	}

	/**
	 * writeAndFlush releases what it sends, so each write gets its own retained duplicate (shared
	 * bytes, separate indexes); the same buffer can then go to many sessions while the caller
	 * still owns and releases the original.
	 */
	private Object safeDuplicate(Object message) {
		if (message instanceof ByteBuf)
			return ((ByteBuf) message).retainedDuplicate();
		if (message instanceof ByteBufHolder)
			return ((ByteBufHolder) message).retainedDuplicate();
		return ReferenceCountUtil.retain(message);
	}
	@Override
	public boolean isConnected() {
		return channel.isActive();
	}

	@Override
	public void close() {
		channel.close();

	}

	@Override
	public ChannelFuture writeHttp(String msg, String cType) throws GException {
		log.error("User:{}, mes:{}, type:{}", channel.id().asLongText(), msg, cType);
		throw new GException("This is Websocket protocal, can't write HTTP!");
	}
}
