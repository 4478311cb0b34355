/*
 * An Axis client Stub for the WebServiceRece port whose constructor only stores the endpoint URL
 * and the owning service in the inherited Stub fields.
 */
package com.ralsarex.util.webservice;

import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;

/**
 * 接收服务的端口stub，保存调用地址及所属service
 */
public class WebServiceRecePortBindingStub extends Stub implements WebServiceRece_PortType
{
	public WebServiceRecePortBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault
	{
		super.cachedEndpoint = endpointURL;
		super.service = service;
	}
}
