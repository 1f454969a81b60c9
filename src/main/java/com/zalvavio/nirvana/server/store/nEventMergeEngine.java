/*
 * Produces an updated event by merging the dictionary of an enhancement event into a clone of an
 * original event. The merge goes either through a merge extension plugin or through the
 * dictionary's own merge.
 */
package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.server.plugins.extensions.mergeEngine.nMergeEngineExtension;

public class nEventMergeEngine
{
    private nMergeEngineExtension myExtension;

    public nEventMergeEngine()
    {
        this(null);
    }

    public nEventMergeEngine(nMergeEngineExtension ex)
    {
        myExtension = ex;
    }

    public nPublished merge(nPublished first, nPublished second)
    {
        // The two-argument form always passes override as true.
        return merge(first, second, true);
    }
    
    /**
     * Merge updates an event with the changes from another event
     *
     * @param original the event whose dictionary defines the existing fields and their values
     * @param enhancement defines new fields and values to include in the event
     * @param override passed to the dictionary merge when no merge extension is set
     * 
     * @return a clone of the original event with the merged dictionary
     * 
     */
    public nPublished merge(nPublished original, nPublished enhancement, boolean override)
    {
        nPublished clonedOriginal = (nPublished) original.getClone();
        clonedOriginal.setId(original.getId());
        // The clone keeps the original id, and its JSON is cleared because its dictionary may
        // change below.
        clonedOriginal.clearJSON();
        
        // If the original has no dictionary, the result gets a new dictionary copied from the
        // enhancement; if the enhancement has no dictionary, the clone is returned with its
        // dictionary unchanged.
        if (clonedOriginal.getDictionary() == null
            && enhancement.getDictionary() != null)
        {
            fEventDictionary dict = new fEventDictionary();
            dict.copy(enhancement.getDictionary());
            clonedOriginal.setDictionary(dict);
        }
        else 
        {                
            if (enhancement.getDictionary() != null)
            {
                if (myExtension != null)
                {
                    // Both dictionaries are present here, and the extension receives them wrapped
                    // as event properties together with the enhancement's EID.
                    clonedOriginal.setDictionary(customMerge(clonedOriginal.getDictionary(), enhancement.getDictionary(), enhancement.getEID()));
                }
                else
                {
                    clonedOriginal.getDictionary().merge(enhancement.getDictionary(), true, override);
                }
            }
        }
        
        return clonedOriginal;
    }

    private fEventDictionary customMerge(fEventDictionary original, fEventDictionary enhancement, long eid)
    {
        try
        {
            sEventProperties p1 = new sEventProperties(original);
            sEventProperties p2 = new sEventProperties(enhancement);
            
            nEventProperties merged = myExtension.merge(p1, p2, eid);
            return new sEventProperties(merged).getDictionary();
        }
        catch (Throwable e)
        {
            // Any failure in the extension, an Error included, is logged and the clone's unmerged
            // dictionary is kept, so merge still returns an event.
            fLogger.println(fLogger.sWarning, "MergeChannelEngine: Custom merge failed with the following exception");
            fLogger.println(fLogger.sWarning, e);
            return original;
        }
    }

    /**
     * Exposes the protected dictionary of nEventProperties so that merged properties can be turned
     * back into an fEventDictionary.
     */
    public static class sEventProperties extends nEventProperties
    {
        public sEventProperties(fEventDictionary dict)
        {
            super(dict);
        }

        public sEventProperties(nEventProperties properties)
        {
            super(properties, false);
        }

        public fEventDictionary getDictionary()
        {
            return myDictionary;
        }
    }
}
