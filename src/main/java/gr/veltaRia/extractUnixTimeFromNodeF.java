/*
 * Extracts the epoch-seconds field from a node's string form and returns it as an inline numeric
 * IV. get() calls accept(), which fetches the bound argument and passes it to validate().
 * validate() returns sentinel numbers instead of throwing, so every solution still gets a value.
 * Every constructor resets the zone of the shared static formatter to UTC. A private getUnixTime()
 * parses date-time text on its own.
 */
package gr.veltaRia;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.IVValueExpression;
import com.bigdata.rdf.internal.impl.literal.XSDNumericIV;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.openrdf.model.Value;

public class extractUnixTimeFromNodeF extends IVValueExpression<IV> implements INeedsMaterialization {
	
	public static SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	
	public extractUnixTimeFromNodeF(final extractUnixTimeFromNodeF op) {
		super(op);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Required shallow copy constructor.
	 */
	public extractUnixTimeFromNodeF(final BOp[] args, final Map<String, Object> anns) {

		super(args, anns);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public extractUnixTimeFromNodeF(final IValueExpression<? extends IV> v1, GlobalAnnotations globals) {

		this(new BOp[] { v1 }, anns(globals));

	}
	
	protected long accept(final IBindingSet bset) {
		
		final Value v1 = asValue(getAndCheckBound(0, bset));
		
		return validate(v1);
		  
	}
	

	private long validate(Value v1) {
		try {

			// Only an exactly empty string returns 0. Unlike the position expression, whitespace
			// is not trimmed first.
			if (v1.stringValue().isEmpty()) {
				System.out.println("v1 is empty");
				return 0;
			}

			// After the angle brackets are removed and the text after the first '#' is taken,
			// field 1 of the '_' split is the epoch. For example, "x#id_1500_23.5_37.9" gives
			// 1500.
			String v = v1.stringValue()
			.replaceAll("<", "")
			.replaceAll(">", "")
			.split("#")[1];
			
			String[] tmp = v.split("_",-1);
			
			return Long.valueOf(tmp[1]);

		} catch (Exception e) {
			System.err.println("Error on value: " + v1.stringValue());
			e.printStackTrace();
			// Any failure, such as no '#', too few fields or a non-numeric field, returns
			// Long.MAX_VALUE. Callers must tell this sentinel apart from a real time.
			return Long.MAX_VALUE;
		}
	}

	@Override
	public Requirement getRequirement() {
		return Requirement.SOMETIMES;
	}

	@Override
	public XSDNumericIV get(IBindingSet bs) {
		
		final long v = accept(bs);
		
		// The long is wrapped directly as a numeric IV, without going through the value factory.
		return new XSDNumericIV(v);
	}
	
	/**
	 * Same parsing rules as the other getUnixTime: UTC, a +H or -H hour suffix, 0 on blank input
	 * and an exception on failed input.
	 */
	private long getUnixTime(String t) {
		
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
		  	
		  	String[] d;
		  	
		  	if (t.contains("+")) {
		  		
		  		d = t.split("\\+");

		  		long h = Long.valueOf(d[1]) * 3600;
		  		
		  		return (sdf.parse(d[0]).getTime() / 1000) - h;
		  		
		  	}
		  	else if (t.lastIndexOf("-") > 10) {
		  		
		  		// Index 10 is past the last dash of "yyyy-MM-dd", so only a later dash marks an
		  		// offset, which is added. For example, a "-3" suffix adds 10800.
		  		int p = t.lastIndexOf("-");
		  		
		  		d = new String[]{t.substring(0,p),t.substring(p+1,t.length())};
		  		
		  		long h = Long.valueOf(d[1]) * 3600;

		  		return (sdf.parse(d[0]).getTime() / 1000) + h;
		  		
		  	}
		  	else {
		  		
		  		if (t.replaceAll("\"", "").trim().isEmpty()) {
		  			return 0;
		  		}
		  		else {
		  			return sdf.parse(t).getTime() / 1000;
		  		}
		  		
		  	}
		  	
		}
		catch( Exception e ) {
			throw new IllegalArgumentException(e);
		}
	}
}
