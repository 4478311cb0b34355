/*
 * Configures and starts the library's shared default SockIOPool. Server addresses and weights come
 * from the MemcachedServer list, and every other setting comes from PoolDefaultProperties. The
 * singleton holds no state of its own, since all state lives in that shared pool, which
 * MemcachedCli's client then uses.
 */
package com.valvalio.uip.Memcache;

import java.util.List;

import com.whalin.MemCached.SockIOPool;

/**
 * 缓存连接池：按配置的服务器、权重及 PoolDefaultProperties 读取的参数初始化
 */
public class MemcachedPool
{
    private static final MemcachedPool memcachedPool = new MemcachedPool();

    private MemcachedPool()
    {
    }

    public static MemcachedPool getInstance()
    {
        return memcachedPool;
    }

    /**
     * 初始化连接池
     * @param servers 缓存服务器列表
     */
    public void initPool(List<MemcachedServer> servers)
    {
        // These are parallel arrays, so weights[i] belongs to addresses[i]: a server with ip h,
        // port 11211 and weight 3 gives the entry h:11211 with weight 3.
        String[] addresses = new String[servers.size()];
        Integer[] weights = new Integer[servers.size()];
        for (int i = 0; i < servers.size(); i++)
        {
            MemcachedServer server = servers.get(i);
            addresses[i] = server.getIp() + ":" + server.getPort();
            weights[i] = server.getWeight();
        }
        PoolDefaultProperties props = new PoolDefaultProperties();
        SockIOPool pool = SockIOPool.getInstance();
        pool.setServers(addresses);
        pool.setWeights(weights);
        // A missing or non-numeric setting makes the parse throw NumberFormatException here, after
        // servers and weights are set but before initialize.
        pool.setInitConn(Integer.parseInt(props.getProperty("initConn")));
        pool.setMinConn(Integer.parseInt(props.getProperty("minConn")));
        pool.setMaxConn(Integer.parseInt(props.getProperty("maxConn")));
        pool.setMaxIdle(Integer.parseInt(props.getProperty("maxIdle")));
        pool.setMaintSleep(Long.parseLong(props.getProperty("maintSleep")));
        // Unlike the numeric settings, a missing nagle value just reads as false.
        pool.setNagle(Boolean.parseBoolean(props.getProperty("nagle")));
        pool.setSocketTO(Integer.parseInt(props.getProperty("socketTO")));
        pool.setSocketConnectTO(Integer.parseInt(props.getProperty("socketConnectTO")));
        pool.initialize();
    }
}
