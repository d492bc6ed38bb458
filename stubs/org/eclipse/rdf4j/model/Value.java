// Stand-in for the host query engine's Value, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface Value {

	String stringValue();
}
