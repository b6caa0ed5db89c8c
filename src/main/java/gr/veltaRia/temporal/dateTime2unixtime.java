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


/**
 * Filter value that turns a "yyyy-MM-dd HH:mm:ss" string, read as UTC with an optional trailing
 * hour offset, into seconds since 1970.
 */
public class dateTime2unixtime  extends IVValueExpression<IV> implements INeedsMaterialization {
	    
	    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    
	    public dateTime2unixtime(final dateTime2unixtime op) {
	        super(op);
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    }

	    public dateTime2unixtime(final BOp[] args, final Map<String, Object> anns) {
	        super(args, anns);
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    }

	    public dateTime2unixtime(final IValueExpression<? extends IV> v1, GlobalAnnotations globals) {
	        this(new BOp[] { v1 }, anns(globals));
	    }
	    
	    protected long accept(final IBindingSet bset) {

	        final Value v1 = asValue(getAndCheckBound(0, bset));
	        
	        return validate(v1);
	    }
	      
	    private long validate(Value v1) {
	        
	        try{
	            // An empty argument yields 0.
	            if(v1.stringValue().isEmpty()){
	             System.out.println("v1 is empty");
	             return 0;
	            }
	            return getUnixTime(v1.stringValue());
	            
	        } catch (Exception e) {
	            System.err.println("Error on value: " + v1.stringValue());
	            e.printStackTrace();
	            // A value that getUnixTime cannot parse lands here.
	            return Long.MAX_VALUE;
	        }

	    }

	    @Override
	    public Requirement getRequirement() {
	        return Requirement.SOMETIMES;
	    }

	    @Override
	    public XSDNumericIV get(IBindingSet bindingSet) {
	        long v = accept(bindingSet);
	        return new XSDNumericIV(v);
	    }

	    private long getUnixTime(String t){
	        
	        // A fresh formatter per call, since SimpleDateFormat keeps mutable state and is not
	        // thread-safe.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	        try {
	            if(t.contains("+")){
	            String[] d = t.split("\\+");
	            long h = Long.valueOf(d[1])*3600; //convert hours to sec.
	            // Example: "2020-01-01 00:00:00+2" parses to 1577836800, then 7200 is subtracted,
	            // giving 1577829600.
	            return sdf.parse(d[0]).getTime() / 1000L - h;
	        }
	        else if(t.lastIndexOf("-")>10){
	            // a '-' after the date part marks a negative hour offset
	            int p = t.lastIndexOf("-");
	            // The date itself has '-' only at indexes 4 and 7, hence the >10 test. "2020-01-01
	            // 00:00:00-3" splits at index 19, and 10800 is added.
	            String[] d = {t.substring(0, p), t.substring(p+1, t.length())};
	            long h = Long.valueOf(d[1])*3600; //convert hours to sec.
	            return sdf.parse(d[0]).getTime() / 1000L + h;
	        }
	        else if(t.replaceAll("\"","").trim().isEmpty()){
	            return 0;
	        }
	        else{
	            return sdf.parse(t).getTime() / 1000L;
	        }
	        } catch (Exception e) {
	            // Any failure, including a non-numeric offset, is passed on as an error.
	            throw new IllegalArgumentException(e);
	        }
	    }
	    
	}
