/*
 * Checks that CommonPropertor finds classpath resources and serves webservice.properties values,
 * and that PoolDefaultProperties reads the file named by the system property
 * UIP_MEMCACHE_CONFIGFILE when it is set.
 */
package com.ralsarex.util.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valvalio.uip.Memcache.PoolDefaultProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void commonPropertorFindsClasspathResources() throws Exception
	{
		CommonPropertor propertor = CommonPropertor.getInstance();
		assertNotNull(propertor.getClassResource("uipRequest.xml"));
		assertNull(propertor.getClassResource("no-such.properties"));
		InputStream in = propertor.getClassResourceStream("webservice.properties");
		Properties properties = new Properties();
		properties.load(in);
		in.close();
		// The expected value comes from loading the file directly, so the check holds whatever
		// INFO_FIELDS is.
		assertEquals(properties.getProperty("INFO_FIELDS"), propertor.getProperty("INFO_FIELDS"));
	}

	@Test
	public void poolSettingsComeFromTheFileTheSystemPropertyNames() throws Exception
	{
		File file = File.createTempFile("memcache", ".properties");
		FileWriter writer = new FileWriter(file);
		writer.write("maxConn=7\n");
		writer.close();
		// The property is set before the PoolDefaultProperties is made; the finally block clears
		// it and deletes the file so later tests get the default settings again.
		System.setProperty("UIP_MEMCACHE_CONFIGFILE", file.getPath());
		try
		{
			assertEquals("7", new PoolDefaultProperties().getProperty("maxConn"));
		}
		finally
		{
			System.clearProperty("UIP_MEMCACHE_CONFIGFILE");
			file.delete();
		}
		// Without the property a maxConn value is still found, which MemcachedPool.initPool needs
		// because it parses that value.
		assertNotNull(new PoolDefaultProperties().getProperty("maxConn"));
	}
}
