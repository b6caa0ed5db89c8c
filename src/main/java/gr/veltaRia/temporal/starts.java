/*
 * Tests, as a boolean SPARQL filter operator, whether two time intervals begin at the same second
 * and the first ends before the second. accept reads four bound arguments: the first interval's
 * start and end, then the second's. validate parses each through getUnixTime into UTC epoch
 * seconds before comparing them. Empty arguments and parse errors both give false; parse errors
 * are printed first.
 */
package gr.veltaRia.temporal;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.XSDBooleanIVValueExpression;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.openrdf.model.Value;

public class starts extends XSDBooleanIVValueExpression implements INeedsMaterialization {

    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Copy constructor for the operator framework; both this and the next constructor set the
     * shared static formatter to UTC.
     */
    public starts(final starts op) {

        super(op);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public starts(final BOp[] args, final Map<String, Object> anns) {

        super(args, anns);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public starts(final IValueExpression<? extends IV> v1, final IValueExpression<? extends IV> v2,
                final IValueExpression<? extends IV> v3, final IValueExpression<? extends IV> v4,
                GlobalAnnotations globals) {

        this(new BOp[]{v1, v2, v3, v4},

            anns(globals));

    }

    @Override
    protected boolean accept(final IBindingSet bset) {

        // getAndCheckBound fetches the argument at each index from the solution, and asValue
        // exposes it as an RDF Value whose string form is parsed below.
        final Value v1 = asValue(getAndCheckBound(0, bset));
        final Value v2 = asValue(getAndCheckBound(1, bset));
        final Value v3 = asValue(getAndCheckBound(2, bset));
        final Value v4 = asValue(getAndCheckBound(3, bset));

        return validate(v1, v2, v3, v4);
    }

    private boolean validate(Value v1, Value v2, final Value v3, final Value v4){

        try {
            // Empty lexical forms give false at once, before getUnixTime is reached.
            if ( v1.stringValue().isEmpty() ){
                System.out.println("v1 is empty");
                return false;
            }

            if ( v2.stringValue().isEmpty() ){
                System.out.println("v2 is empty");
                return false;
            }

            if ( v3.stringValue().isEmpty() ){
                System.out.println("v3 is empty");
                return false;
            }

            if ( v4.stringValue().isEmpty() ){
                System.out.println("v4 is empty");
                return false;
            }

            long t1s = getUnixTime(v1.stringValue());
            long t1e = getUnixTime(v2.stringValue());

            long t2s = getUnixTime(v3.stringValue());
            long t2e = getUnixTime(v4.stringValue());

            // The starts must match exactly and the first end must be earlier. [10,20] against
            // [10,30] is true, and [10,30] against [10,20] is false. Starts of 10 and 11 give
            // false whatever the ends are.
            return (t1s == t2s) && (t1e < t2e);

        }catch ( Exception e ) {

            // Reached when getUnixTime throws IllegalArgumentException; returning false drops the
            // solution.
            System.err.println("Error on values: "+v1.stringValue()+" and "+v2.stringValue());
            e.printStackTrace();
            return false;

        }
    }

    private long min(final long v1, final long v2){

        if ( v1 < v2 )
            return v1 ;

        return v2;
    }

    private long max(final long v1, final long v2){

        if ( v1 < v2 )
            return v2 ;

        return v1;
    }

    @Override
    public Requirement getRequirement() {
        // SOMETIMES asks the engine to materialize the arguments when needed, since accept works
        // on RDF Values.
        return Requirement.SOMETIMES;
    }

    // Accepts a unix timestamp or a "yyyy-MM-dd HH:mm:ss" date with an optional hour offset; returns seconds
    private long getUnixTime(String t){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            // A value with no dash is first read as whole seconds since the epoch.
            if (!t.contains("-")) {

                try {
                    return Long.valueOf(t);
                } catch (Exception e){
                    // On a failed number parse, control continues into the date branches instead
                    // of returning.
                    System.err.println("Exception on value "+t+" (not a dateTime or unixtime value)" );
                }

            }


            if (t.contains("+")) {

                String[] d = t.split("\\+");

                // Only whole hours work: "+2" subtracts 7200 seconds, while "+05:30" fails
                // Long.valueOf and is an error.
                long h = Long.valueOf(d[1])*3600L;

                // The milliseconds from parse are divided by 1000 before the offset is taken off.
                return (sdf.parse(d[0]).getTime() / 1000) - h;

            } else if (t.lastIndexOf("-") > 10) {

                // The date's own dashes sit at indexes 4 and 7, so a last dash beyond index 10 is
                // a trailing offset. "…00:00:00-3" adds 10800.
                int p = t.lastIndexOf("-");

                // Splits around the last dash into date text and offset digits.
                String[] d = {t.substring(0, p), t.substring(p + 1, t.length())};

                long h = Long.valueOf(d[1])*3600L;

                return (sdf.parse(d[0]).getTime() / 1000 ) + h;


            } else {
                // Empty or quotes-only input returns 0, so it compares as the epoch.
                if(t.replaceAll("\"","").trim().isEmpty()) return 0;
                return (sdf.parse(t).getTime() / 1000);
            }
        }catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }


}
