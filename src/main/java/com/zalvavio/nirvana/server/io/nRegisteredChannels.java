/*
 * Defines five fixed channel categories as singleton instances. Each instance holds an index into
 * the parallel names and weightings arrays and reads its name and weighting from them. A static
 * lookup maps a name string straight to its weighting.
 */
package com.zalvavio.nirvana.server.io;

public class nRegisteredChannels {
	public static final int[] indexes = new int[] { 0, 1, 2, 3, 4 };
	/**
	 * Index-aligned with names and indexes, so position i gives the weighting of the channel named
	 * names[i].
	 */
	public static final int[] weightings = new int[] { 1, 1000000, 2000000, 3000000, 4000000 };
	public static final String[] names = new String[] { "Joins", "Namespace", "Cluster", "Interest", "Zones" };
	public static final int iJoins = 0;
	public static final int iNamespace = 1;
	public static final int iCluster = 2;
	public static final int iInterest = 3;
	public static final int iZones = 4;
	/**
	 * Static fields initialise from top to bottom, so names must stay above these instances;
	 * otherwise the constructor would read names[aIndex] while the array is still null.
	 */
	public static final nRegisteredChannels Joins = new nRegisteredChannels(0);
	public static final nRegisteredChannels Namespace = new nRegisteredChannels(1);
	public static final nRegisteredChannels Cluster = new nRegisteredChannels(2);
	public static final nRegisteredChannels Interest = new nRegisteredChannels(3);
	public static final nRegisteredChannels Zones = new nRegisteredChannels(4);

	private final String myName;
	private final int myIndex;

	private nRegisteredChannels(int aIndex) {
		myName = names[aIndex];
		myIndex = aIndex;
	}

	@Override
	public String toString() {
		return myName;
	}

	public int getIndex() {
		return myIndex;
	}

	public int getWeighting() {
		return weightings[myIndex];
	}

	/**
	 * Case-sensitive linear scan: "Cluster" matches at i = 2 and returns 2000000. An unknown name
	 * falls through to 1, the same value as Joins, and a null name throws NullPointerException.
	 */
	public static int getWeighting(String aName) {
		for (int i = 0; i < names.length; i++) {
			if (aName.equals(names[i])) {
				return weightings[i];
			}
		}
		return 1;
	}
}
