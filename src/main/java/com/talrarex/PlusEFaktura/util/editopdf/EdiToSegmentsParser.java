/*
 * Parses an EDI input stream into Segments, its header, details and summary sections.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.io.InputStream;

public interface EdiToSegmentsParser {
	
	public Segments parse(InputStream edi);

}
