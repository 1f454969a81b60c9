/*
 * Stores a java.awt.Button under a key in a named realm, then reads it back and prints its label.
 * main runs doBind before doLookup. Each method opens its own NirvanaContext and closes it in a
 * finally block, so the lookup relies on the bound value outliving the first context.
 */
package com.zalvavio.nirvana.nSpace;

import java.awt.Button;

/**
 * Helper class that demonstrates the use of the NirvanaContext class to store/retrieve 
 * serializable objects to a Nirvana Realm
 */
public class nSerializableObjectSample {

    public static void usage() {
        System.out.println("java com.zalvavio.nirvana.nSpace.nSerializableObjectSample RNAME Key Label");
        System.out.println("RNAME = The Nirvana Realm RNAME");        
        System.out.println("Key - The Key name used by the name space to assign the object to");
        System.out.println("Label - The label assigned to the button stored within the name space");
    }
    public static void main(String[] args) {
        // parameters expected: realm name, key name and button label 
        if(args.length <3) {
            // Fewer than three arguments prints help and exits with status 1 before any context is
            // opened.
            usage();
            System.exit(1);
        }
        nSerializableObjectSample nObj = new nSerializableObjectSample();
        try {
            // If doBind throws, doLookup is skipped, and main prints the stack trace without
            // rethrowing.
            nObj.doBind(args[0], args[1], args[2]);
            nObj.doLookup(args[0],args[1]);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void doBind(String rname, String key, String label) throws Exception {
        NirvanaContext nc = new NirvanaContext(rname);      
        try {
            nc.bind(key,new Button(label));
        } finally {
            // Closing in finally releases the context even when bind throws.
            nc.close();
        }
    }

    public void doLookup(String rname, String key) throws Exception {
        NirvanaContext nc = new NirvanaContext(rname);                
        try {
            // A value under this key that is not a Button throws ClassCastException, which reaches
            // main's catch.
            Button b = (Button)nc.lookup(key);
            System.out.println("Button label is : "+b.getLabel());
        } finally {
            nc.close();
        }
    }
}
