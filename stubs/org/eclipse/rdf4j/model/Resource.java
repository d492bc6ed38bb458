// Stand-in for the host query engine's Resource, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface Resource extends Value {
}
