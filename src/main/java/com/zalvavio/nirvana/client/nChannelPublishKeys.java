package com.zalvavio.nirvana.client;

public class nChannelPublishKeys
{
 String myName=null;
 int myDepth=-2;

 /**
 * Constructor
 * @param aName the name of the event
 * @param aDepth the maximum number of events to be allowed to be unackd
 * (Retained on the realm server) before publish is blocked.
 * @throws nIllegalArgumentException
 */
 public nChannelPublishKeys(String aName, int aDepth)
   throws nIllegalArgumentException
 {
 if (aName==null)
 {
  throw new nIllegalArgumentException("Cannot pass null string");
 }
 if (aName.equals("\u0000"))
 {
  throw new nIllegalArgumentException("Cannot pass unicode zero");
 }
 if (aName.equals("")) 
      throw new nIllegalArgumentException("Empty name passed");
 if (aName.indexOf(" ")!=-1)
 {
  throw new nIllegalArgumentException("Illegal space character found in name");
 }
 if (aDepth<1)
 {
   throw new nIllegalArgumentException("depth less than 1");
 }
 myName=aName;
 myDepth=aDepth;
 
 }

 /**
 * Get the name of the event
 * @return the name of this event
 */
   public String getName()
   {
   return myName;
   }

   /**
   * Get the max number of unackd events to be allowed.
   * @return the max depth
   */
   public int getDepth()
   {
   return myDepth;
   }

 protected nChannelPublishKeys()
 {
 }
}
