/*
 * Runs HTML through HtmlPartExtractorImpl and checks the XHTML it returns, in particular how the
 * attributes of a font element move into the style of the enclosing paragraph.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import static org.junit.Assert.assertTrue;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class HtmlPartExtractorImplTest {

	private static String extract(String html) throws Exception {
		EmailPart part = new EmailPart();
		part.setInputStream(new ByteArrayInputStream(html.getBytes("UTF-8")));
		// A new AdditionalOptions gives the extractor its default settings.
		return new HtmlPartExtractorImpl().extract(part, new AdditionalOptions());
	}

	@Test
	public void fontAttributesMoveIntoTheStyleOfTheParagraph() throws Exception {
		String xhtml = extract("<p style=\"margin: 0;\"><font color=\"red\" size=\"2\">Pilne</font></p><div><font color=\"blue\">Uwaga</font></div>");

		// The font's color and size follow the paragraph's own "margin: 0;" as "name: value;"
		// pairs.
		assertTrue(xhtml, xhtml.contains("style=\"margin: 0; color: red;size: 2;\""));
		// A div becomes a p that takes the font's colour as its style, while the font element
		// itself is kept.
		assertTrue(xhtml, xhtml.contains("<p style=\"color: blue;\"><font color=\"blue\">Uwaga</font></p>"));
		assertTrue(xhtml, xhtml.contains("xmlns=\"http://www.w3.org/1999/xhtml\""));
	}
}
