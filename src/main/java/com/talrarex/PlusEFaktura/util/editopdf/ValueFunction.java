/*
 * Plain bean naming one transformation and its string arguments; EdiCoordinates holds a list of
 * them.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.List;

/**
 * A function applied to an EDI value, named as in ValueFunctionType, with its parameters.
 */
public class ValueFunction {

	/**
	 * Kept as text rather than as ValueFunctionType, so nothing here rejects an unknown name.
	 */
	private String name;
	private List<String> parameters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}
}
