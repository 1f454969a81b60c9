package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fBaseTransportObject;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelPublishKeys;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Client side class that represents a channel on a Nirvana server. This class
 * does not have any connections to the server so is only a representation of a
 * channel. Use this object for creation and discovery. ie It represents the
 * channel attributes only and has no ability to publish/subscribe,browse etc
 *
 */
public class nChannelAttributes extends fBaseTransportObject implements SortedObject
{
    public static final String sMergeClassname = "MergeClassName"; //$NON-NLS-1$
    public static final String sSyncOnWrite = "SyncOnWrite"; //$NON-NLS-1$
    public static final String sSyncBatchSize = "SyncBatchSize"; //$NON-NLS-1$
    public static final String sSyncTime = "SyncTime"; //$NON-NLS-1$
    public static final String sHonorCapacity = "HonourCapacity"; //$NON-NLS-1$
    public static final String sPerformMaint = "PerformMaint"; //$NON-NLS-1$
    public static final String sStampDictionary = "StampDictionary"; //$NON-NLS-1$
    public static final String sEnableCaching = "EnableCaching"; //$NON-NLS-1$
    public static final String sEnableStoreBuffering = "EnableStoreBuffering"; //$NON-NLS-1$
    public static final String sStoreBufferSize = "StoreBufferSize"; //$NON-NLS-1$
    public static final String sCacheOnReload = "CacheOnReload"; //$NON-NLS-1$
    public static final String sFanoutArchiveTarget = "FanoutArchiveTarget"; //$NON-NLS-1$
    public static final String sResourcePriority = "Priority"; //$NON-NLS-1$
    public static final String sEnableMulticast = "EnableMulticast"; //$NON-NLS-1$
    public static final String sProtobufDescriptors = "protobufDescriptors";      // this is byte array 
    public static final String sProtobufDescriptor = "protobufDescriptor";  //$NON-NLS-1$
    public static final String sProtobufDescriptorNames = "protobufDescriptorNames"; //$NON-NLS-1$
    public static final String sProtobufDescriptorName = "protobufDescriptorName"; //$NON-NLS-1$
    public static final String sProtobufType = "protobufType";  //$NON-NLS-1$
    /**
     * Maximum number of events on the channel
     */
    protected int MAXEVENTS = 0;
    /**
     * TTL of events
     */
    protected long TTL = 0;
    /**
     * Type of channel
     */
    protected int type = 1;
    /**
     * Name of channel
     */
    protected String name;
    /**
     * a cached copy of the name in bytes
     */
    protected byte[] nameBytes;
    /**
     * The realm this channel belongs to
     */
    protected nRealm realm;
    protected Vector realmPath;
    /**
     * Unique ID of channel
     */
    protected long uniqueId = -1;
    /**
     * Ids given by regenerateUniqueId, from 2^62 up, clear of the ids a realm gives its stores.
     */
    private static final java.util.concurrent.atomic.AtomicLong sLocalUniqueIds = new java.util.concurrent.atomic.AtomicLong(1L << 62);
    /**
     * Set on attributes a client sends on several connections, where a cluster wide flag that
     * does not match a realm is no reason to refuse; not sent on the wire.
     */
    private boolean isIgnoreClusterFlagProblems = false;
    
    protected int myChannelMode = nConstants.CHAN_MODE_NORMAL;
    
    protected nChannelPublishKeys[] myKeys = null;

    /**
     * Is this is a cluster wide channel
     */
    protected boolean isClusterWide = false;

    /**
     * Dead event store pointer
     */
    protected long myDeadEventStoreId = -1;
    /**
     * Use the JMS engine?
     */
    protected boolean useJMSEngine= false;
    
    protected boolean eventUpdateEngine = false;
    /**
     * Meta data dictionary 
     */
    protected fEventDictionary myMetaDictionary;

    protected boolean isDurable=true;
    protected boolean isAutoDelete=false;
    /**
     * Construct a channel object without any attributes
     */
    public nChannelAttributes()
    {
        MAXEVENTS = nConstants.DEFAULT_STORE_CAPACITY;
        TTL = nConstants.DEFAULT_STORE_TTL;
    }
    
