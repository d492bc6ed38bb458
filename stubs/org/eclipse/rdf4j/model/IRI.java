// Stand-in for the host query engine's IRI, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface IRI extends Resource {
}
