/*
 * Keys join a port string, the clock and a JVM-wide atomic counter.
 */
package com.valvalio.uip.socket.NettySocketClient;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成消息key：本地端口、时间及计数器的十六进制串，每次调用唯一，不含"@"
 */
public class UUIDHexGenerator
{
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String generator(String localPort)
    {
        int port = "".equals(localPort) ? 0 : Integer.parseInt(localPort.trim());
        // Zero-padded widths of 4, 12 and 16 give 32 characters; port 8080 becomes 1f90, and ""
        // gives port 0.
        return String.format("%04x%012x%016x", port, System.currentTimeMillis(), COUNTER.getAndIncrement());
    }
}
