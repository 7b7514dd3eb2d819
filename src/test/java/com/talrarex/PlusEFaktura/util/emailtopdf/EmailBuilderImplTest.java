/*
 * Parses one fixed raw MIME message and checks what EmailBuilderImpl.build takes from it: decoded
 * recipients, empty text for missing headers, the body text, the attachment list and every part in
 * order.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EmailBuilderImplTest {

	/**
	 * There are no Cc, Subject or Date headers; the four parts are a text body, an attachment with
	 * an upper-case disposition, an inline image with a Content-ID, and a named part with no
	 * disposition.
	 */
	private static final String MAIL = "From: dostawca@firma.pl\r\n"
			+ "To: =?UTF-8?Q?Jan_Nowak?= <jan@firma.pl>, anna@firma.pl\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
			+ "--b1\r\nContent-Type: text/plain\r\n\r\nTresc\r\n"
			+ "--b1\r\nContent-Type: text/plain\r\nContent-Disposition: ATTACHMENT; filename=duze.txt\r\n\r\nabc\r\n"
			+ "--b1\r\nContent-Type: image/png\r\nContent-ID: <logo1>\r\nContent-Disposition: inline; filename=logo.png\r\n\r\ndef\r\n"
			+ "--b1\r\nContent-Type: application/octet-stream; name=bez-dyspozycji.bin\r\n\r\nghij\r\n"
			+ "--b1--\r\n";

	@Test
	public void buildsAddressesEmptyFieldsAndTheAttachmentList() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(MAIL.getBytes("UTF-8")));

		Email email = new EmailBuilderImpl().build(message);

		// The encoded-word display name is decoded and the recipients are joined with "; ".
		assertEquals("Jan Nowak <jan@firma.pl>; anna@firma.pl", email.getTo());
		assertEquals("", email.getCc());
		assertEquals("", email.getSubject());
		assertEquals("", email.getSentDate());
		assertEquals("Tresc", email.getContents());
		// The upper-case ATTACHMENT part and the named part without a disposition are listed, the
		// inline image is not; sizes are content bytes, "abc" 3 and "ghij" 4.
		assertEquals("[duze.txt (3 bytes), bez-dyspozycji.bin (4 bytes)]", email.getAttachments().toString());
		// getParts keeps all four parts in order, so index 2 is the image, and its Content-ID
		// comes back without angle brackets.
		assertEquals(4, email.getParts().size());
		assertEquals("image/png", email.getParts().get(2).getContentType());
		assertEquals("logo1", email.getParts().get(2).getContentId());
	}
}
