// Stand-in for the host query engine's BNode, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface BNode extends Resource {
}
