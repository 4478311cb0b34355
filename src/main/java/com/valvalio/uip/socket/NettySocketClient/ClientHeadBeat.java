/*
 * Handles idle-state events and exceptions on a Netty 3 client channel, placed in the pipeline
 * right after the IdleStateHandler that fires the idle events. On reader- or writer-idle it prints
 * a separator, the current time in milliseconds and the state to standard output. On an exception
 * it prints the stack trace, closes the channel for read timeouts and I/O errors, and passes any
 * other cause on up the pipeline.
 */
package com.valvalio.uip.socket.NettySocketClient;

import java.io.IOException;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

public class ClientHeadBeat extends IdleStateAwareChannelHandler {

	@Override 
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e)   
            throws Exception {  
        // The parent sends the event upstream first, so later handlers still receive it whatever
        // the switch below does.
        super.channelIdle(ctx, e);  
        switch (e.getState()) {  
        case READER_IDLE:  
            System.out.println("------------------");
     	   System.out.println(System.currentTimeMillis());
     	   System.out.println(e.getState());
            break;
        case WRITER_IDLE:  
            System.out.println("------------------");
            System.out.println(System.currentTimeMillis());
            System.out.println(e.getState());
	   break;
            
        default:  
            break;  
        }  
    }  

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		Throwable throwed = e.getCause();
		throwed.printStackTrace();
		// A read timeout and an I/O error are handled the same way, by closing the channel.
		if(throwed instanceof ReadTimeoutException){ 
            ctx.getChannel().close();
        } else if(throwed instanceof IOException){ 
            ctx.getChannel().close();
        }else{
        	// Other causes go on to the next handler, ScoketClientHandler, which logs them.
        	super.exceptionCaught(ctx, e); 
        }
	}  
}
