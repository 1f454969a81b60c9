package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.util.BitSet;
import java.util.Iterator;

public abstract class nBaseInterface
{
	protected String myName;
	protected String myProtocol;
	protected boolean myAutoStart=true;
	protected String myAdapter;
	protected int myPort;

	protected nBaseInterface(){}
	
	protected nBaseInterface(fDriverConfig driver, nInterfaceManager interfaceManager)throws nAdminIllegalArgumentException
	{
		if(driver==null)
			throw new nAdminIllegalArgumentException("fDriverConfig Can not be NULL");
		
		myName = driver.getName();
		myProtocol = driver.getProtocol(); 
		myAdapter = driver.getAdapter();
		myPort = driver.getPort();
	}
		
	public boolean willAutostart()
	{
		return myAutoStart;
	}

	public void setAutostart(boolean b)
	{
		myAutoStart = b;
	}
	 
	public String getName() 
	{
		return myName;
	}
	
	public String getURL() 
	{
		return myProtocol+"://"+myAdapter+":"+myPort;
	}

	/**
	 * Returns the adapter that this driver listens on 
	 * @return The adapter as type String 
	 */
	public String getAdapter() 
	{
		return myAdapter;
	}

	/**
	 * Returns the port that this driver listens on 
	 * @return The port as type int
	 */
	public int getPort() 
	{
		return myPort;
	}
	
	protected void convertTofAclList(nACL acl,fAclList list) throws nBaseAdminException ,nNodeException
	{
		for(int i=0;i<acl.myACL.size();i++)
		{
			fSubject sub;
			Vector v = new Vector();
			nACLEntry e = (nACLEntry)acl.myACL.elementAt(i);
			 
			if(e.mySubject instanceof nSecurityGroup){
					sub = new fAclGroup(e.getSubject());
			}else{
				v.add(new fPrincipal(e.getSubject()));
				sub = new fSubject(v,null,null);
			}
			
			 
			BitSet b = ((nACLEntry)acl.myACL.elementAt(i)).getBitSet();
			try
			{
				list.add(sub, convertBitMap(b));
				
			}
			catch (Exception e1)
			{
						if(e1.getMessage()!=null && (e1.getMessage().equalsIgnoreCase("Elements not in order")
								|| e1.getMessage().equalsIgnoreCase("Duplicates not allowed"))){	
								throw new nNodeException("Duplicate or not in order : " + getName());
							}	else {
							throw new nBaseAdminException("Unknown exception thrown constructing the realm: " + getName() + " : ");
							}
					}
		}
	}
	
	protected nACL convertToAdminAPI(fAclList list) throws nBaseAdminException ,nNodeException
	{
		SortedVector v = new SortedVector();
		 
		Iterator eit = list.getIterator();
		while(eit.hasNext())
		{
			fAclEntry acle =  (fAclEntry) eit.next();
			if(!acle.getSubject().isGroup()){
				fPrincipal p = acle.getSubject().getPrincipals().elementAt(0);
				BitSet b = convertLong(acle.getPriv());
					try {
						v.add(createACLEntry(p.getName(),b));
					} catch (Exception e) {
						if(e.getMessage()!=null){
							if(e.getMessage().equalsIgnoreCase("Elements not in order")
								|| e.getMessage().equalsIgnoreCase("Duplicates not allowed")){	
								throw new nNodeException(getName() + " : " + p.getName());
							}	else {
							throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : " + p.getName() );
							}
						} else {
							throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :" + p.getName());
						}
						
					}
			} else {
				BitSet b = convertLong(acle.getPriv());
				try {
					v.add(createACLEntry(new nSecurityGroup((fAclGroup)acle.getSubject()),b));
				} catch (Exception e) {
					if(e.getMessage()!=null){
						if(e.getMessage().equalsIgnoreCase("Elements not in order")
							|| e.getMessage().equalsIgnoreCase("Duplicates not allowed")){	
							throw new nNodeException(getName() + " : ");
						}	else {
						throw new nBaseAdminException("Unknown exception thrown create ACL Entry: " + getName() + " : ");
						}
					} else {
						throw new nBaseAdminException("Null pointer thrown constructing the ACL Entry :");
					}
					
				}
			}
			
		}
		return new nACL(v);
	}

	protected nACLEntry createACLEntry(String s,BitSet b) throws nAdminIllegalArgumentException
	{
		return new nInterfaceViaEntry(s,b);
	}
	
	protected nACLEntry createACLEntry(nSecurityGroup s,BitSet b) throws nAdminIllegalArgumentException
	{
		return new nInterfaceViaEntry(s,b);
	}
	
	protected long convertBitMap(BitSet b)
	{
		long acl = 0;
		long i=1;
		for(int j=0;j<b.size();j++){
			if(b.get(j))acl |=i;
			i*=2;
		}
		return acl;
	}
	
	protected BitSet convertLong(long b)
	{
		BitSet checker = new BitSet();		
		for(long i=1,j=0;j<54;j++){
			if((b&i)!=0){
				checker.set((int)j);
			}
			i*=2;
		}
		return checker;
	}

	protected nBaseInterface(String name,String protocol,String adapter,int port,boolean autoStart) throws nAdminIllegalArgumentException
	{
		if(adapter==null || adapter.equals(" ") || adapter.equals("") || adapter.equals("\u0000"+"0"))throw new nAdminIllegalArgumentException("Adapter can not be " + adapter);
		if(port < 1|| port > 65535)throw new nAdminIllegalArgumentException("Port can not be " + port);
		myName = name;
		myProtocol = protocol;
		myAutoStart = autoStart;
		myPort = port;
		myAdapter = adapter.trim();
		
	}
	
	protected void setName(String name)
	{
		myName = name;
	}

	protected abstract fDriverConfig convert();

	protected void convert(fDriverConfig driver)
	{
		driver.setAdapter(myAdapter);
		driver.setPort(myPort);
		driver.setAutoStart(myAutoStart);
	}
}
