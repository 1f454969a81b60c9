/*
 * Checks that nOriginalMasterSelection.scanForExistingMaster returns the member in state 1, even
 * though the member in state 2 lists three cluster entries and the lattice holds only two members.
 * The member helper builds an nLatticeMember whose state monitor always returns the given state.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.global;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalvavio.nirvana.nAdmin.nClusterEngineStateMonitor;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.nAdmin.nLatticeEntry;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;

public class nOriginalMasterSelectionTest
{
	private static nLatticeMember member(String aName, final int aState)
	{
		nClusterEngineStateMonitor state = new nClusterEngineStateMonitor()
		{
			public int getState()
			{
				return aState;
			}
		};
		return new nLatticeMember(aName, new nClusterMember(aName, true), state, null);
	}

	@Test
	public void slaveThatSeesMoreMembersThanTheLatticeHoldsFindsTheMaster() throws Exception
	{
		nLattice lattice = new nLattice("a", new nClusterConfiguration(System.getProperty("java.io.tmpdir") + "/"), null);
		nLatticeMember slave = member("a", 2);
		nLatticeMember master = member("c", 1);
		for (String name : new String[] {"a", "b", "c"})
		{
			slave.add(new nLatticeEntry(name, true, new nClusterMember(name, true)));
		}
		// Only a and c are added to the lattice, so b exists only in the slave's own entry list.
		lattice.myLattice.add(slave);
		lattice.myLattice.add(master);

		assertEquals(master, new nOriginalMasterSelection().scanForExistingMaster(lattice));
	}
}
