/*
 * Netty inbound handler that splits incoming bytes into strings by a six-digit length prefix and
 * hands each string to the NIOClient's onMessage. On activation it stores the context on the
 * client and calls sendAuth; an encoding failure there is turned into an authenticate_response
 * Message delivered through the same onMessage path. Being Sharable, it keeps partial frames per
 * channel context.
 */
package com.sollanex.net;

import com.sollanex.bean.Message;
import com.sollanex.bean.MessageCode;
import com.sollanex.data.JSONParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class NIOHandler extends ChannelInboundHandlerAdapter {
	
	/**
	 * Leftover bytes of an unfinished frame, keyed by context; concurrent because one handler
	 * instance serves every channel.
	 */
	private Map<ChannelHandlerContext, byte[]> brokens  = new ConcurrentHashMap<ChannelHandlerContext, byte[]>();
	private Logger log = LoggerFactory.getLogger(NIOHandler.class);
	private NIOClient client;
	private ByteBuf broken;
	
	public NIOHandler(NIOClient client) {
		this.client = client;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		client.setCtx(ctx);
		try {
			client.getRdriver().sendAuth();
		} catch (UnsupportedEncodingException e) {
			// The failure reply carries the auth error code and message and is serialized with
			// msg2json, so the client receives it as ordinary message text.
			Message msg = new Message();
			msg.setCode(MessageCode.AUTHERROR_CODE);
			msg.setError(MessageCode.AUTHERROR_MSG);
			msg.setType("authenticate_response");
			String str = JSONParser.msg2json(msg);
			client.onMessage(str);
		}
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if(client != null) {
			List<String> messages = readMessage(ctx, msg);
			if(messages == null) {
				return;
			}
			Iterator<String> iter = messages.iterator();
			while(iter.hasNext()) {
				String str = iter.next();
				client.onMessage(str);
			}
		} else {
			log.error("NIOClient cann't find!");
		}
	}

	/**
	 * 按6位长度头拆包，不完整的部分留待下次拼接
	 */
	private List<String> readMessage(ChannelHandlerContext ctx, Object obj) {
		List<String> result = new ArrayList<>();
		ByteBuf buf = (ByteBuf)obj;
		int idx = 0;
		try {
			
			byte[] broken = brokens.get(ctx);
			
			byte[] bytes = new byte[buf.readableBytes()];
			buf.readBytes(bytes);
			
			byte[] allbytes = new byte[(broken==null?0:broken.length)+bytes.length];
			if(broken != null){
				System.arraycopy(broken, 0, allbytes, 0, broken.length);
			}
			if(bytes != null){
				System.arraycopy(bytes, 0, allbytes, broken==null?0:broken.length,bytes.length );
			}
			
			// For example, the 8 bytes "000005he" give len 5, but 8 < 5+0+6, so the loop breaks
			// and all 8 bytes are kept; once "llo" arrives, "hello" is emitted and idx moves to
			// 11.
			while(idx+6<allbytes.length){
				byte[] lengthbytes = new byte[6];
				System.arraycopy(allbytes, idx, lengthbytes, 0, 6);
				String lengthstr = new String(lengthbytes, "UTF-8");
				// A header that is not digits throws here; the catch then drops the leftover bytes
				// and null is returned, so channelRead delivers nothing.
				int len = Integer.parseInt(lengthstr);
				if(allbytes.length<len+idx+6){break;}
				byte[] contentbytes = new byte[len];
				System.arraycopy(allbytes, idx+6, contentbytes, 0, len);
				String contentstr = new String(contentbytes,"UTF-8");
				result.add(contentstr);
				idx += len+6;
			}
			byte[] left = new byte[allbytes.length-idx];
			System.arraycopy(allbytes, idx, left, 0, allbytes.length-idx);
			// Stored even when empty, replacing the previous leftover.
			brokens.put(ctx, left);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// 长度头错误，丢弃残留的不完整数据
			brokens.remove(ctx);
		} finally {
			// This handler consumes the buffer and does not pass it on, so it is released on every
			// path.
			buf.release();
		}
		return null;
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		if ("远程主机强迫关闭了一个现有的连接。".equals(cause.getMessage())) {
			log.error(cause.getMessage());
		} else {
			cause.printStackTrace();
		}
		// The channel is closed after every exception; the comparison only picks whether just the
		// message is logged or the full stack trace is printed.
		ctx.close();
	}
}
