/*
 * Loads memcache pool settings into this Properties object when it is constructed. The file path
 * comes from the UIP_MEMCACHE_CONFIGFILE system property, or from the relative path
 * etc/memcacheConfig.properties when that property is unset or empty. A missing or unreadable file
 * is printed and logged rather than thrown, so the object may end up empty.
 */
package com.valvalio.uip.Memcache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PoolDefaultProperties extends Properties
{
    private static final long serialVersionUID = -7630655479181446040L;

    /**
     * 外部配置文件路径
     */
    private static final String FILENAME = "etc/memcacheConfig.properties";

    /**
     * 日志组件
     */
    private Log logger = LogFactory.getLog(getClass());

    /**
     * 构造函数，初始化内部属性设置
     */
    public PoolDefaultProperties()
    {
        // The load runs inside the constructor, so a new instance is already filled, or empty if
        // loading failed.
        initDefault();
    }

    /**
     * 初始化默认参数
     */
    private void initDefault()
    {
        InputStream input = null;
        try
        {
            String memcacheConfigFile = System.getProperty("UIP_MEMCACHE_CONFIGFILE");
            // StringUtils.isEmpty is true for both null and "". The fallback path is relative, so
            // it resolves against the process working directory.
            if(StringUtils.isEmpty(memcacheConfigFile))
            {
                input = new FileInputStream(FILENAME);
            }
            else
            {
                input = new FileInputStream(memcacheConfigFile);
            }
        }
        catch (FileNotFoundException notFound)
        {
            // When the file is missing, input stays null and the else branch below logs the
            // failure. No exception leaves the constructor.
            notFound.printStackTrace();
        }

        // 如果配置文件能够加载，读取配置文件信息
        if (input != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(FILENAME + " 加载开始");
            }

            // Try-with-resources closes the stream after load, even when load throws an
            // IOException.
            try (InputStream stream = input)
            {
                // Clearing first means only keys read from the file remain.
                clear();
                load(input);
                if (logger.isDebugEnabled())
                {
                    logger.debug(FILENAME + " 加载成功");
                }
            }
            catch (IOException e)
            {
                if (logger.isErrorEnabled())
                {
                    logger.error("文件" + FILENAME + "加载失败");
                }
                e.printStackTrace();
            }           
        }
        else
        {
            logger.error("加载失败");
        }
        
    }
}
