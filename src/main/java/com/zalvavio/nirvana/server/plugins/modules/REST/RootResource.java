/*
 * Root resource that names and describes the API for its WADL description and answers GET by
 * returning options(variant), the same description an OPTIONS request yields.
 */
package com.zalvavio.nirvana.server.plugins.modules.REST;

import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Get;

public class RootResource extends BaseResource {
	@Override
	protected Representation describe() {
        setName("Nirvana REST API");
        setDescription ("This is the Nirvana REST API allowing simple pub/sub functionality.");
		return super.describe();
	}

	@Get
	public Representation represent(Variant variant) {
       variant.getMediaType();
       return options(variant);
	}
}
