/*
 * Builds a two-page PDF once per class and checks that RecordIndexResolverPDFTextStripper gives
 * one value per record of the table for each record format action. The tag's x window of 290 to
 * 400 takes only the amount column written at x 300. Tests only read the shared document.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

import static org.junit.Assert.assertEquals;

import com.talrarex.PlusEFaktura.util.TagElement;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.pagenavigation.PDThreadBead;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A table whose records span lines: names at x 50, amounts at x 300; records start at "Pozycja",
 * the stop phrase "Koniec pozycji" closes one, "Razem" ends the table; page 2 follows the end.
 * Page 1 holds two articles.
 */
public class RecordIndexResolverPDFTextStripperTest {

	/**
	 * Made in makePdf and closed in closePdf, so all tests read the same pages.
	 */
	private static PDDocument document;

	private static void write(PDPageContentStream content, float x, float y, String text) throws IOException {
		content.beginText();
		content.moveTextPositionByAmount(x, y);
		content.drawString(text);
		content.endText();
	}

	/**
	 * Each row is written at x 50 and x 300, from y 700 down in steps of 20; pages are added in
	 * call order.
	 */
	private static PDPage page(String[][] lines) throws IOException {
		PDPage page = new PDPage();
		document.addPage(page);
		PDPageContentStream content = new PDPageContentStream(document, page);
		content.setFont(PDType1Font.HELVETICA, 10);
		float y = 700;
		for (String[] line : lines) {
			write(content, 50, y, line[0]);
			write(content, 300, y, line[1]);
			y -= 20;
		}
		content.close();
		return page;
	}

	@BeforeClass
	public static void makePdf() throws IOException {
		document = new PDDocument();
		PDPage first = page(new String[][] { { "Nazwa", "Kwota" }, { "Pozycja 1", "10,00" }, { "dodatkowa", "5,00" }, { "Pozycja 2", "7,50" },
				{ "opis", "2,50" }, { "Koniec pozycji", "99,99" }, { "Pozycja 3", "1 000,00" }, { "Razem", "1 026,00" } });
		page(new String[][] { { "Pozycja 4", "3,00" }, { "Razem", "3,00" } });
		// An article bead from "dodatkowa" down splits page 1 into two articles within record 1.
		PDThreadBead bead = new PDThreadBead();
		// Rows sit at y 700, 680, 660 and below, so a top of 670 puts "dodatkowa" and everything
		// after it inside the bead.
		bead.setRectangle(new PDRectangle(new BoundingBox(0, 0, 612, 670)));
		first.setThreadBeads(Collections.singletonList(bead));
	}

	@AfterClass
	public static void closePdf() throws IOException {
		document.close();
	}

	private static String values(String recordFormatAction) throws IOException {
		TagElement tag = new TagElement();
		tag.setValue("Pozycja");
		tag.setLastvalue("Koniec pozycji");
		tag.setXStartPos(290);
		tag.setXStopPos(400);
		tag.setTableEnd("Razem");
		tag.setRecordFormatAction(recordFormatAction);
		// The tag gives the record start phrase, the stop phrase, the x window of the amount
		// column and the table end phrase; the list is compared through its toString.
		return String.valueOf(new RecordIndexResolverPDFTextStripper(tag).getRecordIndexValues(document));
	}

	@Test
	public void oneValuePerRecordForEachFormatAction() throws IOException {
		// Record 1 is 10,00 + 5,00 = 15.0; record 2 is 7,50 + 2,50 = 10.0, and the 99,99 on the
		// stop line is not counted; "1 000,00" reads as 1000.0; "Razem" ends the table, so page
		// 2's record is left out.
		assertEquals(Arrays.asList("15.0", "10.0", "1000.0").toString(), values("Add lines"));
		assertEquals(Arrays.asList("10.0", "7.5", "1000.0").toString(), values("Max value"));
		assertEquals(Arrays.asList("5.0", "2.5", "1000.0").toString(), values("Min value"));
		// Joining keeps the raw text of the lines, separated by spaces.
		assertEquals(Arrays.asList("10,00 5,00", "7,50 2,50", "1 000,00").toString(), values("Join lines"));
		// An unknown action gives the same result as "Join lines".
		assertEquals(values("Join lines"), values("nieznana"));
	}
}
