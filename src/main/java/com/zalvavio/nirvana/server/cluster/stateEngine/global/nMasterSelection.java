/*
 * Single-method strategy the lattice calls to pick its master.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.global;

import com.zalvavio.nirvana.nAdmin.nLatticeMember;

public interface nMasterSelection
{
    public nLatticeMember analyseLattice(nLattice aLattice);

}