    /**
     * Construct a channel attribute object that is identical to a given object
     *
     * @param evt channel attribute object from which to copy the values
     */
    public nChannelAttributes( nChannelAttributes evt )
    {
        // References are copied, not contents. nameBytes, realmPath, myKeys and the metadata
        // dictionary are shared with the source, so later changes to the dictionary through either
        // object show in both.
        MAXEVENTS = evt.MAXEVENTS;
        TTL = evt.TTL;
        type = evt.type;
        name = evt.name;
        nameBytes = evt.nameBytes;
        realm = evt.realm;
        realmPath = evt.realmPath;
        uniqueId = evt.getUniqueId();
        myChannelMode = evt.myChannelMode;
        myKeys = evt.myKeys;
        isClusterWide = evt.isClusterWide;
        myDeadEventStoreId = evt.myDeadEventStoreId;
        useJMSEngine = evt.useJMSEngine;
        eventUpdateEngine = evt.eventUpdateEngine;
        myMetaDictionary = evt.myMetaDictionary;
        isAutoDelete = evt.isAutoDelete;
        isDurable = evt.isDurable;
    }

    /**
     * Constructor taking the important values for the Channel.
     * The max events and ttl can be set to 0 if they are not to be used
     *
     * @param theName Name of channel
     * @param maxEvents Max number of events held on the channel
     * @param TTL Time to live parameter to be applied to events
     * @param chanType Channel type
     * @throws nIllegalArgumentException
     */
    public nChannelAttributes(String theName, int maxEvents, long TTL, int chanType) throws nIllegalArgumentException
    {
        // TTL and capacity are set before the type because both setters ignore their value once
        // type is 5. With the default type 1 they are stored here.
        setName(theName);
        setTTL(TTL);
        setMaxEvents(maxEvents);
        setType(chanType);
        // simple channels hold no TTL or capacity
        if(type==5){
            this.TTL = 0;
            MAXEVENTS = 0;
        }
    }

    /**
     * Constructor taking the important values for the Channel.
     * The max events and ttl can be set to 0 if they are not to be used
     *
     * @param theName Name of channel
     * @param maxEvents Max number of events held on the channel
     * @param TTL Time to live parameter to be applied to events
     * @param chanType Channel type
     * @param theRealm Realm for foreign channel
     * @throws nIllegalArgumentException
     */
    public nChannelAttributes(String theName, int maxEvents, long TTL, int chanType, nRealm theRealm) throws nIllegalArgumentException
    {
        setName(theName);
        setTTL(TTL);
        setMaxEvents(maxEvents);
        setType(chanType);
        setRealm(theRealm);
        if(type==5){
            this.TTL = 0;
            MAXEVENTS = 0;
        }
    }

    /**
     * Returns the protobuf descriptors for this channel.
     * Every channel may have one or more descriptor. 
     * 
     * @return array of descriptor for this channel, or null if none are set
     * @throws nIllegalArgumentException if the stored descriptors could not be read
     */
    public byte[][] getProtobufDescriptors() throws nIllegalArgumentException
    {
        try 
        { 
            // The layout written by setProtobufDescriptors is an int count followed by that many
            // byte arrays. Null is returned only when the entry is missing or empty. A stored
            // count of 0 gives an empty array.
            byte[] data = getMetaData().getByteArray(sProtobufDescriptors); 
            if(data == null || data.length == 0)
                return null;
            fByteArrayInputStream bais = new fByteArrayInputStream(data);
            fEventInputStream eis = new fEventInputStream(bais, data.length);
            int size = eis.readInt();
            if (size < 0)
            {
                throw new IOException("Invalid descriptor count " + size); //$NON-NLS-1$
            }
            Vector<byte[]> descriptors = new Vector<byte[]>();
            for (int i=0;i<size;i++ ){ 
                descriptors.addElement(eis.readByteArray());
            }
            
            return descriptors.toArray(new byte[descriptors.size()][]);
        } 
        catch (Exception e) 
        { 
            // Any read error, a negative count included, is logged and rethrown as
            // nIllegalArgumentException.
            fLogger.log.report(fLogger.sFailure, "Exception in nChannelAttributes.getProtobufDescriptors() "+e.toString()); //$NON-NLS-1$
            throw new nIllegalArgumentException("Descriptor could not be read.", e); //$NON-NLS-1$
        } 
    }
    
