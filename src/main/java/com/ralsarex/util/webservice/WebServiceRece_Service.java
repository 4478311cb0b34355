/*
 * A JAX-RPC service that hands out WebServiceRece_PortType clients, either at its stored port
 * address or at a URL the caller gives.
 */
package com.ralsarex.util.webservice;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * 接收服务的service接口，由 WebServiceRece_ServiceLocator 实现
 */
public interface WebServiceRece_Service extends javax.xml.rpc.Service
{
	public String getWebServiceRecePortAddress();

	public WebServiceRece_PortType getWebServiceRecePort() throws ServiceException;

	public WebServiceRece_PortType getWebServiceRecePort(URL portAddress) throws ServiceException;
}
