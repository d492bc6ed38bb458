// Stand-in for the host query engine's Literal, holding only what this project calls.
package org.eclipse.rdf4j.model;

import java.util.Optional;

import org.eclipse.rdf4j.model.base.CoreDatatype;

public interface Literal extends Value {

	Optional<String> getLanguage();

	IRI getDatatype();

	CoreDatatype getCoreDatatype();
}
