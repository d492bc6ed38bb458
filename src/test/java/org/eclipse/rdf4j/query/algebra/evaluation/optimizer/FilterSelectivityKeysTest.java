/*
 * Pins the forms produced by FilterSelectivityKeys. The pattern key holds the stats predicate and
 * a mask of constant positions. The exact filter key is built from node signatures, and the
 * template key names variables by their role in the local pattern and constants by kind. The
 * qualifier prefixes a mask. The tests also cover how the local pattern is picked under a Join and
 * which conditions yield no template key.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Compare.CompareOp;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.junit.jupiter.api.Test;

class FilterSelectivityKeysTest {

	private static final ValueFactory VF = SimpleValueFactory.getInstance();
	private static final IRI KNOWS = VF.createIRI("http://ex/knows");
	private static final IRI BOB = VF.createIRI("http://ex/bob");
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	@Test
	void keysOfPatternAndCondition() {
		StatementPattern pattern = pattern("s", "o");
		// Only the predicate is a constant here, which gives the mask 0b010.
		assertEquals(new PatternKey(KNOWS, 0b010), FilterSelectivityKeys.patternKeyFor(pattern));

		Var left = new Var("o");
		ValueConstant right = new ValueConstant(BOB);
		Compare condition = new Compare(left, right, CompareOp.EQ);
		String exactKey = FilterSelectivityKeys.filterKeyFor(condition);
		// The exact key is the condition's signature followed by its operands' signatures in
		// brackets.
		assertEquals(condition.getSignature() + "[" + left.getSignature() + "," + right.getSignature() + "]",
				exactKey);
		// A separately built but equal condition gives the same key, while changing EQ to NE
		// changes it.
		assertEquals(exactKey, FilterSelectivityKeys.filterKeyFor(eq(new Var("o"), new ValueConstant(BOB))));
		assertNotEquals(exactKey, FilterSelectivityKeys
				.filterKeyFor(new Compare(new Var("o"), new ValueConstant(BOB), CompareOp.NE)));

		String templateKey = FilterSelectivityKeys.filterTemplateKeyFor(condition, pattern);
		// ?o is the local pattern's object, hence LOCAL_O; the constant is keyed only by kind, so
		// any IRI gives the same template.
		assertEquals("EQ(CONST:IRI,LOCAL_O)", templateKey);
		// The qualifier prefixes "ctx:", the mask in decimal (2) and a colon.
		assertEquals("ctx:2:EQ(CONST:IRI,LOCAL_O)", FilterSelectivityKeys.qualifyFilterKey(templateKey, 0b010));
	}

	@Test
	void localPatternIsTheOneSharingAVariableWithTheCondition() {
		StatementPattern local = pattern("s", "o");
		// Only the first joined pattern contains ?o, so it is chosen as the local base.
		Filter filter = new Filter(new Join(local, pattern("x", "y")), eq(new Var("o"), new ValueConstant(BOB)));
		assertSame(local, FilterSelectivityKeys.patternLocalBaseForFilter(filter));
	}

	@Test
	void templateKeyRolesAndUnsupportedConstructs() {
		StatementPattern pattern = pattern("s", "o");
		// A variable absent from the pattern is named OUTER.
		String key = FilterSelectivityKeys.filterTemplateKeyFor(eq(new Var("o"), new Var("outer")), pattern);
		assertEquals("EQ(LOCAL_O,OUTER)", key);
		// Swapping the EQ operands gives the same key.
		assertEquals(key, FilterSelectivityKeys.filterTemplateKeyFor(eq(new Var("outer"), new Var("o")), pattern));
		// A function call is keyed by its IRI, with nested expressions templated the same way.
		assertEquals("FN:http://ex/fn(STR(LOCAL_S))", FilterSelectivityKeys
				.filterTemplateKeyFor(new FunctionCall("http://ex/fn", new Str(new Var("s"))), pattern));

		ValueExpr onX = eq(new Var("x"), new ValueConstant(BOB));
		// When ?x fills two or more positions of the pattern its role is ambiguous, so no template
		// key is produced.
		assertNull(FilterSelectivityKeys.filterTemplateKeyFor(onX, pattern("x", "x")));
		assertNull(FilterSelectivityKeys.filterTemplateKeyFor(onX,
				new StatementPattern(new Var("x"), new Var("x"), new Var("x"))));
		// A Compare with LT is not templated, and neither is a conjunction containing Exists; both
		// return null.
		assertNull(FilterSelectivityKeys.filterTemplateKeyFor(
				new Compare(new Var("o"), new ValueConstant(BOB), CompareOp.LT), pattern));
		assertNull(FilterSelectivityKeys.filterTemplateKeyFor(
				new And(new Exists(pattern("o", "z")), eq(new Var("o"), new ValueConstant(BOB))), pattern));

		ValueExpr in = new ListMemberOperator(new Var("o"), new Var("outer"), new ValueConstant(VF.createLiteral("a")),
				new ValueConstant(BOB));
		ValueExpr reordered = new ListMemberOperator(new Var("o"), new ValueConstant(BOB),
				new ValueConstant(VF.createLiteral("a")), new Var("outer"));
		assertEquals("IN(LOCAL_O,COUNT:2-4,CONST:IRI,CONST:LIT:string,OUTER)",
				FilterSelectivityKeys.filterTemplateKeyFor(in, pattern));
		// Members are written in a fixed sorted form, so reordering the list gives the same key.
		assertEquals(FilterSelectivityKeys.filterTemplateKeyFor(in, pattern),
				FilterSelectivityKeys.filterTemplateKeyFor(reordered, pattern));
		assertEquals("IN(LOCAL_O,COUNT:1,CONST:IRI)", FilterSelectivityKeys
				.filterTemplateKeyFor(new ListMemberOperator(new Var("o"), new ValueConstant(BOB)), pattern));
	}

	@Test
	void constantsAreKeyedByKind() {
		// IRIs, blank nodes, language-tagged, plain string, boolean, numeric and date literals
		// each get their own kind; any other datatype carries its IRI in the key.
		Map<Value, String> expected = Map.of(
				BOB, "CONST:IRI",
				VF.createBNode("b1"), "CONST:BNODE",
				VF.createLiteral("chat", "fr"), "CONST:LIT:lang",
				VF.createLiteral("text"), "CONST:LIT:string",
				VF.createLiteral("true", VF.createIRI(XSD + "boolean")), "CONST:LIT:boolean",
				VF.createLiteral("4", VF.createIRI(XSD + "integer")), "CONST:LIT:numeric",
				VF.createLiteral("2026-01-01", VF.createIRI(XSD + "date")), "CONST:LIT:date",
				VF.createLiteral("x", VF.createIRI("http://ex/type")), "CONST:LIT:other:http://ex/type");
		expected.forEach((value, key) -> assertEquals(key,
				FilterSelectivityKeys.filterTemplateKeyFor(new ValueConstant(value), pattern("s", "o"))));
	}

	@Test
	void qualifiersLocalPatternsAndClassKeys() {
		// A zero mask returns the very same string, unqualified.
		assertSame("k", FilterSelectivityKeys.qualifyFilterKey("k", 0));

		Filter shared = new Filter(new Join(pattern("s", "o"), pattern("o", "y")),
				eq(new Var("o"), new ValueConstant(BOB)));
		// ?o appears in both joined patterns, so no single local pattern is picked.
		assertNull(FilterSelectivityKeys.patternLocalBaseForFilter(shared));

		IRI type = VF.createIRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
		IRI person = VF.createIRI("http://ex/Person");
		// With the object also constant the mask becomes 0b011, and rdf:type with an IRI object
		// keys the stats under the class; with a variable object they stay under rdf:type.
		assertEquals(new PatternKey(person, 0b011), FilterSelectivityKeys.patternKeyFor(
				new StatementPattern(new Var("s"), new Var("p", type), new Var("c", person))));
		assertEquals(new PatternKey(type, 0b010), FilterSelectivityKeys.patternKeyFor(
				new StatementPattern(new Var("s"), new Var("p", type), new Var("c"))));
	}

	private static Compare eq(ValueExpr left, ValueExpr right) {
		return new Compare(left, right, CompareOp.EQ);
	}

	private static StatementPattern pattern(String subject, String object) {
		return new StatementPattern(new Var(subject), new Var("p", KNOWS), new Var(object));
	}
}
