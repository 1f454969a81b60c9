package com.zalvavio.nirvana.server.plugins.protocols.amqp.engine.mapping;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;

/**
 * Maps named object names to IDs
 */
public class NamedObjectMapping {
    
    /**
     * Named object map, key is the name, value is the id
     */
    private final String2ObjectOpenAddressingHashMap<Long> myNamedObjectMap = new String2ObjectOpenAddressingHashMap<Long>();

    /**
     * Add a named object to the map
     * @param namedObject the name to add
     * @param id the id of the named object
     */
    public void add(final String namedObject, final long id){
        // A later add for the same name replaces the earlier id.
        myNamedObjectMap.put(namedObject,id);
    }
   
    /**
     * Remove a named object from the map
     * @param namedObject the name to remove
     */
    public void remove(final String namedObject){
        myNamedObjectMap.remove(namedObject);
    }
    
    /**
     * Returns -1 for an unknown name, so a name stored with id -1 cannot be told apart from a
     * missing one.
     */
    public long get(final String namedObject) {
        Long id = myNamedObjectMap.get(namedObject);
        if (id == null) {
            id = -1L;
        }
        return id;
    }

    
}
