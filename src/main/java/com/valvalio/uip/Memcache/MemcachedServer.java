/*
 * Immutable ip, port and weight of one cache server; MemcachedPool joins ip and port as ip:port
 * and passes the weight alongside.
 */
package com.valvalio.uip.Memcache;

/**
 * 缓存服务器地址及权重
 */
public class MemcachedServer
{
    private String ip;

    private int port;

    private int weight;

    public MemcachedServer(String ip, int port, int weight)
    {
        this.ip = ip;
        this.port = port;
        this.weight = weight;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public int getWeight()
    {
        return weight;
    }
}
