/*
 * Turns a node whose string form carries '_'-separated fields after a '#' into a WKT point string
 * prefixed with a CRS reference. get() calls accept(), which fetches the bound argument and passes
 * it to validate(). The returned point, or a marker string, becomes a plain literal IV. The class
 * also holds a private date-time parser, getUnixTime().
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

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.openrdf.model.Value;

public class extractPositionFromNodeF extends IVValueExpression<IV> implements INeedsMaterialization {
	
	/**
	 * This is written, followed by a space, in front of every point that validate() builds.
	 * Because it is public, static and not final, a change to it affects all instances.
	 */
	public static String defaultCRS = "<http://www.opengis.net/def/crs/EPSG/0/4326>";
	
	public extractPositionFromNodeF(final extractPositionFromNodeF op) {
		
		super(op);
		
	}
	
	/**
	 * Required shallow copy constructor.
	 */
	public extractPositionFromNodeF(final BOp[] args, final Map<String, Object> anns) {

		super(args, anns);

	}
	
	public extractPositionFromNodeF(final IValueExpression<? extends IV> v1, GlobalAnnotations globals) {

		this(new BOp[] { v1 }, anns(globals));

	}
	
	protected String accept(final IBindingSet bset) {
		
		final Value v1 = asValue(getAndCheckBound(0, bset));
		
		return validate(v1);
		  
	}
	

	private String validate(Value v1) {
		try {

			// Blank or whitespace-only input returns the marker "empty datetime" instead of a
			// point.
			if (v1.stringValue().trim().isEmpty()) {
				System.out.println("v1 is empty");
				return "empty datetime";
			}

			// Angle brackets are removed and the text after the first '#' is split on '_', keeping
			// trailing empty fields. Fields 2 and 3 become the coordinates. For example,
			// "x#id_100_23.5_37.9" gives "POINT( 23.5 37.9)" after the CRS prefix.
			String v = v1.stringValue()
			.replaceAll("<", "")
			.replaceAll(">", "")
			.split("#")[1];
			
			String[] tmp = v.split("_",-1);
			
			return extractPositionFromNodeF.defaultCRS + " POINT( " + tmp[2] + " " + tmp[3] + ")";

		} catch (Exception e) {
			// A missing '#' or fewer than four fields lands here and yields "N/A" rather than
			// failing the query.
			System.err.println("Error on value: " + v1.stringValue());
			e.printStackTrace();
			return "N/A";
		}
	}
	
	@Override
	public Requirement getRequirement() {
		return Requirement.SOMETIMES;
	}

	@Override
	public IV get(IBindingSet bs) {
		
		final String v = accept(bs);
		
		final BigdataValueFactory vf = getValueFactory();
		
		return super.asIV(vf.createLiteral(v), bs);
	}
	
	/**
	 * Parses yyyy-MM-dd HH:mm:ss in UTC with an optional hour suffix and returns epoch seconds. +2
	 * subtracts 7200 and -2 adds 7200. Blank text gives 0; unparseable text throws.
	 */
	private long getUnixTime(String t) {
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
		  	
		  	String[] d;
		  	
		  	if (t.contains("+")) {
		  		
		  		// The plus sign is escaped because split() takes a regular expression.
		  		d = t.split("\\+");

		  		long h = Long.valueOf(d[1]) * 3600;
		  		
		  		return (sdf.parse(d[0]).getTime() / 1000) - h;
		  		
		  	}
		  	else if (t.lastIndexOf("-") > 10) {
		  		
		  		// A dash counts as an offset only past index 10, because "yyyy-MM-dd" has dashes
		  		// at indexes 4 and 7. For example, "2020-01-01 00:00:00-2" adds 7200.
		  		int p = t.lastIndexOf("-");
		  		
		  		d = new String[]{t.substring(0,p),t.substring(p+1,t.length())};
		  		
		  		long h = Long.valueOf(d[1]) * 3600;

		  		return (sdf.parse(d[0]).getTime() / 1000) + h;
		  		
		  	}
		  	else {
		  		
		  		// Double quotes are stripped before the blank test, so a quoted empty string also
		  		// gives 0.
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
