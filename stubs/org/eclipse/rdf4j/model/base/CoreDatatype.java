// Stand-in for the host query engine's CoreDatatype, holding only what this project calls.
package org.eclipse.rdf4j.model.base;

import org.eclipse.rdf4j.model.IRI;

/**
 * The built-in datatype of a literal, or {@link #NONE} for any datatype that is not built in.
 */
public interface CoreDatatype {

	CoreDatatype NONE = new CoreDatatype() {
	};

	default boolean isXSDDatatype() {
		return this instanceof XSD;
	}

	default XSD asXSDDatatypeOrNull() {
		return this instanceof XSD xsd ? xsd : null;
	}

	static CoreDatatype from(IRI datatype) {
		for (XSD xsd : XSD.values()) {
			if (datatype != null && xsd.iri().equals(datatype.stringValue())) {
				return xsd;
			}
		}
		return NONE;
	}

	enum XSD implements CoreDatatype {
		STRING("string", false, false),
		BOOLEAN("boolean", false, false),
		INTEGER("integer", true, false),
		DECIMAL("decimal", true, false),
		DOUBLE("double", true, false),
		DATE("date", false, true),
		DATETIME("dateTime", false, true);

		private final String iri;
		private final boolean numeric;
		private final boolean calendar;

		XSD(String localName, boolean numeric, boolean calendar) {
			this.iri = "http://www.w3.org/2001/XMLSchema#" + localName;
			this.numeric = numeric;
			this.calendar = calendar;
		}

		public String iri() {
			return iri;
		}

		public boolean isNumericDatatype() {
			return numeric;
		}

		public boolean isCalendarDatatype() {
			return calendar;
		}
	}
}
