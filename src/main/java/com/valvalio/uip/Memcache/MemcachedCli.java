/*
 * A process-wide singleton around one Whalin MemCachedClient, and get and both set forms pass
 * straight through to it. That client uses the pool named default, the one MemcachedPool.initPool
 * sets up through SockIOPool.getInstance(), so calls reach servers only after initPool has run.
 */
package com.valvalio.uip.Memcache;

import java.util.Date;

import com.whalin.MemCached.MemCachedClient;

/**
 * 缓存客户端，使用 MemcachedPool 初始化的连接池
 */
public class MemcachedCli
{
    private static final MemcachedCli memcachedCli = new MemcachedCli();

    private MemCachedClient client = new MemCachedClient();

    private MemcachedCli()
    {
    }

    public static MemcachedCli getInstance()
    {
        return memcachedCli;
    }

    public Object get(String key)
    {
        return client.get(key);
    }

    public boolean set(String key, Object value)
    {
        return client.set(key, value);
    }

    public boolean set(String key, Object value, Date expiry)
    {
        return client.set(key, value, expiry);
    }
}
