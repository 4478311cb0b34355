/*
 * Provides an Apache Axis client service that hands out stubs for a single port named
 * WebServiceRecePort. The endpoint address and WSDD port name sit in mutable instance fields. The
 * getters build a WebServiceRecePortBindingStub bound to this service from whatever values are
 * current, so setters must run before the stub is obtained for them to take effect. The generic
 * getPort and setEndpointAddress overloads route the known port name to these same fields; for
 * other names, setEndpointAddress throws and getPort renames the stub's port.
 */
package com.ralsarex.util.webservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

/**
 * service定位器
 */
public class WebServiceRece_ServiceLocator extends Service implements WebServiceRece_Service
{

    public WebServiceRece_ServiceLocator()
    {
    }


    public WebServiceRece_ServiceLocator(EngineConfiguration config)
    {
        super(config);
    }

    public WebServiceRece_ServiceLocator(String wsdlLoc, QName sName) throws ServiceException
    {
        super(wsdlLoc, sName);
    }


    /**
     * Default endpoint, replaced by setWebServiceRecePortEndpointAddress or setEndpointAddress
     * with the known port name.
     */
    private String WebServiceRecePort_address = "http://10.199.55.5:7890/cris/zxdx.jws";


    public String getWebServiceRecePortAddress()
    {
        return WebServiceRecePort_address;
    }


    private String WebServiceRecePortWSDDServiceName = "WebServiceRecePort";

    public String getWebServiceRecePortWSDDServiceName()
    {
        return WebServiceRecePortWSDDServiceName;
    }

    public void setWebServiceRecePortWSDDServiceName(String name)
    {
        WebServiceRecePortWSDDServiceName = name;
    }


    public WebServiceRece_PortType getWebServiceRecePort() throws ServiceException
    {
        URL endpoint;
        try
        {
            // A malformed address surfaces here as a ServiceException wrapping the
            // MalformedURLException, not at set time, since the setter stores the string
            // unchecked.
            endpoint = new URL(WebServiceRecePort_address);
        }
        catch (MalformedURLException e)
        {
            throw new ServiceException(e);
        }
        return getWebServiceRecePort(endpoint);
    }

    /**
     * 获得stub
     * @param portAddress
     * @return
     * @throws ServiceException
     */
    public WebServiceRece_PortType getWebServiceRecePort(URL portAddress) throws ServiceException
    {
        try
        {
            WebServiceRecePortBindingStub _stub = new WebServiceRecePortBindingStub(portAddress, this);
            _stub.setPortName(getWebServiceRecePortWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e)
        {
            // A failure to build the stub yields null rather than an exception, so callers of
            // either getWebServiceRecePort overload must check for null.
            return null;
        }
    }

    public void setWebServiceRecePortEndpointAddress(String address)
    {
        WebServiceRecePort_address = address;
    }


    public Remote getPort(Class serviceEndpointInterface) throws ServiceException
    {
        try
        {
            if (!WebServiceRece_PortType.class.isAssignableFrom(serviceEndpointInterface)){}
            // Builds the stub from the current address and the configured WSDD port name; any
            // failure, including a bad URL, is rethrown wrapped in ServiceException.
            WebServiceRecePortBindingStub _stub = new WebServiceRecePortBindingStub(new URL(WebServiceRecePort_address), this);
            _stub.setPortName(getWebServiceRecePortWSDDServiceName());
            return _stub;
        }
        catch (Throwable t)
        {
            throw new ServiceException(t);
        }
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException
    {
        // A null name falls back to the interface-based lookup, which gives the default port.
        if (portName == null)
        {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace of the given name is ignored; the
        // known name takes the path that can return null on an AxisFault.
        if ("WebServiceRecePort".equals(inputPortName))
        {
            return getWebServiceRecePort();
        }
        else
        {
            // Any other name still gets the WebServiceRecePort stub, with its port name set to the
            // given QName.
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName()
    {
        return new QName("http://rece.service.example", "WebServiceRece");
    }

    private HashSet ports = null;

    public Iterator getPorts()
    {
        // Built lazily on the first call and reused afterwards; it holds one QName, in the same
        // namespace as getServiceName.
        if (ports == null)
        {
            ports = new HashSet();
            ports.add(new QName("http://rece.service.example", "WebServiceRecePort"));
        }
        return ports.iterator();
    }


    public void setEndpointAddress(String portName, String address) throws ServiceException
    {

        // Names are matched exactly, and any other name throws instead of being ignored.
        if ("WebServiceRecePort".equals(portName))
        {
            setWebServiceRecePortEndpointAddress(address);
        }
        else
        {
            // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }


    public void setEndpointAddress(QName portName, String address) throws ServiceException
    {
        // Matching uses the local part only, so the QName's namespace plays no part.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
