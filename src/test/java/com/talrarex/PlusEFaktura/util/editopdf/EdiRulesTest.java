/*
 * Checks the parts the EDI-to-PDF conversion is built from: the UN/EDIFACT D96A parser, the
 * builders of coordinates and value functions, the value lookups of Record and Section, and a
 * whole Docx4J conversion. Coordinates text has the form
 * kind:section:LABEL(filter)...:index[:line][:function(parameters)...], and a backslash escapes a
 * colon or comma inside a parameter. convert builds a Word template in memory, saves it to a
 * temporary file, runs EdiToPdfConverterImpl on it and returns the text PDFBox reads back from the
 * result.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.junit.Test;

/**
 * The rules the EDI conversion rests on: parsing, coordinates, value functions, filters and lines.
 */
public class EdiRulesTest {

	private static EdiCoordinates coordinates(String text) {
		return new EdiCoordinatesBuilderImpl().build(text);
	}

	private static String evaluate(String value, String function) {
		return ValueFunctionEvaluator.evaluate(value, new ValueFunctionBuilderImpl().build(function));
	}

	/**
	 * The text of the PDF that Docx4J makes from a template of one paragraph and a one-cell table.
	 */
	private static String convert(String edi, String paragraph, String cell) throws Exception {
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = docx.getMainDocumentPart();
		main.addParagraphOfText(paragraph);
		Tbl table = TblFactory.createTable(1, 1, 4000);
		// The new cell's default paragraph is replaced, so the cell holds only the given text.
		List<Object> cellContent = ((Tc) ((Tr) table.getContent().get(0)).getContent().get(0)).getContent();
		cellContent.set(0, main.createParagraphOfText(cell));
		main.addObject(table);
		File template = File.createTempFile("szablon", ".docx");
		docx.save(template);
		EdiToPdf ediToPdf = new EdiToPdf();
		ediToPdf.setEdiType("UN/EDIFACT D96A");
		ediToPdf.setTemplatePath(template.getPath());
		ediToPdf.setDocxToPdfConverterType("Docx4J");
		byte[] pdf = new EdiToPdfConverterImpl().convert(new ByteArrayInputStream(edi.getBytes(StandardCharsets.UTF_8)), ediToPdf);
		// The template is deleted once conversion is done, since only the PDF bytes are read
		// afterwards.
		template.delete();
		PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			return new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
	}

	/**
	 * Public and static with a (String, List<String>) signature so the customFunction test can
	 * name this class and method: value "v" with parameters a and b gives "v|a|b".
	 */
	public static String joinWith(String value, List<String> parameters) {
		return value + "|" + String.join("|", parameters);
	}

	@Test
	public void parserGroupsSectionsReleasesSeparatorsAndFlattensComponents() {
		// "?" releases the next character, so "FV?+1?:A?'B" is one value "FV+1:A'B" and "??" is
		// "?"; line breaks after a segment terminator are skipped. Segments before the first LIN
		// are the header, LIN up to UNS the details, and after UNS the summary.
		String edi = "UNH+1+INVOIC'\r\nBGM+380+FV?+1?:A?'B+9'\nFTX+AAI+++uwaga?? tekst??'FTX+ZZZ+++koniec??+x'LIN+1++590:EN'QTY+47:10:PCE'LIN+2'QTY+47:2:KGM'"
				+ "UNS+S'MOA+77:425.5'";
		Segments segments = new UnEdifactD96AEdiToSegmentsParserImpl().parse(new ByteArrayInputStream(edi.getBytes(StandardCharsets.UTF_8)));

		// Indexes count from 1 after the tag, with components flattened into the same count:
		// BGM+380+FV..+9 gives 380 as 1, the released value as 2 and 9 as 3.
		assertEquals("FV+1:A'B", segments.getValue(coordinates("value:header:BGM:2")));
		assertEquals("9", segments.getValue(coordinates("value:header:BGM:3")));
		assertEquals("uwaga? tekst?", segments.getValue(coordinates("value:header:FTX(AAI):4")));
		assertEquals("x", segments.getValue(coordinates("value:header:FTX(ZZZ):5")));
		assertEquals("", segments.getValue(coordinates("value:details:BGM:2")));
		assertEquals(Arrays.asList("1", "2"), segments.getValues(coordinates("value:details:LIN:1")));
		// LIN+1++590:EN flattens to "1", "", "590", "EN", so index 4 is "EN".
		assertEquals("EN", segments.getValue(coordinates("value:details:LIN:4:1")));
		// A filter matches a record's first value; getValues gives one value per matching record:
		// QTY+47:10:PCE has PCE at index 3.
		assertEquals(Arrays.asList("PCE", "KGM"), segments.getValues(coordinates("value:details:QTY(47):3")));
		assertEquals("425.5", segments.getValue(coordinates("value:summary:MOA(77):2")));
		// An unknown section, like a label missing from its section, gives "".
		assertEquals("", segments.getValue(coordinates("value:unknown:MOA(77):2")));
	}

