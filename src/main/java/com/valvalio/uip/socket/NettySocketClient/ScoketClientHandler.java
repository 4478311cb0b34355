/*
 * Delivers each decoded response line to the request waiting for it. The text before the first
 * "@@@@" is used as a key into the shared static QUEUE_MAP. SocketClient.sendMessage adds that key
 * before writing the request and removes it afterwards. The whole line, with CRLF removed, is
 * offered to the matching queue.
 */
package com.valvalio.uip.socket.NettySocketClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

//客户端处理handler
public class ScoketClientHandler extends SimpleChannelHandler
{

	private static Logger logger = Logger.getLogger(ScoketClientHandler.class);

	/**
	 * Maps each in-flight request key to the queue its caller is polling.
	 */
	public static final ConcurrentMap<String, LinkedBlockingQueue<String>> QUEUE_MAP = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
	{

		String response = (String)e.getMessage();
		// For example, "abc@@@@{...}" gives the key "abc". A line without "@@@@" splits to itself,
		// so the whole line becomes the key.
		BlockingQueue<String> queue = QUEUE_MAP.get(response.split("@@@@")[0]);
		// The key is also missing when a reply arrives after sendMessage has timed out and removed
		// it; such a reply is dropped with only this log entry.
		if(queue == null){
			logger.error("未找到消息key对应的value值,请检查UIP接出系统是否启动");
		}else{
			queue.offer(response.replace("\r\n", ""));
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
	{

		// The exception is logged here and not passed any further up the pipeline.
		logger.error("Unexpected exception from downstream.", e.getCause());
	}
}
