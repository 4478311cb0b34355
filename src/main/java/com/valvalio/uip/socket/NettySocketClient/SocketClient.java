/*
 * Wraps one Netty 3 client connection and sends text requests over it one at a time, matching each
 * reply to its request by a generated key. init builds the bootstrap, its pipeline (line framing,
 * string codec in charCode, idle detection, ClientHeadBeat, ScoketClientHandler) and socket
 * options. connect then opens the channel. sendMessage prefixes a key, registers a queue in
 * ScoketClientHandler.QUEUE_MAP, writes the line and blocks up to waitSeconds for the handler to
 * fill the queue. The setters must run before init, and init before connect; lastAccessTime, inUse
 * and poolName are only stored and returned here.
 */
package com.valvalio.uip.socket.NettySocketClient;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

// socket客户端
public class SocketClient implements Cloneable
{

	private static Logger logger = Logger.getLogger(SocketClient.class);
	private String url;
	private Integer port;

	/**
	 * A value above zero fixes the number of NIO worker threads; zero or less leaves the factory's
	 * default.
	 */
	private int workCount;

	private boolean tcpNoDelay;

	private boolean keepAlive;

	/**
	 * When null, no connect timeout option is set and sendMessage tries to reconnect only once.
	 */
	private Long connectTimeoutMillis;

	/**
	 * Used both as the read and write idle interval and as the longest wait for a reply, in
	 * seconds.
	 */
	private long waitSeconds;

	/**
	 * Read each time a channel's pipeline is built, so it must name a valid charset before connect
	 * runs.
	 */
	private String charCode;

	private Long lastAccessTime;

	private boolean inUse;

	private String poolName;

	private ClientBootstrap bootstrap = null;

	private Channel channel;

	/**
	 * Shared by the IdleStateHandler of every pipeline this bootstrap builds; closeConn stops it.
	 */
	private Timer timer;

	public void init()
	{

		if (workCount > 0)
			bootstrap = new ClientBootstrap(
					new NioClientSocketChannelFactory(Executors
							.newCachedThreadPool(), Executors
							.newCachedThreadPool(), workCount));
		else {
			bootstrap = new ClientBootstrap(
					new NioClientSocketChannelFactory(Executors
							.newCachedThreadPool(), Executors
							.newCachedThreadPool()));
		}

		// Each init creates a fresh timer; reConnect stops the previous one in closeConn before
		// calling init again.
		timer = new HashedWheelTimer();

		// Set up the pipeline factory.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory()
		{

			public ChannelPipeline getPipeline()
			{

				ChannelPipeline pipeline = Channels.pipeline();
				// Frames are split on CRLF or LF with no practical length limit, and the delimiter
				// is stripped from each frame.
				pipeline.addLast("framer", new DelimiterBasedFrameDecoder(
						Integer.MAX_VALUE, Delimiters.lineDelimiter()));
				pipeline.addLast("decoder", new StringDecoder(Charset
						.forName(charCode)));
				pipeline.addLast("encoder", new StringEncoder(Charset
						.forName(charCode)));
				// 空闲检测：读、写空闲时间均为waitSeconds
				pipeline.addLast("idle", new IdleStateHandler(timer,
						waitSeconds, waitSeconds, 0, TimeUnit.SECONDS));
				// Order matters: the heartbeat handler must follow "idle" to see its events, and
				// "handler" comes last.
				pipeline.addLast("heartbeat", new ClientHeadBeat());
				pipeline.addLast("handler", new ScoketClientHandler());
				return pipeline;
			}
		});