    /**
     * Sets the set of protobuf descriptors for this channel. 
     * 
     * @param protobufDescriptors 
     * @throws nIllegalArgumentException if the descriptors could not be written
     */
    public void setProtobufDescriptors(byte[][] protobufDescriptors) throws nIllegalArgumentException
    {
        // Null is stored as a count of 0, so a later get returns an empty array rather than null.
        byte[][] ret = protobufDescriptors;
        if(ret == null)
            ret = new byte[0][0];
        
        fByteArrayOutputStream baos = new fByteArrayOutputStream();
        try
        {
            fEventOutputStream out = new fEventOutputStream(baos);
            out.writeInt(ret.length);
            int size = ret.length;
            for(int i=0;i<size;i++){ out.writeByteArray(ret[i]); }
            // getMetaData() creates the dictionary if needed, so once this is stored the
            // dictionary is non-empty and pack() includes it.
            getMetaData().put(sProtobufDescriptors, baos.toByteArray());
        }
        catch (IOException ioe)
        {
            throw new nIllegalArgumentException("Descriptor could not be written."); //$NON-NLS-1$
        }        
    }
    
    
    
    /**
     *  Sets the protobuf descriptor for this channel. Passing null removes it.
     * 
     * @param protobufDescriptor
     * 
     * @deprecated prefer setProtobufDescriptors
     */
    @Deprecated
    public void setProtobufDescriptor(byte[] protobufDescriptor)
    {
        // The single deprecated descriptor lives under its own key, separate from the list written
        // by setProtobufDescriptors.
        if (protobufDescriptor == null)
            getMetaData().remove(sProtobufDescriptor);
        else
            getMetaData().put(sProtobufDescriptor,protobufDescriptor); 
    }
      
    
    /**
     * Gets the protobuf descriptor for this channel.
     * 
     * @return protobuf descriptor for this channel 
     * 
     */
    public byte[] getProtobufDescriptor()
    {
        return (byte[])getMetaData().get(sProtobufDescriptor); 
    }
       
    
    /**
     *   
     *  Sets the fully qualified names of the protobuf descriptors for this channel
     *  
     *  it must be fully qualified, so it includes the namespace, to avoid name collisions. 
     *  Example: "Person" by itself is not valid, whereas "demo.contacts.addressbook.Person" is.
     *  
     * 
     * @param protobufDescriptorNames list of protobuf descriptor names for this channel 
     */
    public void setProtobufDescriptorNames(String[] protobufDescriptorNames)
    {
    	getMetaData().put(sProtobufDescriptorNames,protobufDescriptorNames); 
    }
    
    /**
     *  
     *  Sets the fully qualified name of the protobuf descriptor for this channel
     *  
     *  it must be fully qualified, so it includes the namespace, to avoid name collisions. 
     *  Example: "Person" by itself is not valid, whereas "demo.contacts.addressbook.Person" is.
     *  
     * 
     * @param protobufDescriptorName 
     */
    public void setProtobufDescriptorName(String protobufDescriptorName)
    {
    	getMetaData().put(sProtobufDescriptorName,protobufDescriptorName); 
    }
      
    /**
     * Gets the protobuf descriptor names for this channel. 
     * 
     * @return protobuf descriptor names for this channel 
     * 
     */
    public String[] getProtobufDescriptorNames()
    {
        return getMetaData().getStringArray(sProtobufDescriptorNames); 
    }
    
    /**
     * Gets the protobuf descriptor name for this channel. 
     * 
     * @return protobuf descriptor name for this channel 
     * 
     */
    public String getProtobufDescriptorName()
    {
        return getMetaData().getString(sProtobufDescriptorName); 
    }
    
    
    /**
     * Adds or changes the protobuf type for this channel.
     * - protobuf type: the protobuf content type (first part of selector).
     * @param protobufType the protobuf content type (first part of selector).
     */
    public void setProtobufType(String protobufType)
    {
    	getMetaData().put(sProtobufType,protobufType); 
    }
      
    /**
     * Gets the protobuf type for this channel. 
     * 
     * @return protobuf type for this channel 
     * 
     */
    public String getProtobufType()
    {
        return (String)getMetaData().get(sProtobufType); 
    }
    
    /**
     * Set the dead event handler channel ID
     * 
     * @param theId
     */
    public void setDeadEventHandler(long theId)
    {
        myDeadEventStoreId = theId;
    }
    
