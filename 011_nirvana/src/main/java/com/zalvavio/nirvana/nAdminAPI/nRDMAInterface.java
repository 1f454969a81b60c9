package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * The RDMA Interface
 *
 */
public class nRDMAInterface extends nInterface
{
     
     /**
      * RDMA interface
      * 
      * @param adapter the address
      * @param rdmaServerPort the port
      * @param _encrypt if it is encrypted
      * @throws nAdminIllegalArgumentException Exception
      */
     public nRDMAInterface(String adapter, int rdmaServerPort, boolean _encrypt) throws nAdminIllegalArgumentException
     {
          // constructs an unassigned RDMA interface
          super("unassigned",fConnectionDetails.PROTOCOL_IDENTIFIER.rdma, adapter, rdmaServerPort, _encrypt);
     }
     
     /**
      * Gets the buffer size
      * 
      * @return the buffer size
      */		
     public int getBufferSize()
     {
          // The buffer size is the receive buffer size of the base interface. There is no separate
          // send setting.
          return super.getRecvBufferSize();
     }
     /**
      * Sets the buffer size
      * 
      * @param bs the buffer size
      */
     public void setBufferSize(int bs)
     {
          super.setRecvBufferSize(bs);
     }
     /**
      * Set the timeout
      * 
      * @param to time out delay in milli second
      */
     public void setTimeout(int to)
     {
          // Stored in the base authentication timeout field.
          myAuthTimeOut = to;
     }
     /**
      * Get the timeout
      * 
      * @return time the timeout time in milli second
      */
     public int getTimeout()
     {
          return myAuthTimeOut;
     }
     /**
      * Create an RDMA interface from a fRDMAConfig
      * 
      * @param config the RDMA config
      * @param mgr The manager
      * @throws nAdminIllegalArgumentException Exception
      */
     nRDMAInterface(fRDMAConfig config, nInterfaceManager mgr) throws nAdminIllegalArgumentException
     {
          super(config, mgr);
     }
     
     /**
      * Converts the interface to a driver config
      * @return the config
      */
     protected fDriverConfig convert()
     {
          // Carries only the name, adapter and port. Buffer size, timeout and encryption are not
          // passed to the driver config.
          fRDMAConfig result = new fRDMAConfig(getName(), getAdapter(), getPort());
          return result;
     }
}
