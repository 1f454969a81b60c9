/*
 * Accepts any subject by sending a positive response to the peer and then attaching the subject to
 * the driver.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

public class fSubjectValidatitor {
    public fSubjectValidatitor() {
    }

    public fDefaultResponse checkSubject(fDriver driver, fSubject rSubject, fEventInputStream rIn, fEventOutputStream rOut) throws Exception {
        fDefaultResponse resp = new fDefaultResponse(true);
        // The response is flushed to the peer before the driver's subject changes.
        rOut.writeExternalable(resp);
        rOut.flush();
        driver.setSubject(rSubject);
        return resp;
    }
}
