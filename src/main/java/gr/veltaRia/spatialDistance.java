package gr.veltaRia;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.IVValueExpression;
import com.bigdata.rdf.internal.impl.literal.XSDNumericIV;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.openrdf.model.Value;

public class spatialDistance extends IVValueExpression<IV> implements INeedsMaterialization {
	
	/**
	 * Mean Earth radius in kilometres. It scales the central angle, so distances come out in km.
	 */
	public final static double R = 6371.0;

	public spatialDistance(final spatialDistance op) {

		super(op);

	}

	/**
	 * Required shallow copy constructor.
	 */
	public spatialDistance(final BOp[] args, final Map<String, Object> anns) {

		super(args, anns);

	}

	/**
	 * Multiple reference constructor computes the spatial distance for the
	 * Well-Known-Text Literals given as parameters
	 */
	public spatialDistance(final IValueExpression<? extends IV> v1, final IValueExpression<? extends IV> v2,
	        GlobalAnnotations globals) {

		this(new BOp[] { v1, v2 }, anns(globals));

	}

	protected float accept(final IBindingSet bset) {
		
		final Value v1 = asValue(getAndCheckBound(0, bset));
		final Value v2 = asValue(getAndCheckBound(1, bset));
		
		return validate(v1,v2);
		  
	}
	

	private float validate(Value v1, Value v2) {
		try {

			String wkt1 = v1.stringValue();
			
			// A quoted value keeps only the text between its first two quotes, dropping any
			// datatype suffix.
			if (wkt1.contains("\"")) {
				wkt1 = wkt1.split("\"")[1];
			}
			
			// A leading CRS IRI is removed by keeping the text after the first "> ". The CRS takes
			// no further part in the calculation.
			if (wkt1.startsWith("<http://www.opengis.net/def/crs/")) {
				String[] tmp = wkt1.split("> ",-1);
				wkt1 = tmp[1];
			}

			String wkt2 = v2.stringValue();
			
			if (wkt2.contains("\"")) {
				wkt2 = wkt2.split("\"")[1];
			}
			
			if (wkt2.startsWith("<http://www.opengis.net/def/crs/")) {
				String[] tmp = wkt2.split("> ",-1);
				wkt2 = tmp[1];
			}
			
			
			Geometry g1 = (new WKTReader()).read(wkt1);
			Geometry g2 = (new WKTReader()).read(wkt2);

			return (float) computeDistance(g1, g2);

		} catch (Exception e) {
			System.err.println("Error on values: " + v1.stringValue() + " and " + v2.stringValue());
			e.printStackTrace();
			// A parse or distance failure yields NaN instead of an exception.
			return Float.NaN;
		}
	}

	@Override
	public Requirement getRequirement() {
		return Requirement.SOMETIMES;
	}
	
	/**
	 * Each geometry is reduced to its centroid, so polygons are measured centre to centre, not
	 * edge to edge.
	 */
	private static double computeDistance(Geometry p1,Geometry p2) {
		
		return getDistance(p1.getCentroid().getX(), p1.getCentroid().getY(), p2.getCentroid().getX(), p2.getCentroid().getY());
		
	}
	

	/**
	 * Spherical law of cosines, with x as longitude and y as latitude, as WKT points have them.
	 * E.g. (0,0) to (0,90): acos(0) = pi/2, times R gives about 10007.5 km. The acos argument is
	 * capped at 1, so rounding cannot turn the distance of a point to itself into NaN.
	 */
	public static double getDistance(double x1, double y1, double x2,
			double y2) {


		double _radX1 = Math.toRadians(x1);
		double _radX2 = Math.toRadians(x2);
		double _radY1 = Math.toRadians(y1);
		double _radY2 = Math.toRadians(y2);
		// distance in km
		return R
				* Math.acos(Math.min(1, Math.sin(_radY1) * Math.sin(_radY2)
						+ Math.cos(_radY1) * Math.cos(_radY2)
						* Math.cos(_radX2 - _radX1)));
	}

	@Override
	public XSDNumericIV get(IBindingSet bs) {
		final float v = accept(bs);
		
		return new XSDNumericIV(v);
	}
}
