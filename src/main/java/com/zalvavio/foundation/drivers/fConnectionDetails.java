/*
 * Parses and formats connection URLs of the form protocol[c]://host:port/file?key=value&...,
 * holding the protocol type, host, port, file, a weight and several option flags. Each type number
 * indexes three parallel tables: sProtocolStrings for the scheme name, sConnectionWeights for the
 * weight, and the PROTOCOL_IDENTIFIER enum. The weight alone drives ordering, equality and
 * hashCode, so instances rank by protocol rather than by address. writeExternal and readExternal
 * carry the fields and flags over an event stream, and getSize reports the byte count of that
 * layout.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.util.regex.Pattern;

public class fConnectionDetails extends fBaseObject implements SortedObject, fExternalable {
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.53 $";
    /**
     * Evaluated once at class load. It is true only when the property is "true" ignoring case, and
     * the default is false.
     */
    public static final boolean sAllowBandwidthMonitoring = fEnvironment.getProperty("EnableBandwidthMonitoring", "false").equalsIgnoreCase("true");
    /**
     * Type numbers must stay contiguous from 0 and in the same order as sProtocolStrings,
     * sConnectionWeights and PROTOCOL_IDENTIFIER, since each is indexed directly by them.
     * s_ProtocolEnd equals the table length, 17.
     */
    public static final int s_nsp = 0;
    public static final int s_nhp = 1;    
    public static final int s_nsps = 2;
    public static final int s_nhps = 3;
    public static final int s_nrsp = 4;
    public static final int s_nrsps = 5;
    public static final int s_loop = 6;
    public static final int s_amqp = 7;
    public static final int s_raw = 8;
    public static final int s_comet = 9;
    public static final int s_lp = 10;
    public static final int s_mqtt = 11;
    public static final int s_shm = 12;
    public static final int s_rdma = 13;
    public static final int s_mlt = 14;
    public static final int s_stomp = 15;
    public static final int s_xmpp = 16;    
    public static final int s_ProtocolEnd = 17;
        
    public static boolean sEnableReverseDNSLookups = true;
    public static boolean sEnableConnectionDebug = false;
    public static int sBufferSize = 100;
    
    protected static String[] sProtocolStrings = {"nsp", "nhp", "nsps", "nhps", "nrsp", "nrsps", "loop", "amqp", "raw", "comet", "lp", "mqtt", "shm", "rdma", "mlt", "stomp" , "xmpp"  };
    
    /**
     * Weights are listed in type order. For example s_nsps (2) maps to 20 and s_nsp (0) maps to
     * 100, so under lessThan an nsps connection ranks before an nsp one.
     */
    protected static int[] sConnectionWeights = { 100, 200, 20, 80, 10, 12, 1000, 1010, 1020, 1040, 1041, 1042, 10000, 20000,30000,40000,50000};
    
    private int myType;
    private String myHost;
    private int myPort;
    private String myFile;
    private int myWeight;
    private String myVirtualName;
    /**
     * Set when the URL scheme ends in a c, as in nhpc. It shows up in toString and is bit 2 of the
     * serialized flag byte.
     */
    private boolean connect;
    private boolean interRealmComms;
    private boolean advertise;
    private boolean canClientsConnect;
    
    /**
     * Every field stays at its default until readExternal fills it.
     */
    public fConnectionDetails() throws IOException {
    }
    

    public fConnectionDetails(String aDetails) throws IOException {
        parseUrl(aDetails);
        // The weight is looked up only after parseUrl has resolved myType.
        myWeight = sConnectionWeights[myType];
    }

    /**
     * aType must lie in 0..16, or the weight lookup throws ArrayIndexOutOfBoundsException. A null
     * file is stored as an empty string.
     */
    public fConnectionDetails(int aType, String aHost, int aPort, String aFile) {
        super();
        myType = aType;
        myHost = aHost;
        myPort = aPort;
        if ( aFile != null ) {
        	myFile = aFile;
        } else {
        	myFile = "";
        }
        myWeight = sConnectionWeights[aType];
        connect = false;
    }
    
    public int getType() {
        return myType;
    }
    
    public String getHost() {
        return myHost;
    }
    
    public int getPort() {
        return myPort;
    }
    
    public String getFile() {
        return myFile;
    }
    
    public int getWeight() {
        return myWeight;
    }

    public boolean useConnect() {
      return connect;
    }
    
    
    public boolean getAllowForInterRealm() {
      return interRealmComms;
    }

    public void setAllowForInterRealm(boolean inter) {
      interRealmComms = inter;
    }
    
    public boolean getAdvertise() {
        return advertise;
    }

    public void setAdvertise(boolean advertise) {
        this.advertise = advertise;
    }

    public boolean getClientConnectFlag() {
        return canClientsConnect;
    }

    public void setClientConnectFlag(boolean canClientsConnect) {
        this.canClientsConnect = canClientsConnect;
    }

    
    public String toString() {
        String proto = getProtocolString(myType);
        if ( useConnect() ) {
            proto += "c";
        }
        String port = ":"+myPort+"/";
        if ( myFile != null && myFile.startsWith("/") ) {
        	port = ":"+myPort;
        }
        if ( myType == fConnectionDetails.s_shm ) {
        	port = "";
        }
        if ( myFile != null ) {
        	return proto+"://"+myHost+port+myFile;
        } else {
        	return proto+"://"+myHost+port;            
        }
    }
    
    /**
     * The protocols by name, in the order of their type numbers (s_nsp = nsp.ordinal() ...).
     */
    public enum PROTOCOL_IDENTIFIER { nsp, nhp, nsps, nhps, nrsp, nrsps, loop, amqp, raw, comet, lp, mqtt, shm, rdma, mlt, stomp, xmpp }

    /**
     * @return the protocol of this connection as a PROTOCOL_IDENTIFIER
     */
    public PROTOCOL_IDENTIFIER getDriverType() {
        // This works only because the enum constants are declared in type-number order.
        return PROTOCOL_IDENTIFIER.values()[myType];
    }

    /**
     * Builds a URL in the form this class parses, e.g. nsp://host:9000/
     */
    public static String getURL(String aProtocol, String aHost, int aPort, String aFile) {
        StringBuilder sb = new StringBuilder();
        sb.append(aProtocol).append("://").append(aHost);
        if (!"shm".equalsIgnoreCase(aProtocol)) {
            sb.append(":").append(aPort).append("/");
        }
        if (aFile != null) {
            sb.append(aFile);
        }
        return sb.toString();
    }

    public static String getProtocolString(int aType) {
        return sProtocolStrings[aType];
    }

    /**
     * Case-insensitive linear search that returns the table index, which is the type number. An
     * unmatched name throws IOException.
     */
    public static int getProtocolType(String aProto) throws IOException {
        for (int i=0;i<sProtocolStrings.length;i++) {
            if (sProtocolStrings[i].equalsIgnoreCase(aProto)) return i;
        }
        throw new IOException("Unknown protocol");
    }
    
    public boolean isVirtual()
    {
      return myVirtualName!=null;
    }
    
    public String getVirtualName()
    {
      return myVirtualName;
    }
    
    public void setVirtualName(String virtual)
    {
      myVirtualName = virtual;
    }
    
    private void parseUrl(String aUrl) throws IOException 
    {
        int iMarker = aUrl.indexOf("://");
        if (iMarker == -1) throw new IOException("No protocol supplied");
        String sProtocol = aUrl.substring(0,iMarker).toLowerCase();
        
        // Schemes named shm, or containing m or c, are examined for a connect suffix. A trailing c
        // sets connect and is stripped, so nhpsc becomes nhps with connect true, whereas comet
        // keeps its name because it does not end in c.
        if (sProtocol.equals("shm") || (sProtocol.lastIndexOf("m") != -1) || (sProtocol.lastIndexOf("c") != -1)) 
        {
            if ( sProtocol.equals("shm")) {
                connect = false;
            } else if ( sProtocol.lastIndexOf("m") != -1 ) {
                connect = false;
            }
            if (sProtocol.endsWith("c")) {
              connect = true;
              int s = sProtocol.lastIndexOf("c");
              if (s==sProtocol.length()) 
                  sProtocol = sProtocol.substring(0,s)+sProtocol.substring(s+1);
              else
                  sProtocol = sProtocol.substring(0,s);
            }
        }
        
        // Any scheme that, after suffix removal, is not in sProtocolStrings throws
        // IOException("Unknown protocol").
        myType = getProtocolType(sProtocol);
        
        
        String sDetails = aUrl.substring(iMarker+3);
        if ( myType == fConnectionDetails.s_shm ) {
        	try {
        		myHost = parseSHMPath(sDetails);
        	} catch ( Exception ex ) {
        		throw new IOException(ex);
        	}
        } else { // not SHM!
	        // The last colon splits host from port, so earlier colons stay in the host. For
	        // example h:9000/a?inter=true yields host h, port 9000 and file /a?inter=true before
	        // the query is handled below.
	        Integer iColonMarker = sDetails.lastIndexOf(":");
	        String sPort = "", sSlash = "";
	             
	        if (iColonMarker != -1) {
	            myHost = sDetails.substring(0,iColonMarker);
	            String t = sDetails.substring(iColonMarker+1);
	            int i = t.indexOf("/");
	            if (i == -1) {
	                sPort = t;
	            } else {
	                sPort = t.substring(0, i);
	                if ( i == t.length() ) {
	                    
	                } else {
	                    sSlash = t.substring(i);
	                }
	            }
	            // A non-numeric port throws NumberFormatException, which is not an IOException.
	            myPort = Integer.parseInt(sPort);
	            // A lone "/" after the port leaves myFile null.
	            if (sSlash.length() > 1) {
	                myFile = sSlash;
	            }
	        } else {
	            // Without a colon only nsp (9000), nhp (80), nsps (9443), nhps (443) and rdma
	            // (9100) get a default port; other types keep port 0.
	            switch (myType) {
	                case s_nsp : myPort = 9000;   break; 
	                case s_nhp : myPort = 80;     break;
	                case s_nsps: myPort = 9443;    break;
	                case s_nhps: myPort = 443; break;
	                case s_rdma:myPort = 9100; break;
	            }
	                       
	            Integer iSlashMarker = sDetails.indexOf("/");
	            if (iSlashMarker == -1) {
	                myHost = sDetails;
	            } else {
	                // The file keeps its leading slash, so h/a gives host h and file /a.
	                myHost = sDetails.substring(0,iSlashMarker);
	                if (iSlashMarker < sDetails.length()) {
	                    myFile = sDetails.substring(iSlashMarker);
	                }
	            }
	        }
        }
        if (myFile != null) {
            // A bare slash means no file, and the query part is only examined when something
            // remains.
            if (myFile.equalsIgnoreCase("/")) {
                myFile="";
            }
            if (myFile.length()>0) 
            {
              // Query pairs are split on & and =. inter=true sets interRealmComms and
              // virtualrealm=name sets the virtual name; pairs without a value are skipped and
              // other keys are ignored. A file of /?inter=true ends up empty.
              int iQuestionMarker = myFile.indexOf("?");
              if (iQuestionMarker!=-1)
              {
                String tail =  myFile.substring(iQuestionMarker+1);
                myFile= myFile.substring(0,iQuestionMarker);
                if (myFile.equals("/")) myFile="";
                String[] settings = tail.split("&");
                for (int i=0;i<settings.length;i++)
                {
                  String[] kv = settings[i].split("=");
                  if (kv.length < 2) continue;
                  if (kv[0].trim().equalsIgnoreCase("inter"))
                  {
                    if (kv[1].trim().equalsIgnoreCase("true"))
                      interRealmComms = true;
                  } else if (kv[0].trim().equalsIgnoreCase("virtualrealm"))
                  {
                      myVirtualName = kv[1].trim();
                  }
                }
              }
            }
        }
        if ( myType != fConnectionDetails.s_shm ) {
        	if (myHost.length() == 0) {
                throw new IOException("Invalid host name");
        	}
        }    
        // The connect suffix is refused on nsp, nhp and nsps and accepted on the other types.
        if (myType == fConnectionDetails.s_nsp) {
            if (connect) throw new IOException("Connect option not valid on nsp");
        }
        if (myType == fConnectionDetails.s_nhp) {
            if (connect) throw new IOException("Multiplex option not valid on nhp");
        }
        if (myType == fConnectionDetails.s_nsps) {
            if (connect) throw new IOException("Connect option not valid on nsps");
        }
        if ( myType == fConnectionDetails.s_shm )
        {
            // The shm branch never sets myFile, so the parsed path moves into the file and the
            // host becomes empty.
            if (myFile==null)
            {
                myFile=myHost;
                myHost="";
            }
        }
    }
    /**
     * A path starting with / is returned unchanged. Without a colon, everything up to the first
     * slash is dropped, so host/tmp/q gives /tmp/q. With a colon, only one letter followed by a
     * colon is accepted, as in C:\q. A colon-free input with no slash throws
     * ArrayIndexOutOfBoundsException, and a bad colon form throws IllegalArgumentException;
     * parseUrl wraps both in IOException.
     */
    public String parseSHMPath(String host)
    {
		
        if ( host.startsWith( "/" ) ) {
            return host; // linux
        }
        else if ( !host.contains( ":" ) ){
            String[] s = host.split( "/", 2 );
            return "/" + s[1]; // linux
        } else {
            if ( Pattern.matches( "[a-zA-Z]" + ":.*", host ) ) {
                return host; // windows
            }
            throw new IllegalArgumentException( "Invalid path : " + host );
        }

    }
    /**
     * An overload that compares by weight only; it does not override Object.equals.
     */
    public boolean equals(long aWeight) {
        if (myWeight==aWeight) return true;
        return false;
    }
    public boolean lessThan(long aWeight) {
        return (myWeight<aWeight);
    }
	/**
	 * compare returns the other weight minus this weight, so this returns true when this object is
	 * lighter than the argument. An Integer argument is taken as a weight, and any other type
	 * counts as heavier.
	 */
	public boolean lessThan(Object aObject) {
		return (compare(aObject)>0);
	}
	public boolean isMatch(Object aObject) {
		return (compare(aObject)==0);
	}
    
    /**
     * Equality is by weight only, so two nsp connections to different hosts are equal. This stays
     * consistent with hashCode returning the weight.
     */
    public boolean equals (Object aOb) 
    {
      return isMatch(aOb);
    }
    public int hashCode()
    {
      return myWeight;
    }
  
    
    private int compare(Object aOb) {
        if (aOb instanceof fConnectionDetails) {
            return ((fConnectionDetails)aOb).myWeight-myWeight;
        } else if (aOb instanceof Integer) {
            return ((Integer)aOb).intValue()-myWeight;
        }
        return 1;
    }
    /**
     * Counts 4 bytes per int, a 4-byte length plus one byte per character for each string, and 1
     * for the flag byte. For example host h and file "" give 22. myHost must be non-null.
     */
    public int getSize() {
        int iRet = 4;
        iRet += 4;
        iRet += 4;
        iRet += 4; iRet += myHost.length(); // myHost 
        iRet += 4; // length of file string
        if (myFile != null) {
            iRet += myFile.length(); // myFile
        }
        iRet += 1; // flag byte
        return iRet;
    }
    
    
    /**
     * Field order here must match readExternal exactly. The flag byte packs connect as 2,
     * inter-realm as 4, advertise as 8 and client-connect as 16. The virtual name is not written,
     * so a copy read into a new object is not virtual.
     */
    public void writeExternal(fEventOutputStream aStream) throws IOException 
    {
        aStream.writeInt(myType);
        aStream.writeInt(myPort);
        aStream.writeInt(myWeight);
        aStream.writeString(myHost);
        aStream.writeString(myFile);
        byte b = 0;
        if (useConnect()) b+=2;
        if (getAllowForInterRealm()) b+=4;
        if (getAdvertise())b+=8;
        if (canClientsConnect)b+=16;
        aStream.writeByte(b);
    }
    
    public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException 
    {
        myType = aStream.readInt();
        myPort = aStream.readInt();
        myWeight = aStream.readInt();
        myHost = aStream.readString();
        myFile = aStream.readString();
        // A null file read from the stream is normalised to an empty string.
        if (myFile == null) {
        	myFile = "";
        }
        
        byte projVal = aStream.readByte();
        connect = (projVal&2)!=0;
        interRealmComms = (projVal&4)!=0;
       	advertise = (projVal&8)!=0;
       	canClientsConnect = (projVal&16)!=0;
    }  

}
