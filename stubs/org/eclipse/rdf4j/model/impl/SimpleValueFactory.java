// Stand-in for the host query engine's SimpleValueFactory, holding only what this project calls.
package org.eclipse.rdf4j.model.impl;

import java.util.Optional;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * Creates values that are equal when their content is equal.
 */
public class SimpleValueFactory implements ValueFactory {

	private static final SimpleValueFactory INSTANCE = new SimpleValueFactory();
	private static final IRI XSD_STRING = new SimpleIRI(CoreDatatype.XSD.STRING.iri());
	private static final IRI RDF_LANG_STRING = new SimpleIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString");

	public static SimpleValueFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public IRI createIRI(String iri) {
		// This stub accepts any string; real RDF4J's SimpleIRI throws IllegalArgumentException for
		// a string without a colon.
		return new SimpleIRI(iri);
	}

	@Override
	public BNode createBNode(String id) {
		return new SimpleBNode(id);
	}

	@Override
	public Literal createLiteral(String label) {
		return new SimpleLiteral(label, null, XSD_STRING);
	}

	@Override
	public Literal createLiteral(String label, IRI datatype) {
		return new SimpleLiteral(label, null, datatype);
	}

	@Override
	public Literal createLiteral(String label, String language) {
		return new SimpleLiteral(label, language, RDF_LANG_STRING);
	}

	@Override
	public Statement createStatement(Resource subject, IRI predicate, Value object) {
		return new SimpleStatement(subject, predicate, object, null);
	}

	private record SimpleIRI(String stringValue) implements IRI {
		@Override
		public String toString() {
			return "<" + stringValue + ">";
		}
	}

	private record SimpleBNode(String stringValue) implements BNode {
		@Override
		public String toString() {
			return "_:" + stringValue;
		}
	}

	private record SimpleLiteral(String stringValue, String language, IRI datatype) implements Literal {
		@Override
		public Optional<String> getLanguage() {
			return Optional.ofNullable(language);
		}

		@Override
		public IRI getDatatype() {
			return datatype;
		}

		@Override
		public CoreDatatype getCoreDatatype() {
			return CoreDatatype.from(datatype);
		}

		@Override
		public String toString() {
			return "\"" + stringValue + "\"" + (language != null ? "@" + language : "^^" + datatype);
		}
	}

	private record SimpleStatement(Resource getSubject, IRI getPredicate, Value getObject, Resource getContext)
			implements Statement {
	}
}
