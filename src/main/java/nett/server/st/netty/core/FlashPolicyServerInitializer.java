/*
 * Serves the Flash socket policy. Each connection gets a pipeline that splits the input on zero
 * bytes, decodes ASCII text, and answers the exact request "<policy-file-request/>" with a policy
 * document before closing the connection. The policy bytes are built once in a static initializer,
 * from a file under the working directory when it can be read, otherwise from a built-in XML text,
 * with a zero byte appended as a terminator. Each reply writes a retained duplicate of that shared
 * buffer, so the shared copy is never consumed. Any other message, any error, or 30 seconds
 * without a read closes the channel.
 */
package nett.server.st.netty.core;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.InetSocketAddress;

import nett.server.st.ConfigServer;
import nett.server.st.file.SmallFileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashPolicyServerInitializer extends ChannelInitializer<SocketChannel> {

  static final Logger log =
      LoggerFactory.getLogger("flash.policy." + FlashPolicyServerInitializer.class);

  /**
   * Shared by every channel; after the static block it holds the zero-terminated policy.
   */
  private static ByteBuf policyFile = null;

  // Prefer the policy file on disk, fall back to the built-in policy; the reply ends with a zero
  // byte.
  static {
    policyFile = readXMLPolicyFileContents();
    if (policyFile == null) {
      policyFile = getPolicyFileContents();
    }
    // wrappedBuffer joins the two buffers without copying them. A 300-byte policy, for example,
    // becomes a 301-byte reply whose last byte is 0.
    policyFile = Unpooled.wrappedBuffer(policyFile, Unpooled.copiedBuffer("\0", CharsetUtil.US_ASCII));
  }

  /**
   * Loads policy file contents into memory.
   *
   * @return the file contents, or null if the file could not be read
   */
  public static ByteBuf readXMLPolicyFileContents() {
    ByteBuf buff = null;
    // The shipped policy file, under the working directory like the other configuration files.
    String filePath = System.getProperty("user.dir") + ConfigServer.xmlFlashPolicyPath;
    if (filePath != null) {
      try {
        // Only IOException is caught here; in that case buff stays null and the static block falls
        // back to the built-in policy.
        String fileContents = SmallFileReader.readSmallFile(filePath);
        // Encoding as US_ASCII replaces any non-ASCII character in the file with '?'.
        buff = Unpooled.copiedBuffer(fileContents.getBytes(CharsetUtil.US_ASCII));
        log.info("Open flash policy file OK:" + fileContents);
      } catch (IOException e) {
        log.error("Unable to open flash policy file ERROR:" + e.getMessage());
      }
    }
    return buff;
  }

  /**
   * Builds the default policy file.
   *
   * @return the default policy contents
   */
  public static ByteBuf getPolicyFileContents() {
    // The built-in policy uses CRLF line breaks throughout.
    final String NEWLINE = "\r\n";

    return Unpooled.copiedBuffer(
            "<?xml version=" + '"' + "1.0" + '"' + "?>" + NEWLINE + "<!DOCTYPE cross-domain-policy"
                + " SYSTEM "
                + '"' + "/xml/dtds/cross-domain-policy.dtd" + '"' + ">" + NEWLINE + NEWLINE
                + "<!-- Policy file for xmlsocket://socks.example.com -->" + NEWLINE
                + "<cross-domain-policy> " + NEWLINE + NEWLINE
                + " <!-- This is a master socket policy file -->" + NEWLINE
                + " <!-- No other socket policies on the host will be permitted -->" + NEWLINE
                + " <site-control permitted-cross-domain-policies="
                + '"' + "master-only" + '"' + "/>" + NEWLINE + NEWLINE
                + " <!-- Instead of setting to-ports=" + '"' + "*" + '"'
                + ", administrator's can use ranges "
                + "and commas -->" + NEWLINE + " <allow-access-from domain=" + '"' + "*" + "\" "
                + "to-ports="
                + '"' + "*" + '"' + " />"
                + NEWLINE + NEWLINE + "</cross-domain-policy>" + NEWLINE,
            CharsetUtil.US_ASCII);
  }

  /**
   * @see
   *     io.netty.channel.ChannelInitializer#initChannel(io.netty.channel.Channel)
   */
  @Override
  protected void initChannel(final SocketChannel ch) throws Exception {
    final ChannelPipeline p = ch.pipeline();
    // 1 MiB limit: longer input without a zero byte raises TooLongFrameException, which reaches
    // exceptionCaught and closes the channel.
    final int maxMessageLength = 1 * 1024 * 1024;
    // The timeout is 30 seconds without a read; the resulting ReadTimeoutException is handled in
    // exceptionCaught.
    p.addLast("timeout", new ReadTimeoutHandler(30));
    // The zero byte is stripped from each frame, so a complete request arrives as exactly
    // "<policy-file-request/>".
    p.addLast(
        "frameDecoder",
        new DelimiterBasedFrameDecoder(maxMessageLength, Delimiters.nulDelimiter()));
    p.addLast("decoder", new StringDecoder(CharsetUtil.US_ASCII));
    p.addLast("handler", new FlashPolicyServerHandler());
  }

  /**
   * A new instance is created per channel in initChannel; its only field is constant, so it keeps
   * no per-connection state.
   */
  public static final class FlashPolicyServerHandler extends SimpleChannelInboundHandler<Object> {
    private final String requestPolicy = "<policy-file-request/>";

    /**
     * @see
     *     io.netty.channel.ChannelInboundHandlerAdapter#channelActive(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
      log.info("Session channelActive id: " + ctx.channel().id().asLongText());
    }

    /**
     * @see
     *     io.netty.channel.ChannelInboundHandlerAdapter#channelInactive(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
      final Channel ch = ctx.channel();
      final InetSocketAddress socketAddress = (InetSocketAddress) ch.remoteAddress();
      // remoteAddress is cast without a null check, and getHostName may perform a reverse DNS
      // lookup.
      final String hostName = socketAddress.getHostName();
      final String hostAdress = socketAddress.getAddress().getHostAddress();
      log.info(
          "Session channelInactive id: " + ctx.channel().id().asLongText() + " hostName: "
              + hostName
              + " hostAdress:" + hostAdress);
    }

    /**
     * Logs the error and closes the channel.
     *
     * @param ctx the ctx
     * @param cause the cause
     * @throws Exception the exception
     */
    public void exceptionCaught(final ChannelHandlerContext ctx, Throwable cause) throws Exception {
      // ReadTimeoutHandler passes its ReadTimeoutException in directly; the channel is closed
      // either way.
      if (cause instanceof ReadTimeoutException) {
        log.error("exceptionCaught id: " + ctx.channel().id().asLongText()
            + " Connection timed out. Going to close channel");
      } else {
        log.error("exceptionCaught id: " + ctx.channel().id().asLongText() + " - "
            + cause.getMessage());
      }
      // The channel is closed for every cause, not only for timeouts.
      ctx.close();
    }

    /**
     * @see
     *     io.netty.channel.ChannelInboundHandlerAdapter#channelReadComplete(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelReadComplete(final ChannelHandlerContext ctx) throws Exception {
      // Replies in channelRead0 already use writeAndFlush, so this flush only covers writes made
      // elsewhere in the same read batch.
      ctx.flush();
    }

    /**
     * @see
     *     io.netty.channel.SimpleChannelInboundHandler#channelRead0(io.netty.channel.ChannelHandlerContext,
     *     java.lang.Object)
     */
    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final Object msg)
        throws Exception {
      // The cast holds because StringDecoder sits just before this handler in the pipeline.
      final String policy = (String) msg;
      // The match is exact and case-sensitive, so any extra character, such as a trailing newline
      // before the zero byte, gets no policy.
      if (requestPolicy.equals(policy)) {
        // retainedDuplicate raises the reference count and gives the write its own indices. The
        // write releases that extra reference once it finishes, leaving the shared buffer's count
        // and reader index unchanged for the next client.
        final ChannelFuture f = ctx.writeAndFlush(policyFile.retainedDuplicate());
        f.addListener(
            new ChannelFutureListener() {
              @Override
              public void operationComplete(final ChannelFuture future) {
                log.debug("SEND policy request >>>>>>>>>>> COMPLETE!");
                // The channel closes whether the write succeeded or failed, because the listener
                // does not check the future's outcome.
                future.channel().close();
              }
            });
      } else {
        log.debug("SEND policy request FAIL: " + policy + " isRequestPolicy: "
            + requestPolicy.equals(policy));
        // Any other message gets no reply, only a close.
        ctx.close();
      }
    }
  }
}
