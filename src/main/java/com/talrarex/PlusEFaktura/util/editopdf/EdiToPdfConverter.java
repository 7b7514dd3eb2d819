/*
 * Converts an EDI stream, using an EdiToPdf mapping, either into a File with additional options or
 * into a byte array.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

import java.io.File;
import java.io.InputStream;

public interface EdiToPdfConverter {

	public File convert(InputStream ediStream, EdiToPdf ediToPdfMapping, AdditionalOptions additionalOptions);
	
	public byte[] convert(InputStream ediStream, EdiToPdf ediToPdfMapping);
	
}
