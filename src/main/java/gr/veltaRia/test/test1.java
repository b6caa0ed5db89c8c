/*
 * Boolean SPARQL filter that materializes its two bound arguments, prints their string forms to
 * standard output and accepts each pair it is given; the values themselves are never tested.
 */
package gr.veltaRia.test;

import com.bigdata.bop.BOp;
import com.bigdata.bop.IBindingSet;
import com.bigdata.bop.IValueExpression;
import com.bigdata.rdf.internal.IV;
import com.bigdata.rdf.internal.constraints.INeedsMaterialization;
import com.bigdata.rdf.internal.constraints.XSDBooleanIVValueExpression;
import com.bigdata.rdf.sparql.ast.GlobalAnnotations;

import java.util.Map;

import org.openrdf.model.Value;

public class test1  extends XSDBooleanIVValueExpression implements INeedsMaterialization {


    public test1(final test1 op) {
        super(op);
    }

    public test1(final BOp[] args, final Map<String, Object> anns) {
        super(args, anns);
    }


    /**
     * Builds the two-operand array with no annotations; the globals argument is not used.
     */
    public test1(final IValueExpression<? extends IV> left,
                final IValueExpression<? extends IV> right,
                GlobalAnnotations globals) {

        this(new BOp[] { left, right }, null);

    }


	@Override
	protected boolean accept(IBindingSet bset) {

        final Value v1= asValue(getAndCheckBound(0, bset));
        
        final Value v2= asValue(getAndCheckBound(1, bset));		
        
        return validate(v1, v2);
	}

	
    /**
     * Prints both lexical forms and returns true whatever they hold, so accept passes every
     * binding set in which both arguments are bound.
     */
    private boolean validate(final Value a, final Value b) {
    	System.out.println("validate arg0 "+ a.stringValue() + " - "+b.stringValue());

    	return true;
    }


	@Override
	public Requirement getRequirement() {
		// Tells the engine the arguments may have to be materialized, which asValue needs in order
		// to read their string forms.
		return INeedsMaterialization.Requirement.SOMETIMES;
	}



}
