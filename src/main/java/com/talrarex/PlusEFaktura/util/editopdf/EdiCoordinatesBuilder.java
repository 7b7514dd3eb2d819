/*
 * Contract for turning a coordinate string into an EdiCoordinates lookup.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

public interface EdiCoordinatesBuilder {

	public EdiCoordinates build(String coordinates);
	
}
