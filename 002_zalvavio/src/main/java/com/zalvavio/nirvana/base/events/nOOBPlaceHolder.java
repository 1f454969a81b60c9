/*
 * An event with id 150 that writes and reads no fields of its own. createInstance supplies a blank
 * instance for decoding.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nOOBPlaceHolder extends nEvent{

	public nOOBPlaceHolder() {
		super(150);
	}

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException {
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException {
    }

	@Override
	public nEvent createInstance() {
		return new nOOBPlaceHolder();
	}

}
