package com.zalvavio.nirvana.nAdmin;

import java.util.Vector;

/**
 * Told the realm's configuration groups each time the realm sends them.
 */
public interface nConfigListener
{
    void go(Vector aConfigGroups);
}
