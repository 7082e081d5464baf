/*
 * Inspects the first bytes read on a connection to answer a Flash socket policy request. If the
 * message begins with the ASCII policy-request marker, the handler adds a 30-second read timeout,
 * writes the configured policy buffer, and closes the channel once that write completes. Any other
 * message is passed unchanged to the next handler. The handler then removes itself from the
 * pipeline by the name "policy", so later reads bypass it.
 */
package nett.server.st.netty.handler.websocket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashPolicyServerHandler extends SimpleChannelInboundHandler<ByteBuf> {
	private static final Logger log = LoggerFactory.getLogger(FlashPolicyServerHandler.class);
	/**
	 * The marker's readable length sets how many leading bytes of the first message are compared.
	 */
	private final ByteBuf buf = Unpooled.copiedBuffer("<policy-file-request/>", CharsetUtil.US_ASCII);
	private ByteBuf policyFile = null;
	public FlashPolicyServerHandler(ByteBuf policy) {
		this.policyFile = policy;
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		log.debug("Session channelActive id: "+ctx.channel().id().asLongText());
		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Channel ch = ctx.channel();
		InetSocketAddress socketAddress = (InetSocketAddress) ch.remoteAddress();
		String hostName = socketAddress.getHostName();
		String hostAdress = socketAddress.getAddress().getHostAddress();
		log.debug("Session channelInactive id: "+ctx.channel().id().asLongText()+" hostName: "+hostName+" hostAdress:"+hostAdress);
		ctx.fireChannelInactive();
	}
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		if (cause instanceof ReadTimeoutException) {
			log.error("exceptionCaught id: "+ctx.channel().id().asLongText()+" Connection timed out. Going to close channel");
		} else {
			log.error("exceptionCaught id: "+ctx.channel().id().asLongText()+" - "+cause.getMessage());
		}
		ctx.close();
	}
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
		ctx.fireChannelReadComplete();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		log.debug("1  >>>> readableBytes: "+msg.readableBytes()+" : "+buf.readableBytes()); 
		// A message shorter than the marker cannot hold it, so it is forwarded without comparison.
		if(msg.readableBytes() >= buf.readableBytes()) {
			// readBytes copies the prefix into a new buffer and advances msg's reader index; the
			// reset that follows lets downstream handlers see the whole message.
			ByteBuf data = msg.readBytes(buf.readableBytes());
			msg.readerIndex(0);
			if(data.equals(buf)) {
				ctx.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
				// Writing releases the buffer it is given, so each response sends a retained
				// duplicate and leaves the shared policyFile reference intact.
				ChannelFuture f = ctx.writeAndFlush(policyFile.retainedDuplicate());
				f.addListener(new ChannelFutureListener(){
					@Override
					public void operationComplete(ChannelFuture future) {
						log.debug("SEND policy request >>>>>>>>>>> COMPLETE!"+policyFile.toString(CharsetUtil.US_ASCII));
						// The channel is closed whether or not the write succeeded.
						future.channel().close();
					}
					
				});
				log.info("Request Flash Policy >>>> "+msg.readableBytes()+" : "+ msg.refCnt());
				// Answered here, so the request is not passed on to the handlers behind this one.
				ReferenceCountUtil.release(data);
				return;
			}
			log.info("Remove  >>>> "+msg.readableBytes()+" : "+ msg.refCnt());
			ReferenceCountUtil.release(data);
		} 
		// SimpleChannelInboundHandler releases msg after channelRead0 returns, so the extra retain
		// keeps it alive for the next handler.
		ctx.fireChannelRead(msg.retain()); log.info("2  >>>> readableBytes: "+msg.readableBytes()+" : "+ msg.refCnt());
		// Removal by name requires that this handler was added to the pipeline as "policy".
		ctx.pipeline().remove("policy");
	}
	
}
