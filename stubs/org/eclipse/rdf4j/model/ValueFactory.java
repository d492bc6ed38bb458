// Stand-in for the host query engine's ValueFactory, holding only what this project calls.
package org.eclipse.rdf4j.model;

public interface ValueFactory {

	IRI createIRI(String iri);

	BNode createBNode(String id);

	Literal createLiteral(String label);

	Literal createLiteral(String label, IRI datatype);

	Literal createLiteral(String label, String language);

	Statement createStatement(Resource subject, IRI predicate, Value object);
}