    /**
     * Get the dead event handler channel ID
     * 
     * @return the dead event handler channel ID
     */
    public long getDeadEventHandler()
    {
        return myDeadEventStoreId;
    }
    
    /**
     * Set whether this channel is cluster wide
     * 
     * @param theClusterWide true for cluster wide
     */
    public void setClusterWide(boolean theClusterWide)
    {
        isClusterWide = theClusterWide;
    }
    
    /**
     * Is this a cluster wide channel
     * 
     * @return true if this is a cluster wide channel
     */
    public boolean isClusterWide()
    {
        return isClusterWide;
    }
    
    /**
     * Set the publish keys for this channel
     * @param keys
     */
    public void setPublishKeys(nChannelPublishKeys[] keys)
    {
        // Ignored for type 5 channels, and any keys already set stay.
        if (type != 5)
        {
            myKeys = keys;
        }
    }
    
    /**
     * Is there a defined set of publish keys for this channel
     * @return the defined keys
     */
    public nChannelPublishKeys[] getPublishKeys()
    {
        return myKeys;
    }
    
    /**
     * Set the maximum number of events allowed for this channel.
     * 
     * @param EVENTS number of events
     * @throws nIllegalArgumentException if value is negative number
     */
    public void setMaxEvents(int EVENTS) throws nIllegalArgumentException
    {
        if (EVENTS < 0)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Illegal MaxEvents Value" + EVENTS);
        }

