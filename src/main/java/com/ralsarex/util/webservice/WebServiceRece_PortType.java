package com.ralsarex.util.webservice;

import java.rmi.Remote;

/**
 * 接收服务的端口类型
 */
public interface WebServiceRece_PortType extends Remote
{
}
