/*
 * Turns an RDF literal whose label holds epoch seconds after a '#' into a UTC "yyyy-MM-dd
 * HH:mm:ss" string, as a custom Blazegraph value expression. get() reads the single argument and
 * formats the timestamp. It then builds a new literal with the input's language tag or datatype
 * and converts it to an IV for the query engine. The three constructors are the ones the operator
 * framework calls to build and copy the expression.
 */
package gr.veltaRia;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.IVValueExpression;
import com.bigdata.rdf.model.BigdataLiteral;
import com.bigdata.rdf.model.BigdataValueFactory;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.openrdf.model.Literal;

public class extractDateTimeFromNodeF extends IVValueExpression<IV> implements INeedsMaterialization {
	
	/**
	 * Shared by all instances, and every constructor sets its zone to UTC. get() formats with a
	 * fresh formatter of its own, since SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	public extractDateTimeFromNodeF(final IValueExpression<? extends IV> x, GlobalAnnotations globals) {
		super(x, globals);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Required shallow copy constructor.
	 */
	public extractDateTimeFromNodeF(final BOp[] args,
			final Map<String, Object> anns) {

		super(args, anns);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The framework copies operators through this constructor. It allows exactly one non-null
		// argument and throws IllegalArgumentException for anything else, after it has set the
		// shared formatter's zone.
		if (args.length == 1 && args[0] != null )
			return;

		throw new IllegalArgumentException();

	}

	/**
	 * Required deep copy constructor.
	 */
	public extractDateTimeFromNodeF(final extractDateTimeFromNodeF op) {
		super(op);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	

	@Override
	public Requirement getRequirement() {
		// SOMETIMES tells the engine that the argument may need to be materialized, because get()
		// reads its label.
		return Requirement.SOMETIMES;
	}
	
	@Override
	public IV get(IBindingSet bs) {
		
		final Literal in = getAndCheckLiteralValue(0, bs);
		final BigdataValueFactory vf = getValueFactory();
		
		// The label is split at '#' and then at '_', and field 1 is read as epoch seconds. For
		// example, "p#a_60_b" gives 60, times 1000 is 60000 ms, which formats as "1970-01-01
		// 00:01:00". A label with no '#', too few fields or a non-numeric field throws out of
		// get().
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		//parse the epoch seconds part of the point sub-uri 
		String label = sdf.format (new Date(1000 * Long.valueOf(in.getLabel().split("#")[1].split("_")[1])));
		
		final BigdataLiteral out;
		// The formatted string keeps the input's language tag if it has one, otherwise its
		// datatype, otherwise it becomes a plain literal.
		if (in.getLanguage()!=null) {
			out = vf.createLiteral(label, in.getLanguage());
		} else if (in.getDatatype()!=null) {
			out = vf.createLiteral(label, in.getDatatype());
		} else {
			out = vf.createLiteral(label);
		}
		return super.asIV(out, bs);
	}

}
