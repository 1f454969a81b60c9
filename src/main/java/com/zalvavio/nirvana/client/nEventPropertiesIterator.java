/*
 * Wraps a dictionary iterator so that fStringEntry elements come back as Strings, while callers
 * can still ask for the raw element.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fStringEntry;

import java.util.Iterator;

public class nEventPropertiesIterator
{
    protected static final int KEY=0;
    protected static final int VAL=1;
    protected static final int SET=2;

    protected Iterator it;
    protected int type;

protected nEventPropertiesIterator(Iterator it,int type)
{
    this.it=it;
    this.type=type;
}
public Object next()
{
    Object elem= it.next();
    if (elem instanceof fStringEntry)
        return elem.toString();
    else
        return elem;
}
/**
 * When asString is false, the element comes back unconverted and may still be an fStringEntry.
 */
public Object next(boolean asString)
{
    return asString?next():it.next();
}
public boolean hasNext()
{
    return it.hasNext();
}

}