        // A negative value is rejected for every type, but for type 5 a valid value is not stored.
        if (type != 5)
        {
            MAXEVENTS = EVENTS;
        }
    }

    /**
     * Get the max Events allowed for the channel
     *
     * @return max Events allowed for the channel
     */
    public int getMaxEvents()
    {
        return MAXEVENTS;
    }

    /**
     * has the channel been imported from another realm
     *
     * @return true if channel is external else false
     */
    public boolean isExternal()
    {
        // A channel counts as external exactly when a realm is set.
        return (realm != null);
    }

    /**
     * set the time to live default for this channel
     *
     * @param TTL ttl in ms
     * @throws nIllegalArgumentException if the value is negative
     */
    public void setTTL(long TTL) throws nIllegalArgumentException
    {
        if (TTL < 0)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Illegal TTL Value");
        }

        // A negative value is rejected for every type, but for type 5 a valid value is not stored.
        if (type != 5)
        {
            this.TTL = TTL;
        }
    }

    /**
     * get the TTL value for this channel
     *
     * @return time to live for events on this channel
     */
    public long getTTL()
    {
        return TTL;
    }

    /**
     * set the channel unique id
     *
     * @param theUniqueid channel uniqueId
     */
    public void setUniqueId(long theUniqueid)
    {
        uniqueId = theUniqueid;
    }

    /**
     * Gives these attributes a new unique id of the client's own, for a store that stands for
     * stores on several connections.
     */
    public void regenerateUniqueId()
    {
        uniqueId = sLocalUniqueIds.incrementAndGet();
    }

    public void setIgnoreClusterFlagProblems()
    {
        isIgnoreClusterFlagProblems = true;
    }

    public boolean isIgnoreClusterFlagProblems()
    {
        return isIgnoreClusterFlagProblems;
    }

    /**
     * get the unique id for this channel
     *
     * @return channel unique id
     */
    public long getUniqueId()
    {
        return uniqueId;
    }

    /**
     * Set the realm this channel belongs to
     *
     * @param theRealm realm to associate with this channel
     */
    public void setRealm(nRealm theRealm)
    {
        realm = theRealm;
    }

    /**
     * get the realm for this channel
     *
     * @return the realm associated with this channel
     */
    public nRealm getRealm()
    {
        return realm;
    }

    /**
     * set the name for this channel. The name is validated before it is stored.
     * 
     * @param name the channel name
     * @throws nIllegalArgumentException if the name does not conform
     */
    public void setName(String name) throws nIllegalArgumentException
    {
        try
        {
            // The validated result is stored, not the argument, and nameBytes is rebuilt to match.
            // Any failure from either call becomes nIllegalArgumentException.
            this.name = nConstants.validate(name);
            nameBytes = fStringByteConverter.convert(this.name);
            
        }
        catch (Exception e)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Invalid name specified");
        }
    }

    /**
     * get the channel name for this channel
     *
     * @return channel name
     * @throws nBaseClientException if name has not been set
     */
    public String getFullName() throws nBaseClientException
    {
        if (name == null)
        {
            throw new nBaseClientException("nChannelAttributes: name not set");
        }
        return name;
    }

    /**
     * get the name for this channel.
     *
     * @return the channel name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the type of channel.
     *
     * @param chanType
     * @throws nIllegalArgumentException if given type is invalid
     */
    public void setType(int chanType) throws nIllegalArgumentException
    {
        // Accepted types are 1, 2, 3, 4, 5, 7 and 8. Changing the type does not alter the TTL or
        // capacity already stored.
        if (chanType != 1 && chanType != 2 && chanType != 3 && chanType != 5 && chanType != 7 && chanType != 4&&chanType!= 8)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Type !" + chanType);
        }

        type = chanType;
    }
    
    /**
     * Set the channel mode (100 for a channel, 101 for a queue)
     * 
     * @param chanMode
     * @throws nIllegalArgumentException
     */
    public void setChannelMode(int chanMode) throws nIllegalArgumentException
    {
        if (chanMode != nConstants.CHAN_MODE_NORMAL && chanMode != nConstants.CHAN_MODE_QUEUE)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Illegal Channel Mode!" + chanMode);
        }

        myChannelMode = chanMode;
    }
    
    public int getChannelMode()
    {
        return myChannelMode;
    }

    /**
     * returns the channel type
     *
     * @return the channel type
     *
     */
    public int getType()
    {
        return type;
    }

    /**
     * Does this channel require the event update engine
     * @return true if required
     */
    public boolean isEventUpdateEngine()
    {
        return eventUpdateEngine;
    }
    
    /**
     * Set whether event update engine is required
     * @param eventUpdateEngine
     */
    public void setEventUpdateEngine(boolean eventUpdateEngine)
    {
        this.eventUpdateEngine = eventUpdateEngine;
    }
    
    /**
     * Will the JMS engine be used for this channel
     * @return true if the JMS engine is required
     */
    public boolean isUseJMSEngine()
    {
        return useJMSEngine;
    }
    
    /**
     * Set whether we will use the JMS engine
     * @param useJMSEngine
     */
    public void setUseJMSEngine(boolean useJMSEngine)
    {
        this.useJMSEngine = useJMSEngine;
    }
    
    /**
     * Created on first use so callers can put entries without a null check. An empty dictionary is
     * still left out by pack().
     */
    public fEventDictionary getMetaData()
    {
        if (myMetaDictionary == null)
        {
            myMetaDictionary = new fEventDictionary();
        }
        return myMetaDictionary;
    }
    
    public void setMetaData(fEventDictionary dict)
    {
        myMetaDictionary = dict;
    }
    
    /**
     * Is this a durable channel
     * @return true if we expect the channel to be durable
     */
    public boolean isDurable()
    {
        return isDurable;
    }

    /**
     * Set whether this channel should be durable or not
     * @param isDurable
     */
    public void setDurable(boolean isDurable)
    {
        this.isDurable = isDurable;
    }

    /**
     * Will this temporary channel automatically be removed when there are no more refs to it (subs/pubs)
     * @return true if so
     */
    public boolean isAutoDelete()
    {
        return isAutoDelete;
    }

    /**
     * Should this channel be automatically deleted when there are no refs to it (pubs/subs)
     * @param isAutoDelete 
     */
    public void setAutoDelete(boolean isAutoDelete)
    {
        this.isAutoDelete = isAutoDelete;
    }

    @Override
    public void readExternal(fEventInputStream i) throws IOException, ClassNotFoundException
    {
        // The field order here must match writeExternal exactly: mode, capacity, type, id, TTL,
        // name bytes, realm flag and realm, key count and keys, flag byte, dead event store id,
        // then metadata bytes only when flag 4 is set.
        myChannelMode = i.readInt();
        MAXEVENTS = i.readInt();
        type = i.readInt();
        uniqueId = i.readLong();
        TTL = i.readLong();

        nameBytes = i.readByteArray();
        name = fStringByteConverter.convert(nameBytes);
        // Any validation failure becomes an IOException, so a bad name aborts the whole read.
        // setName also rebuilds nameBytes from the decoded name.
        try
        {
            // setName validates the name read from the stream
            this.setName(name);
        }
        catch (Exception t)
        {
            throw new IOException("Read null channel name from event stream");
        }

        // read the realm if present
        boolean hasRealm = i.readBoolean();
        if (hasRealm == true)
        {
            realm = new nRealm();
            realm.readExternal(i);
        }

        int num = i.readInt();
        if (num < 0)
        {
            throw new IOException("Invalid publish key count read from event stream");
        }
        // A count of zero leaves myKeys as it was. A key whose constructor fails with a non-IO
        // exception is stored as null, so the array still holds num entries. An IOException aborts
        // the read.
        if (num!=0)
        {
            Vector<nChannelPublishKeys> keys = new Vector<nChannelPublishKeys>();
            for (int x=0;x<num;x++)
            {
                try
                {
                    keys.addElement(new nChannelPublishKeys(i.readString(),i.readInt()));
                }
                catch (IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    keys.addElement(null);
                }
            }
            myKeys = keys.toArray(new nChannelPublishKeys[keys.size()]);
        }
        // Flag bits are 1 cluster wide, 2 JMS engine, 4 metadata follows, 8 event update engine,
        // 16 not durable and 32 auto delete. Bit 16 is inverted, so a clear bit reads as durable.
        byte bools = i.readByte();
        isClusterWide = (bools &1) != 0;
        useJMSEngine = (bools &2) != 0;
        eventUpdateEngine = (bools &8) != 0;
        isDurable = (bools &16) == 0;
        isAutoDelete = (bools & 32) != 0;
        
        myDeadEventStoreId = i.readLong();
        
        if ((bools&4)!=0)
        {
            byte[] d = i.readByteArray();
            unpack(d);
        }
    }

    @Override
    public void writeExternal(fEventOutputStream o) throws IOException
    {
        o.writeInt(myChannelMode);
        o.writeInt(MAXEVENTS);
        o.writeInt(type);
        o.writeLong(uniqueId);
        o.writeLong(TTL);

        o.writeByteArray(nameBytes);

        boolean hasRealm = (realm != null);

        o.writeBoolean(hasRealm);
        if (hasRealm == true)
        {
            realm.writeExternal(o);
        }
        // A null key array is written as a count of 0.
        if( myKeys != null)
        {
            int count = 0;
            for (int x=0;x<myKeys.length;x++)
            {
                if (myKeys[x] != null)
                {
                    count++;
                }
            }
            o.writeInt(count);
            for (int x=0;x<myKeys.length;x++)
            {
                if (myKeys[x] == null)
                {
                    continue;
                }
                o.writeString(myKeys[x].getName());
                o.writeInt(myKeys[x].getDepth());
            }
        }
        else
        {
            o.writeInt(0);
        }
        
        // This is null when there is no dictionary or it is empty. In that case flag 4 stays clear
        // and no metadata bytes follow.
        byte[] d = pack();
        
        // Each bit is added at most once, so the sum equals OR-ing them. For example, a
        // cluster-wide, non-durable channel with metadata writes 1 + 4 + 16 = 21.
        byte bools = 0;
        if (isClusterWide)
        {
            bools = (byte) (bools + 1);
        }
        if (useJMSEngine)
        {
            bools = (byte) (bools + 2);
        }
        if (eventUpdateEngine)
        {
            bools = (byte) (bools + 8);
        }
        if (d!= null)
        {
            bools = (byte) (bools + 4);
        }
        if (isDurable == false)
        {
            bools = (byte) (bools + 16);
        }
        if (isAutoDelete)
        {
            bools = (byte) (bools + 32);
        }
        o.writeByte(bools);
        o.writeLong(myDeadEventStoreId);
        if (d != null)
            o.writeByteArray(d);
    }

    @Override
    public int getSize()
    {
        // Counts only the fixed fields, the name and the realm flag byte: 4+4+4+8+8+1 = 29, plus 4
        // + name length, plus 1. A 10-byte name gives 29 + 14 + 1 = 44. nameBytes must already be
        // set.
        int size = 0;
        size += 4; // channelMode;
        size += 4; // MAXEVENTS;
        size += 4; // type;
        size += 8; // uniqueId;
        size += 8; // ttl
        size += 1; // bools
        size += (4 + nameBytes.length);

        // see if the realm exists
        size += 1;
        if (realm != null)
        {
        }
        return size;
    }

    /**
     * Get a string representation of this channel
     * 
     * @return string representation of a channel
     */
    @Override
    public String toString()
    {
        String ret;
        if (name == null)
        {
            return "";
        }
        else
        {
            ret = "Channel Name = " + name + "\n";
            ret += " realm = " + realm + "\n";
            ret += " ttl = " + TTL + "\n";
            ret += " max events " + MAXEVENTS + "\n";
            ret += " type = ";

            if (type == 1)
            {
                ret += "NORMAL\n";
            }
            else if (type == 2)
            {
                ret += "PERSISTENT\n";
            }
            else if (type == 3)
            {
                ret += "MIXED\n";
            }
            else if (type == 4)
            {
                ret += "SIMPLE\n";
            }
            else if (type == 5)
            {
                ret += "SIMPLE\n";
            }
            else if (type == 7)
            {
                ret += "Off Heap\n";
            }
            else
            {
                ret+="UNKNOWN\n";
            }
            
            // Mode 101 is shown as a queue, and any other mode as a channel.
            if (getChannelMode()==nConstants.CHAN_MODE_QUEUE)
            {
                ret += "is a Queue \n";
            }else 
            {
                ret += "is a Channel \n";
            }

            if (isExternal() == true)
            {
                ret += "Is External";
            }
            else
            {
                ret += "Is Not External";
            }

            
            ret+= "Unique Id = " +getUniqueId();
        }
        return ret;
    }

    /**
     * Compares this object with the specified object for equality
     * 
     * @param o object to compare to
     * @return true if they are equal else false
     */
    public boolean isMatch(Object o)
    {
        return (compare(o) == 0);
    }
    
    /**
     * Equality is by unique id only. Channels with different names but the same id are equal, and
     * a Long holding the same id also matches.
     */
    @Override
    @Deprecated
    public boolean equals( Object nd )
    {
        return isMatch(nd);
    }
    

    @Override
    public int hashCode()
    {
        // Truncates the id to its low 32 bits. Objects equal by id always hash alike.
        return (int) uniqueId;
    }

    @Override
    public boolean lessThan( Object o )
    {
        return (compare( o ) < 0);
    }

    /**
     * Orders by unique id against a Long, another nChannelAttributes or an nClientChannelList's
     * attributes. Any other type compares as greater, so equals and lessThan both give false.
     */
    private long compare( Object o )
    {
        if( o instanceof Long )
            return (uniqueId - (Long)o);
        else if( o instanceof nChannelAttributes )
        {
            nChannelAttributes ch = (nChannelAttributes) o;
            return (uniqueId - ch.uniqueId);
        }
        else if( o instanceof nClientChannelList )
        {
            nClientChannelList ncl = (nClientChannelList) o;
            return (uniqueId - ncl.getAttributes().getUniqueId());
        }
        return 1;
    }

    @Override
    public boolean equals( long number )
    {
        return (uniqueId == number);
    }

    @Override
    public boolean lessThan( long number )
    {
        return (uniqueId < number);
    }
    
    /**
     * Is this channel set up to auto maintain itself
     * @return true or false
     */
    public boolean isAutoMaintain()
    {
        boolean ret = false;
        // Only types 2 and 3 read the PerformMaint entry. All other types report false.
        if (type == 3 || type == 2)
        {
            ret = getMetaData().getBoolean(sPerformMaint);
        }
        return ret;
    }
    
    protected byte[] pack()
    {
        byte[] ret = null;
        // The stream is flushed before its bytes are taken.
        if (myMetaDictionary != null && myMetaDictionary.getSize() > 0)
        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          try
          {
            fEventOutputStream out = new fEventOutputStream(bos, true);
            myMetaDictionary.writeExternal(out);
            out.flush();
            ret = bos.toByteArray();
          }
          catch (IOException e)
          {
          }
        }
        return ret;
    }

    protected void unpack(byte[] data)
    {
        // The dictionary is replaced before reading. A read error is ignored, leaving whatever
        // entries were read before it.
        myMetaDictionary = new fEventDictionary();
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        try
        {
            fEventInputStream in = new fEventInputStream(bin, 100000000,true);
            myMetaDictionary.readExternal(in);
            in.close();
        }
        catch (Exception e)
        {
        }
    }
}
