/*
 * Computes the absolute distance in seconds between two time values and returns it as a numeric
 * RDF value. get calls accept, which reads two bound arguments and hands them to validate.
 * validate parses both through getUnixTime into UTC epoch seconds and subtracts the smaller from
 * the larger. Empty arguments yield 0 and a parse failure yields Long.MAX_VALUE, so get returns a
 * number in each of these cases.
 */
package gr.veltaRia.temporal;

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

public class temporalDistance extends IVValueExpression<IV> implements INeedsMaterialization {

    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public temporalDistance(final temporalDistance op) {

        super(op);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public temporalDistance(final BOp[] args, final Map<String, Object> anns) {

        super(args, anns);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public temporalDistance(final IValueExpression<? extends IV> v1,
                final IValueExpression<? extends IV> v2,
                GlobalAnnotations globals) {

        this(new BOp[]{v1, v2},

            anns(globals));

    }

    /**
     * Not an override; get calls it and uses the long it returns as the distance.
     */
    protected long accept(final IBindingSet bset) {

        final Value v1 = asValue(getAndCheckBound(0, bset));
        final Value v2 = asValue(getAndCheckBound(1, bset));

        return validate(v1, v2);
    }

    private long validate(Value v1, Value v2){

        try {
            // An empty argument gives a distance of 0, the same as two equal times.
            if ( v1.stringValue().isEmpty() ){
                System.out.println("v1 is empty");
                return 0L;
            }

            if ( v2.stringValue().isEmpty() ){
                System.out.println("v2 is empty");
                return 0L;
            }

            // These checks only log a '+' offset; the value still goes through getUnixTime, which
            // applies it. A '-' offset is not logged.
            if ( v1.stringValue().contains("+")){
                System.out.println(">> "+v1+" contains timezone");
            }

            if ( v2.stringValue().contains("+") ){
                System.out.println(">> "+v2+" contains timezone");
            }

            long t1= getUnixTime(v1.stringValue());
            long t2= getUnixTime(v2.stringValue());

            // Takes the absolute difference: "2020-01-01 00:00:00" and "2020-01-01 01:00:00" parse
            // to 1577836800 and 1577840400, giving 3600 in either order.
            return (t1 < t2)? (t2 - t1) : (t1 - t2);

        }catch ( Exception e ) {

            System.err.println("Error on values: "+v1.stringValue()+" and "+v2.stringValue());
            e.printStackTrace();
            // A failed parse gives Long.MAX_VALUE, which get returns like any other distance.
            return Long.MAX_VALUE;

        }
    }


    @Override
    public Requirement getRequirement() {
        // SOMETIMES lets the engine materialize the arguments into RDF values when needed, since
        // validate reads their string forms.
        return Requirement.SOMETIMES;
    }

    @Override
    public XSDNumericIV get(final IBindingSet bs) {

        // Calculate Distance
        final long v = accept(bs);

        // Wraps the long distance as an inline numeric value for the query result.
        return new XSDNumericIV(v);
    }

    // Parses a "yyyy-MM-dd HH:mm:ss" date with an optional hour offset; returns seconds
    private long getUnixTime(String t){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // Unlike the interval filters, this has no plain-number branch. A unix timestamp fails
            // parsing, which is an error.
            if (t.contains("+")) {
                String[] d = t.split("\\+");
                long h = Long.valueOf(d[1])*3600L;
                // For example, "2020-01-01 02:00:00+2" parses to 1577844000, and subtracting 7200
                // gives 1577836800.
                return (sdf.parse(d[0]).getTime() / 1000) - h;

            } else if ( t.lastIndexOf("-") > 10) {
                // A last dash beyond index 10 is past the date's own dashes, so it marks a
                // trailing hour offset that is added.
                int p = t.lastIndexOf("-");
                String[] d = {t.substring(0, p), t.substring(p + 1, t.length())};
                long h = Long.valueOf(d[1])*3600L;
                return (sdf.parse(d[0]).getTime() / 1000 ) + h;

            } else {
                // Empty or quotes-only input gives 0.
                if( t.replaceAll("\"","").trim().isEmpty() ) return 0;
                return (sdf.parse(t).getTime() / 1000);
            }
        }catch (Exception e) {
            // Any parse or offset failure leaves as IllegalArgumentException, which validate turns
            // into Long.MAX_VALUE.
            throw new IllegalArgumentException(e);
        }
    }
}
