/*
 * Requests an add, delete or get on a named scheduler, and carries any help, config, task and
 * trigger data set on it. The constructor used picks the command: no arguments gives sGet, a
 * scheduler alone gives sDel, and scheduler plus subject plus the cluster flag gives sAdd. The
 * wire form is the super fields, the command int and the cluster flag. Then come six optional
 * fields in fixed order: scheduler, subject, help, tasks, triggers and current config, each with a
 * boolean presence flag in front. readExternal must consume exactly the sequence writeExternal
 * produces, so any new field has to be added at the same position in both.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class nSchedulerRequest extends nSynchronous {
    /**
     * Command codes stored in myCommand and sent as an int. The gaps between the values carry no
     * meaning here.
     */
    public static final int sAdd = 10;
    public static final int sDel = 20;
    public static final int sGet = 30;

    private int myCommand;

    @Override
    public nEvent createInstance() {
        return new nSchedulerRequest();
    }

    private String myScheduler;
    private String mySubject;
    private Vector<String> myTasks;
    private Vector<String> myTriggers;

    /**
     * Maps a name to an inner map of string pairs. On the wire this is the outer count, then per
     * key the key, an inner count, and key/value string pairs.
     */
    private Hashtable<String, Hashtable<String, String>> myHelp;
    /**
     * Maps a key to an array of strings. Each array is written with its own length, so arrays of
     * different sizes can share one map.
     */
    private Hashtable<String, String[]> myCurrentConfig;
    private boolean isClusterWide;

    public nSchedulerRequest() {
        super(nEventFactory.SCHEDULER_REQUEST);
        // Default command for the no-arg constructor. readExternal overwrites it with the value
        // sent.
        myCommand = sGet;
    }

    public nSchedulerRequest(String scheduler) {
        super(nEventFactory.SCHEDULER_REQUEST);
        myCommand = sDel;
        myScheduler = scheduler;
    }

    public nSchedulerRequest(String scheduler, String subject, boolean isClusterWide) {
        super(nEventFactory.SCHEDULER_REQUEST);
        myCommand = sAdd;
        myScheduler = scheduler;
        mySubject = subject;
        this.isClusterWide = isClusterWide;
    }

    public String getScheduler() {
        return myScheduler;
    }

    public boolean isClusterWide() {
        return isClusterWide;
    }

    /**
     * Only the sAdd constructor sets this flag directly. This setter lets other requests set it
     * too, and it is always sent regardless of command.
     */
    public void setClusterWide(boolean isClusterWide) {
        this.isClusterWide = isClusterWide;
    }

    public String getSubject() {
        return mySubject;
    }

    public Hashtable<String, Hashtable<String, String>> getHelp() {
        return myHelp;
    }

    public void setHelp(Hashtable<String, Hashtable<String, String>> help) {
        myHelp = help;
    }

    public Hashtable<String, String[]> getCurrentConfig() {
        return myCurrentConfig;
    }

    public void setCurrentConfig(Hashtable<String, String[]> config) {
        myCurrentConfig = config;
    }

    public int getCommand() {
        return myCommand;
    }

    public Vector<String> getTasks() {
        return myTasks;
    }

    public Vector<String> getTriggers() {
        return myTriggers;
    }

    public void setTasks(Vector<String> tasks) {
        myTasks = tasks;
    }

    public void setTriggers(Vector<String> triggers) {
        myTriggers = triggers;
    }

    @Override
    public void readExternal(fEventInputStream eventIn) throws IOException, ClassNotFoundException {
        try {

            super.readExternal(eventIn);
            myCommand = eventIn.readInt();

            isClusterWide = eventIn.readBoolean();

            // Presence flag for the scheduler name. When it is false the field keeps its previous
            // value, which is null on a fresh instance.
            boolean b = eventIn.readBoolean();
            if (b) {
                myScheduler = eventIn.readString();
            }
            b = eventIn.readBoolean();
            if (b) {
                mySubject = eventIn.readString();
            }
            b = eventIn.readBoolean();
            if (b) {
                String s;
                // A new outer map replaces any earlier one. The inner maps are built as raw
                // Hashtables holding String keys and values.
                myHelp = new Hashtable<>();
                int size = eventIn.readInt();
                for (int i = 0; i < size; i++) {
                    s = eventIn.readString();
                    int size2 = eventIn.readInt();
                    Hashtable h = new Hashtable();

                    for (int j = 0; j < size2; j++) {
                        // Java evaluates arguments left to right, so the key string is read before
                        // the value, which matches the order writeExternal uses. A repeated key
                        // keeps the later value.
                        h.put(eventIn.readString(), eventIn.readString());
                    }

                    myHelp.put(s, h);
                }
            }
            b = eventIn.readBoolean();
            if (b) {
                int size = eventIn.readInt();
                myTasks = new Vector<>();

                for (int i = 0; i < size; i++) {
                    myTasks.addElement(eventIn.readString());
                }
            }
            b = eventIn.readBoolean();
            if (b) {
                int size = eventIn.readInt();
                myTriggers = new Vector<>();

                for (int i = 0; i < size; i++) {
                    myTriggers.addElement(eventIn.readString());
                }
            }
            b = eventIn.readBoolean();
            if (b) {
                String s;
                int size = eventIn.readInt();
                myCurrentConfig = new Hashtable<>();
                String[] valArray;
                for (int i = 0; i < size; i++) {
                    s = eventIn.readString();
                    int valSize = eventIn.readInt();
                    // The negative size is rejected before allocating. This IOException stops the
                    // read and reaches the caller.
                    if (valSize < 0) {
                        throw new IOException("Invalid array size: " + valSize); //$NON-NLS-1$
                    }
                    // Values are gathered in a list and then turned into an array. A valSize of 0
                    // gives an empty array, not null.
                    List<String> values = new ArrayList<>();

                    for (int j = 0; j < valSize; j++) {
                        values.add(eventIn.readString());
                    }
                    valArray = values.toArray(new String[0]);

                    myCurrentConfig.put(s, valArray);
                }
            }
        } catch (Throwable e) {
			// An IOException is rethrown to the caller. Anything else prints a stack trace, and
			// fields not yet reached keep their previous values.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			e.printStackTrace();
        }

    }

    @Override
    public void writeExternal(fEventOutputStream eventOut) throws IOException {
        super.writeExternal(eventOut);
        eventOut.writeInt(myCommand);
        eventOut.writeBoolean(this.isClusterWide);

        boolean b = myScheduler != null;
        eventOut.writeBoolean(b);
        if (b) {
            eventOut.writeString(myScheduler);
        }

        b = mySubject != null;
        eventOut.writeBoolean(b);
        if (b) {
            eventOut.writeString(mySubject);
        }

        b = myHelp != null;
        eventOut.writeBoolean(b);
        if (b) {
            // The size is written before the keys are enumerated. Hashtable enumeration order is
            // unspecified, so entries may reach the wire in any order, and the reader does not
            // depend on it.
            eventOut.writeInt(myHelp.size());
            String key, key2, value;
            Hashtable h;
            for (Enumeration e = myHelp.keys(); e.hasMoreElements();) {
                key = (String) e.nextElement();
                eventOut.writeString(key);

                h = myHelp.get(key);
                // Inner count, then alternating key and value strings, as the nested read loop
                // expects.
                eventOut.writeInt(h.size());

                for (Enumeration e2 = h.keys(); e2.hasMoreElements();) {
                    key2 = (String) e2.nextElement();
                    value = (String) h.get(key2);

                    eventOut.writeString(key2);
                    eventOut.writeString(value);
                }
            }
        }

        b = myTasks != null;
        eventOut.writeBoolean(b);
        if (b) {
            // Tasks and triggers are sent the same way: a count, then each string in Vector order,
            // which the reader keeps.
            eventOut.writeInt(myTasks.size());
            for (int i = 0; i < myTasks.size(); i++) {
                eventOut.writeString(myTasks.elementAt(i));
            }
        }

        b = myTriggers != null;
        eventOut.writeBoolean(b);
        if (b) {
            eventOut.writeInt(myTriggers.size());
            for (int i = 0; i < myTriggers.size(); i++) {
                eventOut.writeString(myTriggers.elementAt(i));
            }
        }
        b = myCurrentConfig != null;
        eventOut.writeBoolean(b);
        if (b) {
            eventOut.writeInt(myCurrentConfig.size());
            String key;
            String[] value;
            for (Enumeration e = myCurrentConfig.keys(); e.hasMoreElements();) {
                key = (String) e.nextElement();
                eventOut.writeString(key);

                value = myCurrentConfig.get(key);
                // Array length first, so readExternal knows how many strings belong to this key
                // before the next key starts.
                eventOut.writeInt(value.length);

                for (int i = 0; i < value.length; i++) {
                    eventOut.writeString(value[i]);
                }
            }
        }
    }
}
