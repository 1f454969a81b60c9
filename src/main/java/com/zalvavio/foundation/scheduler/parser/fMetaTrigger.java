/*
 * Models one parsed scheduler trigger: a name, an ordered queue of parameter strings, tasks to
 * run, and tasks for the else branch. The parameters are only ever read through copyQ, which hands
 * back a fresh LinkedList and can put a heartbeat time in front, so printing or serialising never
 * drains the stored queue. toString renders the trigger back as text, and readExternal and
 * writeExternal share one stream layout: name, parameter count and values, task count and tasks,
 * else-task count and tasks.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fMetaTrigger implements fExternalable {
    protected String myName;
    private Vector<fMetaTask> myTasks;
    private Vector<fMetaTask> myElseTasks;
    /**
     * Holds parameters in declaration order; callers and serialisers poll only copies of it, never
     * this queue itself.
     */
    private Queue<String> myParameters;

    public fMetaTrigger() {
        this.myTasks = new Vector<fMetaTask>();
        this.myElseTasks = new Vector<fMetaTask>();
        this.myParameters = new LinkedList<String>();
        this.myName = "";
    }

    /**
     * The queue is kept by reference, so later changes the caller makes to it show up here; both
     * task lists start empty.
     */
    public fMetaTrigger(final String name, final Queue<String> par) {
        this.myName = name;
        this.myParameters = par;
        this.myTasks = new Vector<fMetaTask>();
        this.myElseTasks = new Vector<fMetaTask>();
    }

    /**
     * All four arguments are stored as given, without copying, so this trigger and the caller
     * share the same collections.
     */
    public fMetaTrigger(final String name, final Queue<String> par, final Vector<fMetaTask> task, final Vector<fMetaTask> elseTask) {
        this.myName = name;
        this.myParameters = par;
        this.myTasks = task;
        this.myElseTasks = elseTask;
    }

    public String getName() {
        return this.myName;
    }

    public boolean isCalendar() {
        // Only these three names, in any letter case, count as calendar triggers; toString uses
        // this to choose the keyword "on" over "when".
        return this.getName().equalsIgnoreCase("DayOfWeek") || this.getName().equalsIgnoreCase("DayOfYear") || this.getName().equalsIgnoreCase("DayOfMonth");
    }

    /**
     * Returns a copy with the heartbeat time first, so parameters [Mon, Fri] with heartbeat "t"
     * give [t, Mon, Fri]; null adds nothing.
     */
    public Queue<String> getParameters(final String heartbeatTime) {
        return this.copyQ(heartbeatTime);
    }

    public Vector<fMetaTask> getTasks() {
        return this.myTasks;
    }

    public Vector<fMetaTask> getElseTasks() {
        return this.myElseTasks;
    }

    @Override
    public String toString() {
        final StringBuilder sb = this.isCalendar() ? new StringBuilder("on " + this.myName + "(") : new StringBuilder("when " + this.myName + "(");
        // Polls a copy because polling removes elements, so a trigger DayOfWeek with [Mon, Fri]
        // prints "on DayOfWeek(Mon,Fri)" and keeps its parameters.
        final Queue<String> copy = this.copyQ(null);
        boolean isFirst = true;
        while (copy.size() != 0) {
            if (!isFirst) {
                sb.append(",");
            }
            sb.append(copy.poll());
            if (isFirst) {
                isFirst = false;
            }
        }
        sb.append(")\n {\n");
        for (int i = 0; i < this.myTasks.size(); ++i) {
            sb.append(this.myTasks.elementAt(i).toString());
        }
        sb.append("}\nelse\n{");
        for (int i = 0; i < this.myElseTasks.size(); ++i) {
            sb.append(this.myElseTasks.elementAt(i).toString());
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Copies into a new LinkedList so addFirst and poll never touch myParameters.
     */
    private Queue<String> copyQ(final String heartbeatTime) {
        final LinkedList<String> temp = new LinkedList<String>(this.myParameters);
        if (heartbeatTime != null) {
            temp.addFirst(heartbeatTime);
        }
        return temp;
    }

    public void setTasks(final Vector<fMetaTask> v) {
        this.myTasks = v;
    }

    public void setElseTasks(final Vector<fMetaTask> v) {
        this.myElseTasks = v;
    }

    @Override
    public void readExternal(final fEventInputStream s) throws IOException, ClassNotFoundException {
        // Appends to whatever is already held and never clears it, so this is meant for a freshly
        // built instance such as one from the no-argument constructor.
        this.myName = s.readString();
        for (int size = s.readInt(), j = 0; j < size; ++j) {
            this.myParameters.add(s.readString());
        }
        for (int size = s.readInt(), j = 0; j < size; ++j) {
            // Each task reads its own fields from the same stream position, which is why counts
            // must be read before each block.
            final fMetaTask task = new fMetaTask();
            task.readExternal(s);
            this.myTasks.addElement(task);
        }
        for (int size = s.readInt(), j = 0; j < size; ++j) {
            final fMetaTask task = new fMetaTask();
            task.readExternal(s);
            this.myElseTasks.addElement(task);
        }
    }

    @Override
    public void writeExternal(final fEventOutputStream s) throws IOException {
        s.writeString(this.myName);
        // Counts from the copy and then drains it, so the count written always matches the number
        // of strings that follow.
        final Queue<String> copy = this.copyQ(null);
        s.writeInt(copy.size());
        while (copy.size() != 0) {
            s.writeString(copy.poll());
        }
        s.writeInt(this.myTasks.size());
        for (int i = 0; i < this.myTasks.size(); ++i) {
            this.myTasks.elementAt(i).writeExternal(s);
        }
        s.writeInt(this.myElseTasks.size());
        for (int i = 0; i < this.myElseTasks.size(); ++i) {
            this.myElseTasks.elementAt(i).writeExternal(s);
        }
    }
}
