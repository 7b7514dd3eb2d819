/*
 * Contract for turning function text into a ValueFunction's name and parameters.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

public interface ValueFunctionBuilder {

    public ValueFunction build(String function);

}
