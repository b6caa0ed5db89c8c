/*
 * Computes a buffered geometry as a SPARQL value expression. get reads a WKT literal and a
 * distance from the binding set, grows the geometry by that distance with JTS, and returns a new
 * wktLiteral IV. A CRS IRI prefix on the input is split off before parsing and put back in front
 * of the result. Any parse or number-format failure is caught, logged to standard error, and
 * turned into a plain "N/A" literal.
 */
package gr.veltaRia.topology;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.IVValueExpression;
import com.bigdata.rdf.model.BigdataValueFactory;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;

public class buffer extends IVValueExpression<IV> implements INeedsMaterialization {


    public buffer(final buffer op) {
        super(op);
    }

    public buffer(final BOp[] args, final Map<String, Object> anns) {
        super(args, anns);
    }


    public buffer(final IValueExpression<? extends IV> left,
    		final IValueExpression<? extends IV> right,
                GlobalAnnotations globals) {

        // Unlike the boolean filters in this package, this constructor passes the globals on
        // through anns.
        this(new BOp[] { left, right }, anns(globals));

    }


	@SuppressWarnings("deprecation")
	@Override
	public IV get(final IBindingSet bset) {

		BigdataValueFactory vf = getValueFactory();

		// Both arguments are fetched before the try block, so a failure here reaches the caller
		// rather than producing "N/A".
		final Value v1= asValue(getAndCheckBound(0, bset));
		final Value v2= asValue(getAndCheckBound(1, bset));
		
		try {
		String wkt1=v1.stringValue();
		String crs=null;
		// Keeps only the text between the first two quote characters, so a value written as a
		// quoted typed literal is reduced to its lexical form.
		if (wkt1.contains("\"")) wkt1=wkt1.split("\"")[1];
			if (wkt1.startsWith("<http://www.opengis.net/def/crs/")){
				// For a value made of a CRS IRI, one space and POINT(1 2), subStrs[0] is the IRI
				// without its closing '>' and subStrs[1] is POINT(1 2); crs gets the '>' back. If
				// no "> " follows the prefix, subStrs[1] throws and the result is "N/A".
				String[] subStrs=wkt1.split("> ",-1);
				wkt1=subStrs[1];
				crs=subStrs[0]+">";
			}

		// A distance that is not numeric throws NumberFormatException, which the catch turns into
		// "N/A".
		double buf = Double.valueOf(v2.stringValue());
		
		Geometry g = new WKTReader().read(wkt1).buffer(buf);

		// The input's CRS IRI is kept; without one, the geometry's SRID (0) names it.
		String pref = crs != null ? crs : "<http://www.opengis.net/def/crs/EPSG/0/"+g.getSRID()+">";

		String dt = "http://www.opengis.net/ont/geosparql#wktLiteral";
		
		return super.asIV(vf.createLiteral(pref+" "+g.toText(), new URIImpl(dt)),  null);
		}
		catch (Exception e) {
			System.err.println("Error on values: "+v1.stringValue()+" and "+v2.stringValue());
			e.printStackTrace();
			
			return  super.asIV(vf.createLiteral("N/A"), bset);
		}

	}
    


	@Override
	public Requirement getRequirement() {
		return INeedsMaterialization.Requirement.SOMETIMES;
	}

}
