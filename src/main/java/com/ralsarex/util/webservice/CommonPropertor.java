/*
 * Loads the classpath file webservice.properties once into a single eagerly created instance and
 * serves its keys through getProperty. The same lookup order (this class's loader, then the thread
 * context loader, then the system loader) is reused to hand out raw resource streams and URLs. The
 * constructor runs loadFile, so any caller that fetches getInstance sees the properties already
 * loaded. A later loadFile call swaps in another file's contents for every holder of the shared
 * instance.
 */
package com.ralsarex.util.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonPropertor
{
	
	/**
	 * Created during class initialization, so the file is read once per class loader, before any
	 * caller can reach getInstance.
	 */
	private static CommonPropertor comm = new CommonPropertor();
	
	private static final String FILENAME = "webservice.properties";
	
	private Log log = LogFactory.getLog(getClass());
	
	private Properties properties;

	public static CommonPropertor getInstance()
	{
		return comm;
	}

	/**
	 * Private so the static instance is the only one; properties must exist before loadFile, which
	 * clears and fills it.
	 */
	private CommonPropertor()
	{
		properties = new Properties();
		loadFile(FILENAME);
	}
	

	/**
	 * Looks the file up through this class's loader, then the thread's context loader, then the
	 * system class loader; the first stream found wins.
	 */
	public void loadFile(String filename)
	{
		InputStream in = getClass().getClassLoader()
				.getResourceAsStream(filename);

		if (in == null)
		{
			in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(filename);
		}

		if (in == null)
		{
			in = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
		}
		// When no loader finds the file, the current properties stay as they were and only an
		// error is logged; nothing is thrown.
		if (in != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug(filename + " 加载开始");
			}
			try (InputStream stream = in)
			{
				// Clearing first makes a successful load replace the previous keys instead of
				// merging with them; if load fails partway, the map holds only the keys read
				// before the failure.
				properties.clear();
				properties.load(in);
				
				if (log.isDebugEnabled())
				{
					log.debug(filename + " 加载成功");
				}
			} 
			catch (IOException e)
			{
				if (log.isErrorEnabled())
				{
					log.error("文件 " + filename + " 加载失败");
				}
				e.printStackTrace();
			} 

		} else
		{
			log.error("加载失败");
		}
	}


	public String getProperty(String key)
	{
		// Returns null for a key absent from the loaded file.
		return properties.getProperty(key);
	}

	/**
	 * 获取指定文件的资源流
	 * 
	 * @param filename
	 * @return
	 */
	public InputStream getClassResourceStream(String filename)
	{
		InputStream in = getClass().getClassLoader()
				.getResourceAsStream(filename);
		if (in == null)
		{
			in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(filename);
		}
		if (in == null)
		{
			in = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
		}
		// Null when none of the three loaders has the resource; a non-null stream is the caller's
		// to close.
		return in;
	}

	public URL getClassResource(String filename)
	{
		URL url = getClass().getClassLoader().getResource(filename);

		if (url == null)
		{
			url = Thread.currentThread().getContextClassLoader().getResource(
					filename);

		}
		if (url == null)
		{
			url = ClassLoader.getSystemClassLoader().getResource(filename);
		}

		return url;

	}

	public String getCurrentTime()
	{
		// A fresh formatter per call, since SimpleDateFormat instances are not safe to share
		// across threads; the result is always 19 characters in local time.
		DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return date.format(new Date());

	}
	
}