		// The Netty option takes an int, so the Long is narrowed with intValue.
		if (connectTimeoutMillis != null)
			bootstrap.setOption("connectTimeoutMillis",
					connectTimeoutMillis.intValue());
		bootstrap.setOption("tcpNoDelay", tcpNoDelay);
		bootstrap.setOption("keepAlive", keepAlive);
	}

	public void connect()
	{

		try
		{
			// An existing connected channel is reused; otherwise a new connect is started and the
			// call blocks, ignoring interrupts, until the attempt finishes.
			if ((channel == null) || (!channel.isConnected()))
			{
				ChannelFuture future = bootstrap.connect(
						new InetSocketAddress(url, port.intValue()))
						.awaitUninterruptibly();
				// The channel is stored even when the attempt failed, so isConnected can still be
				// false afterwards; a connect failure does not throw here.
				channel = future.getChannel();
			}
		}
		catch (Exception e)
		{
			logger.error("Socket客户端连接失败", e);
		}
	}

	/**
	 * Synchronized so that only one request per client is in flight. Returns the text after the
	 * first "@@@@" of the reply, or an error JSON body on exception, timeout or no connection.
	 */
	public synchronized String sendMessage(String message)
	{

		// This default is returned when no connection can be made or when waiting for the reply
		// throws.
		String rspmsg = "@@@@{\"Header\":{\"System\":{},\"Inparam\":{},\"Outparam\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息出现异常，失败\",\"X_RECORDNUM\":\"1\"}},\"Body\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息出现异常,失败\",\"X_RECORDNUM\":\"1\"}}";
		// The wire format is key + "@@@@" + message + "\r\n"; the server's reply must start with
		// the same key followed by "@@@@".
		message = "@@@@" + message;
		if (isConnected() == true)
		{
			String localPort = "";
			if ((!"".equals(channel.getLocalAddress()))
					&& (channel.getLocalAddress() != null)) {
				localPort = channel.getLocalAddress().toString().split(":")[1];
			}
			String key = UUIDHexGenerator.generator(localPort);
			String requestMessage = key + message;
			LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

			// The queue is registered before the write so that a fast reply still finds it.
			ScoketClientHandler.QUEUE_MAP.put(key, queue);
			channel.write(requestMessage + "\r\n");

			try {
				rspmsg = waitAndGetMatchResponse(key, queue);
				// A null result means poll returned nothing within waitSeconds.
				if (("".equals(rspmsg)) || (rspmsg == null))
				{
					logger.error("消息" + key + "---------------超时了");
					rspmsg = "@@@@{\"Header\":{\"System\":{},\"Inparam\":{},\"Outparam\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息超时\",\"X_RECORDNUM\":\"1\"}},\"Body\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息超时\",\"X_RECORDNUM\":\"1\"}}";
				}
				else
				{
					rspmsg.replaceAll("\r\n", "");
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			finally {
				// The key is removed on every path, so a late reply finds no queue and is only
				// logged by the handler.
				ScoketClientHandler.QUEUE_MAP.remove(key);
			}
		}
		else
		{
			long startTime = System.currentTimeMillis();
			// Retries until connectTimeoutMillis has passed; if it is null, tries once. Each pass
			// closes the connection, rebuilds the bootstrap and reconnects.
			while ((connectTimeoutMillis == null) || (System.currentTimeMillis() - startTime <= connectTimeoutMillis.longValue())) {
				reConnect();
				if (isConnected() || connectTimeoutMillis == null)
					break;
			}
			// Repeats the connected branch once a reconnect succeeds.
			if (isConnected())
			{

				String localPort = "";
				if ((!"".equals(channel.getLocalAddress()))
						&& (channel.getLocalAddress() != null)) {
					localPort = channel.getLocalAddress().toString().split(":")[1];
				}
				String key = UUIDHexGenerator.generator(localPort);
				String requestMessage = key + message;
				LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

				ScoketClientHandler.QUEUE_MAP.put(key, queue);
				channel.write(requestMessage + "\r\n");

				try {
					rspmsg = waitAndGetMatchResponse(key, queue);
					if (("".equals(rspmsg)) || (rspmsg == null))
					{
						logger.error("消息" + key + "---------------超时了");
						rspmsg = "@@@@{\"Header\":{\"System\":{},\"Inparam\":{},\"Outparam\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息超时\",\"X_RECORDNUM\":\"1\"}},\"Body\":{\"X_RESULTCODE\":\"-1\",\"X_RESULTINFO\":\"发送消息超时\",\"X_RECORDNUM\":\"1\"}}";
					}
					else
					{
						rspmsg.replaceAll("\r\n", "");
					}
				}
				catch (Exception e) {
					logger.error(e);
				}
				finally {
					ScoketClientHandler.QUEUE_MAP.remove(key);
				}
			}
		}
		// Each error constant starts with "@@@@", so index 1 is its JSON. For a reply
		// "k@@@@{...}", index 1 is "{...}"; any later "@@@@" in the reply cuts it short there.
		return rspmsg.split("@@@@")[1];
	}

	/**
	 * Returns the reply, or null after waitSeconds with none. An interrupt restarts the poll with
	 * a full new wait.
	 */
	private String waitAndGetMatchResponse(String key, LinkedBlockingQueue<String> queue)
			throws Exception
	{
		boolean interrupted = false;
		String matchResponse = null;
		while (true)
		{
			try
			{
				matchResponse = queue.poll(waitSeconds, TimeUnit.SECONDS);
				break;
			}
			catch (InterruptedException ie)
			{
				interrupted = true;
			}
		}

		if (interrupted) {
			// Sets the interrupt flag again so that callers can still see the interrupt that was
			// swallowed above.
			Thread.currentThread().interrupt();
		}

		return matchResponse;
	}

	public boolean isConnected()
	{

		if ((channel != null) && (channel.isConnected()))
			return true;
		return false;
	}

	/**
	 * Big-endian order, e.g. 258 gives {0, 0, 1, 2}.
	 */
	private static byte[] intToBytes(int n)
	{

		byte[] b = new byte[4];
		b[3] = (byte)(n & 0xFF);
		b[2] = (byte)(n >> 8 & 0xFF);
		b[1] = (byte)(n >> 16 & 0xFF);
		b[0] = (byte)(n >> 24 & 0xFF);
		return b;
	}

	private static byte[] intToBytes(int number, int size)
	{

		int tmpsize = size;
		// Only sizes 2 and 4 are kept; any other size is treated as 4.
		if ((size != 4) && (size != 2))
			tmpsize = 4;
		int temp = number;
		int bint = 0;
		byte[] b = new byte[tmpsize];
		// Fills from the last index, keeping the low bytes, e.g. (0x12345678, 2) gives {0x56,
		// 0x78}.
		for (int i = tmpsize - 1; i > -1; i--)
		{
			bint = temp & 0xFF;
			b[i] = (byte)bint;
			temp >>= 8;
		}

		return b;
	}

	/**
	 * Releases the factory's thread pools and the idle timer, so this bootstrap cannot connect
	 * again. init must run first.
	 */
	public void closeConn()
	{

		channel.close();
		timer.stop();
		bootstrap.getFactory().releaseExternalResources();
		bootstrap.releaseExternalResources();
	}

	/**
	 * Each reconnect builds new thread pools, a new timer and a new bootstrap before connecting.
	 */
	public void reConnect()
	{

		closeConn();
		init();
		connect();
	}

	public String getUrl()
	{

		return url;
	}

	public void setUrl(String url)
	{

		this.url = url;
	}

	public Integer getPort()
	{

		return port;
	}

	public void setPort(Integer port)
	{

		this.port = port;
	}

	public int getWorkCount()
	{

		return workCount;
	}

	public void setWorkCount(int workCount)
	{

		this.workCount = workCount;
	}

	public boolean isTcpNoDelay()
	{

		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{

		this.tcpNoDelay = tcpNoDelay;
	}

	public boolean isKeepAlive()
	{

		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{

		this.keepAlive = keepAlive;
	}

	public Long getConnectTimeoutMillis()
	{

		return connectTimeoutMillis;
	}

	public void setConnectTimeoutMillis(Long connectTimeoutMillis)
	{

		this.connectTimeoutMillis = connectTimeoutMillis;
	}

	public long getWaitSeconds()
	{

		return waitSeconds;
	}

	public void setWaitSeconds(long waitSeconds)
	{

		this.waitSeconds = waitSeconds;
	}

	public String getCharCode()
	{

		return charCode;
	}

	public void setCharCode(String charCode)
	{

		this.charCode = charCode;
	}

	public Long getLastAccessTime()
	{

		return lastAccessTime;
	}

	public void setLastAccessTime(Long lastAccessTime)
	{

		this.lastAccessTime = lastAccessTime;
	}

	public boolean isInUse()
	{

		return inUse;
	}

	public void setInUse(boolean inUse)
	{

		this.inUse = inUse;
	}

	public String getPoolName()
	{

		return poolName;
	}

	public void setPoolName(String poolName)
	{

		this.poolName = poolName;
	}

	public ClientBootstrap getBootstrap()
	{

		return bootstrap;
	}

	public void setBootstrap(ClientBootstrap bootstrap)
	{

		this.bootstrap = bootstrap;
	}

	public Channel getChannel()
	{

		return channel;
	}

	public void setChannel(Channel channel)
	{

		this.channel = channel;
	}

	/**
	 * Object.clone copies fields, so the copy shares the same bootstrap, channel and timer objects
	 * as the original.
	 */
	protected SocketClient clone()
	{

		SocketClient o = null;
		try {
			o =  (SocketClient)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}
		return o;
	}

}
