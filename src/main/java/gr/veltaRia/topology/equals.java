/*
 * Tests whether two WKT geometries are spatially equal, as a boolean SPARQL filter. accept fetches
 * both bound arguments. validate removes quotes and any CRS IRI prefix, parses both with JTS and
 * compares them. Because the CRS is dropped, two literals naming different CRSs but holding the
 * same coordinates compare equal. Parse failures are logged and yield false.
 */
package gr.veltaRia.topology;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.XSDBooleanIVValueExpression;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.openrdf.model.Value;

public class equals extends XSDBooleanIVValueExpression implements INeedsMaterialization {


    public equals(final equals op) {
        super(op);
    }

    public equals(final BOp[] args, final Map<String, Object> anns) {
        super(args, anns);
    }


    public equals(final IValueExpression<? extends IV> left,
                final IValueExpression<? extends IV> right,
                GlobalAnnotations globals) {

        this(new BOp[] { left, right }, null);

    }


	@Override
	protected boolean accept(IBindingSet bset) {

        // Both values are read outside validate's try block, so a failure here reaches the caller
        // rather than yielding false.
        final Value v1= asValue(getAndCheckBound(0, bset));
        
        final Value v2= asValue(getAndCheckBound(1, bset));		
        
        return validate(v1, v2);
	}

	
    private boolean validate(final Value v1, final Value v2) {

		try {

		String wkt1=v1.stringValue();
		if (wkt1.contains("\"")) wkt1=wkt1.split("\"")[1];
			// For a CRS IRI, one space and POINT(1 2), the split's second piece, POINT(1 2), is
			// parsed. A prefix with no "> " makes subStrs[1] throw, giving false.
			if (wkt1.startsWith("<http://www.opengis.net/def/crs/")){
				String[] subStrs=wkt1.split("> ",-1);				
				wkt1=subStrs[1];
			}

		String wkt2=v2.stringValue();
		if (wkt2.contains("\"")) wkt2=wkt2.split("\"")[1];
			if (wkt2.startsWith("<http://www.opengis.net/def/crs/")){
				String[] subStrs=wkt2.split("> ",-1);				
				wkt2=subStrs[1];
			}

		Geometry g1 = new WKTReader().read(wkt1);
		Geometry g2 = new WKTReader().read(wkt2);
		
		// JTS Geometry.equals(Geometry) tests topological equality, so rings with the same shape
		// but a different start vertex or vertex order compare equal.
		return g1.equals(g2);
		}
		catch (Exception e) {
			System.err.println("Error on values: "+v1.stringValue()+" and "+v2.stringValue());
			e.printStackTrace();
			
			return false;
		}
		
    }


    @Override
    public Requirement getRequirement() {
		return INeedsMaterialization.Requirement.SOMETIMES;
    }

}
