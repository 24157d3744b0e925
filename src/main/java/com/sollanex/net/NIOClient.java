/*
 * Netty-based TCP client that carries text messages for an RDataDriver: connect builds a bootstrap
 * whose pipeline holds an NIOHandler, writeAndFlush frames outgoing text with a length prefix, and
 * onMessage passes incoming text back to the driver. Sending depends on the ChannelHandlerContext
 * stored through setCtx, and until one is set, outgoing text is dropped. connect blocks the
 * calling thread until the channel closes, and the event loop group is shut down when it returns.
 */
package com.sollanex.net;

import com.sollanex.bean.MessageCode;
import com.sollanex.data.RDataDriver;
import com.sollanex.exception.DataException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NIOClient {
    private Logger log = LoggerFactory.getLogger(NIOClient.class);
    private int port;
    private String host;
    /**
     * 客户端连接引导
     */
    private Bootstrap b;
    /**
     * 连接其返回句柄,用于获取连接状态
     */
    private ChannelFuture f;
    /**
     * 支持异步的IO线程组
     */
    private EventLoopGroup group;
    /**
     * 是否启用netty日志
     */
    private boolean logEnable;
    /**
     * netty日志等级
     */
    private LogLevel logLevel;
    /**
     * 回调上下文
     */
    private ChannelHandlerContext ctx;
    /**
     * 实时数据链接实例
     */
    private RDataDriver rdriver;
    /**
     * Created in connect with a reference to this client and added to the channel pipeline by
     * initChannel.
     */
    private ChannelHandlerAdapter nioHandler;

    public NIOClient() {
        group = new NioEventLoopGroup();
    }

    public NIOClient(String host, int port) {
        this.host = host;
        this.port = port;
        group = new NioEventLoopGroup();
    }

    public void setCtx(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public ChannelHandlerContext getCtx() {
        return this.ctx;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public RDataDriver getRdriver() {
        return rdriver;
    }

    public void setRdriver(RDataDriver rdriver) {
        this.rdriver = rdriver;
    }

    /**
     * Has the same effect as setRdriver.
     */
    public void setRealDataDriver(RDataDriver rdriver) {
        this.rdriver = rdriver;
    }


    public void connect() throws InterruptedException,
            DataException {
        // Without a driver, incoming text would be discarded by onMessage, so connecting is
        // refused with a parameter error.
        if (rdriver == null) {
            throw new DataException(MessageCode.PARAMERROR_CODE, MessageCode.PARAMERROR_MSG, null);
        }
        try {
            nioHandler = new NIOHandler(this);
            b = new Bootstrap();
            b.group(group);
            b.channel(NioSocketChannel.class);
            b.option(ChannelOption.SO_BACKLOG, 100);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline p = ch.pipeline();
                    // The logging handler is placed at the head of the pipeline, ahead of
                    // nioHandler.
                    if (logEnable) {
                        p.addFirst(new LoggingHandler(logLevel));
                    }
                    p.addLast(nioHandler);
                }
            });

            // 阻塞直到连接关闭
            f = b.connect(host, port).sync();
            // The second sync waits on the close future, so connect only returns after the channel
            // is closed, for example by close or stop from another thread.
            f.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            throw e;
        } finally {
            // This runs on a normal return and on an interrupt; the group is only created in the
            // constructor, so after one connect this instance has no live group.
            group.shutdownGracefully();
        }
    }

    /**
     * 发送消息，前缀6位补零的UTF-8字节长度
     */
    public void writeAndFlush(String text) throws UnsupportedEncodingException {
        // With no context yet, the text is silently dropped.
        if (ctx != null) {
            byte[] bytes = text.getBytes("UTF-8");
            int len = bytes.length;
            // 6位长度前缀,不足补零
            String strLen = len + "";
            // Pads the decimal byte count to six digits, so 42 bytes give 000042 and 12345 give
            // 012345; lengths of 100000 and up get no padding, and from 1000000 the prefix is
            // longer than six characters.
            if (len < 10) {
                strLen = "00000" + strLen;
            } else if (len < 100) {
                strLen = "0000" + strLen;
            } else if (len < 1000) {
                strLen = "000" + strLen;
            } else if (len < 10000) {
                strLen = "00" + strLen;
            } else if (len < 100000) {
                strLen = "0" + strLen;
            }
            // The initial capacity fits prefix and body, and the prefix digits are written before
            // the UTF-8 bytes.
            ByteBuf buf = Unpooled.buffer(len + 6);
            byte[] byteLen = strLen.getBytes();
            buf.writeBytes(byteLen);
            buf.writeBytes(bytes);
            ctx.writeAndFlush(buf);
        }
    }

    /**
     * Incoming text is passed to the driver, and with no driver it is discarded.
     */
    public void onMessage(String msg) {
        if (rdriver != null) {
            rdriver.onMessage(msg);
        }
    }

    public void setIoLogLevel(String ioLogLevel) {
        // Names are matched case-insensitively, and an unrecognized name leaves the previous level
        // unchanged.
        ioLogLevel = ioLogLevel.toUpperCase();
        if (ioLogLevel.equals("DEBUG")) {
            logLevel = LogLevel.DEBUG;
        } else if (ioLogLevel.equals("TRACE")) {
            logLevel = LogLevel.TRACE;
        } else if (ioLogLevel.equals("INFO")) {
            logLevel = LogLevel.INFO;
        } else if (ioLogLevel.equals("WARN")) {
            logLevel = LogLevel.WARN;
        } else if (ioLogLevel.equals("ERROR")) {
            logLevel = LogLevel.ERROR;
        }

    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public boolean isLogEnable() {
        return this.logEnable;
    }

    public void stop() {
        // Does nothing before connect has created the bootstrap; otherwise it closes the channel
        // and shuts down the group.
        if (b != null) {
            f.channel().close();
            group.shutdownGracefully();
        }
    }

    public void close() {
        // Closes through the context only while the channel is still active.
        if (ctx != null && ctx.channel().isActive()) {
            ctx.close();
        }
    }

}
