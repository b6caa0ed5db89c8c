/*
 * Builds a typed literal at query time. The first argument's string value becomes the lexical form
 * and the second argument's string value becomes the datatype URI. Both arguments must be bound.
 * If building the literal throws, the error is printed and a plain "N/A" literal is returned
 * instead.
 */
package gr.veltaRia;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.IVValueExpression;
import com.bigdata.rdf.model.BigdataValueFactory;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;

public class toDatatype extends IVValueExpression<IV> implements INeedsMaterialization {
	
	public toDatatype(final toDatatype op) {
		super(op);
	}

	/**
	 * Required shallow copy constructor.
	 */
	public toDatatype(final BOp[] args,
			final Map<String, Object> anns) {
		
		super(args, anns);
	}

	/**
	 * Multiple reference constructor creates a literal from the value of v1
	 * typed with the datatype URI given by v2
	 */
	public toDatatype(
			final IValueExpression<? extends IV> v1,
			final IValueExpression<? extends IV> v2,
			GlobalAnnotations globals) {
		
		this(new BOp[] { v1, v2 }, anns(globals));
	}
	
	@Override
	public Requirement getRequirement() {
		// SOMETIMES tells the engine that the arguments may need to be materialized, because get()
		// reads their string values.
		return Requirement.SOMETIMES;
	}

	@Override
	public IV get(IBindingSet bset) {
		
		final BigdataValueFactory vf = getValueFactory();
		
		final Value v1 = asValue(getAndCheckBound(0, bset));
		final Value v2 = asValue(getAndCheckBound(1, bset));
		  
		try {

			String value = v1.stringValue();
			
			String dt = v2.stringValue();

			// The lexical form is paired with the datatype exactly as given. For example, "42"
			// with the xsd:integer URI yields "42"^^xsd:integer.
			return super.asIV(vf.createLiteral(value, new URIImpl(dt)), null);
			
		}
		catch (Exception e) {
			System.err.println("Error on values: " + v1.stringValue() + " and " + v2.stringValue());
			e.printStackTrace();
		}
		
		// This line is reached only after an exception. The fallback is untyped, so it never
		// depends on the datatype that failed.
		return super.asIV(vf.createLiteral("N/A"), bset);
	}
	
}
