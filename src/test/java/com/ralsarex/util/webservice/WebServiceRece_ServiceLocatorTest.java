/*
 * Checks that stubs from WebServiceRece_ServiceLocator use its stored address and port name, that
 * setEndpointAddress changes the address of stubs fetched afterwards, and that any other port name
 * is refused.
 */
package com.ralsarex.util.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.junit.Test;

public class WebServiceRece_ServiceLocatorTest
{
	@Test
	public void portStubsUseTheStoredAddressAndOnlyThePortNameIsAccepted() throws Exception
	{
		WebServiceRece_ServiceLocator locator = new WebServiceRece_ServiceLocator();
		Stub stub = (Stub) locator.getWebServiceRecePort();
		assertEquals(locator.getWebServiceRecePortAddress(), stub._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY));
		assertEquals("WebServiceRecePort", stub.getPortName().getLocalPart());

		locator.setEndpointAddress("WebServiceRecePort", "http://127.0.0.1:7890/cris/zxdx.jws");
		Stub moved = (Stub) locator.getWebServiceRecePort();
		assertEquals("http://127.0.0.1:7890/cris/zxdx.jws", moved._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY));
		try
		{
			// Only WebServiceRecePort is known, so this throws ServiceException and must leave the
			// earlier address in place.
			locator.setEndpointAddress("OtherPort", "http://127.0.0.1:7891/other");
			fail();
		}
		catch (ServiceException expected)
		{
		}
		assertEquals("http://127.0.0.1:7890/cris/zxdx.jws", locator.getWebServiceRecePortAddress());
	}
}
