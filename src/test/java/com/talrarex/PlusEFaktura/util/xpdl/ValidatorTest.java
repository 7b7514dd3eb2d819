/*
 * Checks the static rules of Validator, each of which either returns quietly or throws
 * PlusEFakturaException with a translated message. Every valid case is a plain call, and every
 * invalid one goes through refused, which compares the exact message text. The last two tests
 * first store rows in pm_efakt_attachment and pm_efakt_edi_to_pdf using the insert and query
 * helpers of DatabaseTestSupport. They then read the database-generated ids back, because the
 * lookups by id and the duplicate checks work against those stored rows.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talrarex.PlusEFaktura.util.DatabaseTestSupport;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.i18n.I18NCustom;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ValidatorTest extends DatabaseTestSupport {

	/**
	 * The proxy answers every call with null, so the request has no locale and I18NCustom falls
	 * back to its default bundle. A request method that returns a primitive would throw
	 * NullPointerException when the null is unboxed, so only object-returning methods may be
	 * reached.
	 */
	private static final I18NCustom I18N = new I18NCustom((HttpServletRequest) Proxy.newProxyInstance(
			ValidatorTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null));

	/**
	 * Unlike Runnable, run may throw checked exceptions, so lambdas can call validators that
	 * declare them.
	 */
	private interface Check {
		void run() throws Exception;
	}

	/**
	 * Passes only when the check throws PlusEFakturaException with exactly the given message. A
	 * normal return fails the test, and any other exception type escapes and errors it.
	 */
	private static void refused(String message, Check check) throws Exception {
		try {
			check.run();
			// fail throws AssertionError, which the catch below does not take, so an accepted
			// input cannot be mistaken for a refusal.
			fail("Przyjeto niepoprawne dane: " + message);
		} catch (PlusEFakturaException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void addressRules() throws Exception {
		Validator.validateEmails("a@x.pl;b@x.pl", I18N);
		refused("Duplikacja adresów e-mail", () -> Validator.validateEmails("a@x.pl;b@x.pl;a@x.pl", I18N));
		Validator.validateEmail("a@x.pl", I18N);
		// The refusal message carries the rejected address after the colon.
		refused("Niepoprawny format adresu e-mail: a@", () -> Validator.validateEmail("a@", I18N));
		Validator.validateEmailAsOne("a@x.pl", I18N);
		// Each address may be valid on its own, yet two of them in one field are refused.
		refused("Podaj tylko jeden adres e-mail", () -> Validator.validateEmailAsOne("a@x.pl;b@x.pl", I18N));
	}

	@Test
	public void priorityAndPhraseRules() throws Exception {
		// Both an empty priority and a negative integer are accepted; only a non-integer such as
		// 1.5 is refused.
		Validator.validatePriority("", I18N);
		Validator.validatePriority("-5", I18N);
		refused("Priorytet musi być całkowitą wartością liczbową", () -> Validator.validatePriority("1.5", I18N));
		Validator.validatePhrase("", "", I18N);
		Validator.validatePhrase("faktura", "subject", I18N);
		refused("Określając frazę, wskaż jej występowanie", () -> Validator.validatePhrase("faktura", " ", I18N));
		refused("Wskazując występowanie frazy, określ ją", () -> Validator.validatePhrase("", "subject", I18N));
		// The location is returned in its stored form. "attachmentFilename" becomes "filename",
		// and "SUBJECT" is matched regardless of case and becomes "subject". An unknown value such
		// as "nadawca" is refused.
		assertEquals("filename", Validator.validatePhraseLocation("attachmentFilename", I18N));
		assertEquals("subject", Validator.validatePhraseLocation("SUBJECT", I18N));
		refused("Nieznana lokalizacja frazy", () -> Validator.validatePhraseLocation("nadawca", I18N));
	}

	@Test
	public void attachmentHandlingRules() throws Exception {
		// A choice of only whitespace counts as no choice.
		refused("Wybierz obsługę załącznika", () -> Validator.validateAttachmentChoice(" ", I18N));
		// The detection type is checked before the phrase, so an empty type is refused even though
		// a phrase is given.
		refused("Określ detekcję załącznika", () -> Validator.validateAttachmentDetection("", "x", I18N));
		refused("Dla wybranej detekcji załącznika określ frazę", () -> Validator.validateAttachmentDetection("PHRASEINCONTENT", "", I18N));
		Validator.validateAttachmentDetection("PHRASEINFILENAME", "cennik", I18N);
		refused("Określ akcję dla załącznika", () -> Validator.validateAttachmentAction("", "Inne", I18N));
		refused("Dla wybranej akcji dla załącznika określ klasę dokumentów", () -> Validator.validateAttachmentAction("ADDTODOCCLASS", "", I18N));
		Validator.validateAttachmentAction("ADDTODOCCLASS", "Inne", I18N);

		// Two rules for the same sender and detection type that differ only in their phrase. This
		// lets the existence checks tell "the rule being edited" from "another rule".
		insert("insert into pm_efakt_attachment (fromEmail, detectionType, detectionValue, actionType, actionValue) values (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
				"a@x.pl", "PHRASEINFILENAME", "cennik", "ADDTODOCCLASS", "Inne", "a@x.pl", "PHRASEINFILENAME", "oferta", "ADDTODOCCLASS", "Inne");
		long id = Long.parseLong(query("select id from pm_efakt_attachment where detectionValue = ?", "cennik").get(0));
		String otherId = query("select id from pm_efakt_attachment where detectionValue = ?", "oferta").get(0);
		// A non-numeric id gets the same "does not exist" message as an unknown number, not a
		// parse error.
		refused("Obsługa załącznika nie istnieje", () -> Validator.validateAttachmentExistenceById("abc", I18N));
		refused("Obsługa załącznika nie istnieje", () -> Validator.validateAttachmentExistenceById(String.valueOf(id + 100), I18N));
		Attachment existing = Validator.validateAttachmentExistenceById(String.valueOf(id), I18N);
		assertEquals("cennik", existing.getDetectionValue());
		Attachment other = Validator.validateAttachmentExistenceById(otherId, I18N);

		// The first argument is the rule being edited, or null when adding. A definition equal to
		// the edited rule itself passes, while the same definition held by no rule (null) or by
		// another rule is refused.
		Validator.validateAttachmentExistence(null, "a@x.pl", "PHRASEINFILENAME", "nowa", I18N);
		Validator.validateAttachmentExistence(existing, "a@x.pl", "PHRASEINFILENAME", "cennik", I18N);
		refused("Obsługa załącznika o podanej definicji już istnieje",
				() -> Validator.validateAttachmentExistence(null, "a@x.pl", "PHRASEINFILENAME", "cennik", I18N));
		refused("Obsługa załącznika o podanej definicji już istnieje",
				() -> Validator.validateAttachmentExistence(other, "a@x.pl", "PHRASEINFILENAME", "cennik", I18N));
	}

	@Test
	public void conversionRules() throws Exception {
		insert("insert into pm_efakt_edi_to_pdf (fromEmail, ediType) values (?, ?)", "a@x.pl", "UN/EDIFACT D96A");
		String id = query("select id from pm_efakt_edi_to_pdf").get(0);

		Validator.validateUniqueEdiToPdfForSupplier("b@x.pl", I18N);
		refused("Dostawca posiada już konwersję", () -> Validator.validateUniqueEdiToPdfForSupplier("a@x.pl", I18N));
		refused("Wybierz konwersję", () -> Validator.validateEdiToPdfChoice("", I18N));
		assertEquals("a@x.pl", Validator.validateEdiToPdfExistenceById(id, I18N).getFromEmail());
		// The id following the only inserted row is expected to hold no conversion.
		refused("Konwersja nie istnieje", () -> Validator.validateEdiToPdfExistenceById(String.valueOf(Long.parseLong(id) + 1), I18N));
	}
}
