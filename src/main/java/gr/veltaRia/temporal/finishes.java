/*
 * Tests whether a first interval ends at the same moment as a second one while starting strictly
 * later, as a boolean SPARQL function over four arguments given as start1, end1, start2, end2.
 * accept reads the bound values and passes them to validate. validate rejects empty values,
 * converts the rest to UTC unix seconds through getUnixTime and compares the ends and the starts.
 * Seconds and "yyyy-MM-dd HH:mm:ss" text may be mixed, with an optional hour offset. A parse
 * failure yields false.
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

public class finishes extends XSDBooleanIVValueExpression implements INeedsMaterialization {

    /**
     * One formatter is shared by all instances, and every constructor sets its zone to UTC;
     * getUnixTime uses a local one instead.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public finishes(final finishes op) {
        super(op);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public finishes(final BOp[] args, final Map<String, Object> anns) {
        super(args, anns);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the argument array in the order the later index reads assume and takes the
     * annotations from the global ones.
     */
    public finishes(final IValueExpression<? extends IV> v1,final IValueExpression<? extends IV> v2,final IValueExpression<? extends IV> v3,final IValueExpression<? extends IV> v4, GlobalAnnotations globals) {
        this(new BOp[] { v1, v2, v3, v4 }, anns(globals));
    }

    @Override
    protected boolean accept(final IBindingSet bset) {

        // Indexes 0 and 1 hold the candidate interval, and indexes 2 and 3 hold the interval it
        // must finish.
        final Value v1 = asValue(getAndCheckBound(0, bset));
        final Value v2 = asValue(getAndCheckBound(1, bset));
        final Value v3 = asValue(getAndCheckBound(2, bset));
        final Value v4 = asValue(getAndCheckBound(3, bset));
        
        return validate(v1,v2,v3,v4);
    }
      
    /**
     * Empty values are checked in order and the first one found returns false, so nothing is
     * parsed unless all four have text.
     */
    private boolean validate(Value v1, Value v2, Value v3, Value v4) {
        
        try{
            if(v1.stringValue().isEmpty()){
             System.out.println("v1 is empty");
             return false;
            }
            if(v2.stringValue().isEmpty()){
             System.out.println("v2 is empty");
             return false;
            }
            if(v3.stringValue().isEmpty()){
             System.out.println("v3 is empty");
             return false;
            }
            if(v4.stringValue().isEmpty()){
             System.out.println("v4 is empty");
             return false;
            }
            
            long t1s = getUnixTime(v1.stringValue());
            long t1e = getUnixTime(v2.stringValue());
            
            long t2s = getUnixTime(v3.stringValue());
            long t2e = getUnixTime(v4.stringValue());
            
          // The ends must match exactly and the start must be strictly later. [15, 30] finishes
          // [10, 30], but [10, 30] does not finish [10, 30], and [15, 29] does not finish [10,
          // 30].
          return (t1e == t2e && t1s > t2s);
            
        } catch (Exception e) {
            // Reached when any getUnixTime call throws; the trace is printed and the method
            // returns false below.
            System.err.println("Error on values: " + v1.stringValue() + " and " + v2.stringValue());
            e.printStackTrace();
        }
        return false;
    }

    private long min(long v1, long v2) {
        if(v1<v2)
            return v1;
        else
            return v2;
    }
    
    private long max(long v1, long v2) {
        if(v1<v2)
            return v2;
        else
            return v1;
    }
    
    @Override
    public Requirement getRequirement() {
        // Tells the engine the arguments need to be materialized only sometimes, so asValue can
        // read their text.
        return Requirement.SOMETIMES;
    }
    
    private long getUnixTime(String t){
        
        // The formatter is created per call with a UTC zone, so no parse state is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
        	// without a '-' the value may already be a unix time
        	if(!( t.contains("-") )){
        		try{
        			// Digits alone, such as "1577836800", are returned as seconds. Non-numeric
        			// text is only logged here and is still tried by the date-time branches.
        			return Long.valueOf(t);
        		}
        		catch(Exception e)
        		{
        			System.err.println("Exception on value " + t + " (not a dateTime or unixtime value)");
        		}
        	}        	
            if(t.contains("+")){
            String[] d = t.split("\\+");
            long h = Long.valueOf(d[1])*3600; //convert hours to sec.
            // Example: "2020-01-01 00:00:00+2" gives 1577836800 - 7200 = 1577829600.
            return sdf.parse(d[0]).getTime() / 1000L - h;
        }
        else if(t.lastIndexOf("-")>10){
            // a '-' after the date part marks a negative hour offset
            int p = t.lastIndexOf("-");
            // The date has '-' only at indexes 4 and 7, hence the >10 test. "2020-01-01
            // 00:00:00-3" splits at index 19, and 10800 is added.
            String[] d = {t.substring(0, p), t.substring(p+1, t.length())};
            // Offsets are whole hours, so "00:00:00-3" adds 10800 seconds; a value like "-3.5"
            // fails here and ends in the catch.
            long h = Long.valueOf(d[1])*3600; //convert hours to sec.
            return sdf.parse(d[0]).getTime() / 1000L + h;
        }
        else if(t.replaceAll("\"","").trim().isEmpty()){
            // Only strings with no '-' and nothing but quotes or spaces get here; they count as
            // time 0.
            return 0;
        }
        else{
            // Example: "2020-01-01 00:00:00" gives 1577836800. A string that fails the pattern
            // throws and is wrapped below.
            return sdf.parse(t).getTime() / 1000L;
        }
        } catch (Exception e) {
            // Any failure, including a non-numeric offset, is passed on as an error.
            throw new IllegalArgumentException(e);
        }
    }
    
}