	@Test
	public void coordinatesHoldFiltersLineAndFunctionsWithEscapedColons() {
		// "(*)" is a wildcard filter; 2 is the index and 3 the line; "\\:" in Java source is "\:",
		// a colon kept inside the addPrefix parameter.
		EdiCoordinates full = coordinates("value:details:QTY(47)(*):2:3:formatAmount(0.00):addPrefix(godz\\: )");
		assertEquals(SectionName.DETAILS, full.getSectionName());
		assertEquals("QTY", full.getLabel());
		assertEquals(Arrays.asList("47", "*"), full.getFilters());
		assertEquals(2, full.getIndex());
		assertEquals(3, full.getLine());
		assertEquals(2, full.getValueFunctions().size());
		assertEquals("addPrefix", full.getValueFunctions().get(1).getName());
		assertEquals(Collections.singletonList("godz: "), full.getValueFunctions().get(1).getParameters());

		EdiCoordinates noLine = coordinates("value:header:BGM:2:replaceCharacters(a\\,b,c)");
		// Without a line the value is 0, and without a filter the list is empty rather than null.
		assertEquals(0, noLine.getLine());
		assertEquals(Collections.emptyList(), noLine.getFilters());
		assertEquals(Arrays.asList("a,b", "c"), noLine.getValueFunctions().get(0).getParameters());
	}

	@Test
	public void eachValueFunctionAndAWrongParameterCount() {
		assertEquals("PL123", evaluate("123", "addPrefix(PL)"));
		assertEquals("123 zl", evaluate("123", "addPostfix( zl)"));
		assertEquals("12.50", evaluate("12.5", "formatAmount(0.00)"));
		assertEquals("15.12.2026", evaluate("20261215", "formatDateTime(yyyyMMdd,dd.MM.yyyy)"));
		// A value that does not fit the input pattern comes back unchanged.
		assertEquals("20261215", evaluate("20261215", "formatDateTime(dd.MM.yyyy,yyyy)"));
		// Each parameter is removed from the value, here "-" and a space.
		assertEquals("12345", evaluate("1-23 45", "removeCharacters(-, )"));
		assertEquals("1,5", evaluate("1.5", "replaceCharacters(.,\\,)"));
		// An empty value becomes the skip marker that the table conversion looks for.
		assertEquals(EdiToPdfConstants.TABLE_TEXT_TO_SKIP, evaluate("", "skipEmptyTableValue()"));
		assertEquals("x", evaluate("x", "skipEmptyTableValue()"));
		assertEquals("piece", evaluate("PCE", "transformUnit()"));
		// Unit codes without a mapping pass through as they are.
		assertEquals("XYZ", evaluate("XYZ", "transformUnit()"));
		assertEquals("v|a|b", evaluate("v", "customFunction(" + EdiRulesTest.class.getName() + ",joinWith,a,b)"));
		// A wrong parameter count, an unknown function name and an amount that cannot be parsed
		// all leave the value unchanged.
		assertEquals("v", evaluate("v", "addPrefix()"));
		assertEquals("v", evaluate("v", "nieznana(a)"));
		assertEquals("abc", evaluate("abc", "formatAmount(0.00)"));
	}

	@Test
	public void recordFiltersAndSectionLines() {
		Record record = new Record();
		record.addValue("1");
		record.addValue("x");
		// Filters compare position by position and "*" matches anything, even past the last value;
		// null means no filter; a concrete filter beyond the record's values fails.
		assertTrue(record.areFiltersFulfilled(Arrays.asList("1", "*")));
		assertTrue(record.areFiltersFulfilled(Arrays.asList("*", "*", "*")));
		assertTrue(record.areFiltersFulfilled(null));
		assertFalse(record.areFiltersFulfilled(Arrays.asList("2")));
		assertFalse(record.areFiltersFulfilled(Arrays.asList("1", "x", "y")));
		// An index past the record's values gives "".
		assertEquals("", record.getValue(3, null));

		Section section = new Section();
		section.addRecord("IMD", record);
		Record second = new Record();
		second.addValue("1");
		second.addValue("y");
		section.addRecord("IMD", second);
		assertEquals("x y", section.getValue(coordinates("value:details:IMD(1):2")));
		assertEquals("y", section.getValue(coordinates("value:details:IMD(1):2:2")));
		assertEquals("", section.getValue(coordinates("value:details:IMD(1):2:3")));
		assertEquals(Collections.emptyList(), section.getValues(coordinates("value:details:QTY:2")));
	}

	@Test
	public void valueWithXmlCharactersIsShownAsItIs() throws Exception {
		// NAD+SU+1::9++name flattens to SU, 1, "", 9, "", name, so index 6 is the name; & and
		// angle brackets must come out in the PDF as written.
		String text = convert("UNH+1+INVOIC'NAD+SU+1::9++Kowalczyk & Syn <Hurt>'LIN+1'UNS+S'", "Dostawca: ${value:header:NAD(SU):6}", "");

		assertTrue(text, text.contains("Dostawca: Kowalczyk & Syn <Hurt>"));
	}

	@Test
	public void eachOfTwoPlaceholdersWithFunctionsInOneRunIsFilled() throws Exception {
		// Two placeholders share one paragraph, each with its own function; the table cell is
		// filled once per LIN detail, giving "10 piece" and "2 kilogram".
		String text = convert("UNH+1+INVOIC'DTM+137:20261215:102'DTM+35:20261220:102'LIN+1'QTY+47:10:PCE'LIN+2'QTY+47:2:KGM'UNS+S'",
				"Data: ${value:header:DTM(137):2:formatDateTime(yyyyMMdd,yyyy-MM-dd)} / ${value:header:DTM(35):2:formatDateTime(yyyyMMdd,yyyy-MM-dd)}",
				"${table:details:QTY(47):2:formatAmount(0)} ${table:details:QTY(47):3:transformUnit()}");

		assertTrue(text, text.contains("Data: 2026-12-15 / 2026-12-20"));
		assertTrue(text, text.contains("10 piece"));
		assertTrue(text, text.contains("2 kilogram"));
	}
}
