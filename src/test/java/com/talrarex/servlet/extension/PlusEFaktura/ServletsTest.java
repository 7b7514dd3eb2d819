/*
 * Starts the web application from src/main/webapp once per class in an embedded Jetty on a free
 * port. Before every test it signs in as "jan" to get a session cookie. The tests then drive the
 * GetSystemDocumentClasses, EdiToPdfsManager and ConvertInvoiceFromEdiToPdf servlets over real
 * HTTP. request is the one path for every call. It sends the cookie, builds a multipart body by
 * hand when fields are given, and records the status and headers in instance fields that the next
 * assertions read. The create, update, read, conversionId and convert helpers wrap the
 * EdiToPdfsManager actions, and the tests combine them in create, read, update, convert and remove
 * order.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.PlusEFaktura.util.DatabaseTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three servlets as web.xml serves them, in an embedded Jetty.
 */
public class ServletsTest extends DatabaseTestSupport {

	private static final String SUPPLIER_EMAIL = "dostawca@firma.pl";
	private static final File EDI = new File("src/test/resources/edi/faktura.edi");
	private static final File TEMPLATE = new File("src/test/resources/edi/faktura-szablon.docx");

	/**
	 * server and base are shared by all tests; the per-test fields below hold the session and the
	 * outcome of the latest request.
	 */
	private static Server server;
	private static String base;
	private String cookie;
	private String contentType;
	private String contentDisposition;
	/**
	 * status, contentType and contentDisposition always describe only the most recent request
	 * call.
	 */
	private int status;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector after
		// start.
		server = new Server(0);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// The web application's class loader asks the test class path first, so the servlets and
		// the test see the same classes.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void signIn() throws Exception {
		// The response must carry Set-Cookie, or getHeaderField gives null and the split throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "/login?username=jan").openConnection();
		// Keeps only the name=value pair before the first ";", e.g. "NAME=VALUE; Path=/" becomes
		// "NAME=VALUE", which is the form the Cookie header needs.
		cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
	}

	/**
	 * Without fields this is a plain GET. With fields the body is written through the output
	 * stream, and HttpURLConnection then sends a POST.
	 */
	private byte[] request(String path, Object... fields) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestProperty("Cookie", cookie);
		if (fields.length > 0) {
			connection.setDoOutput(true);
			// The boundary XyZ must not occur inside any value or file, or the server would cut
			// the part there.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i++) {
				// Parts are named only by position, f0, f1, and so on. The meaning of each value
				// therefore rests on the argument order in create and update.
				body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"f" + i + "\"").getBytes(StandardCharsets.UTF_8));
				// A File is sent as its bytes with its name as filename, and anything else as
				// String.valueOf. For example, an id 42 goes as "42", "" as an empty part, and
				// null as the text "null".
				byte[] value = fields[i] instanceof File ? FileUtils.readFileToByteArray((File) fields[i]) : String.valueOf(fields[i]).getBytes(StandardCharsets.UTF_8);
				if (fields[i] instanceof File) {
					body.write(("; filename=\"" + ((File) fields[i]).getName() + "\"\r\nContent-Type: application/octet-stream").getBytes(StandardCharsets.UTF_8));
				}
				body.write("\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				body.write(value);
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			// The closing boundary needs the trailing "--" to end the multipart body.
			body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
			connection.getOutputStream().write(body.toByteArray());
		}
		// getResponseCode sends the request and waits for the answer.
		status = connection.getResponseCode();
		// For a status of 400 or more, getInputStream would throw, so the error stream is read
		// instead.
		try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			contentType = connection.getContentType();
			contentDisposition = connection.getHeaderField("Content-Disposition");
			return IOUtils.toByteArray(input);
		}
	}

	private JsonObject json(String path, Object... fields) throws Exception {
		return JsonParser.parseString(new String(request(path, fields), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private JsonArray read(String emails) throws Exception {
		return JsonParser.parseString(new String(request("/EdiToPdfsManager?action=read&fromEmails=" + emails), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	private JsonObject create(String converterType) throws Exception {
		// The fields are supplier, EDI type, an empty value, the template file, the converter
		// type, another empty value and the document class "Szablony". update sends the same
		// fields plus the id as f7.
		return json("/EdiToPdfsManager?action=create", SUPPLIER_EMAIL, "UN/EDIFACT D96A", "", TEMPLATE, converterType, "", "Szablony");
	}

	private JsonObject update(String converterType, Object id) throws Exception {
		return json("/EdiToPdfsManager?action=update", SUPPLIER_EMAIL, "UN/EDIFACT D96A", "", TEMPLATE, converterType, "", "Szablony", id);
	}

	private long conversionId() throws Exception {
		// Takes the first conversion of the first address node, so the supplier must already have
		// one or the get(0) calls throw.
		return read(SUPPLIER_EMAIL).get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().get("conversionId").getAsLong();
	}

	/**
	 * Uploads the EDI file with the conversion id and expects a PDF named after it, faktura.edi
	 * becoming faktura.pdf. It returns the producer on the first line and then the page text, so
	 * callers can tell which converter made the PDF.
	 */
	private String convert(long id) throws Exception {
		byte[] pdf = request("/ConvertInvoiceFromEdiToPdf", EDI, id);
		assertEquals("application/pdf", contentType);
		assertEquals("attachment; filename=\"faktura.pdf\"", contentDisposition);
		PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			return document.getDocumentInformation().getProducer() + "\n" + new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
	}

	@Test
	public void documentClassesOfTheArchiveAreListed() throws Exception {
		JsonObject result = json("/GetSystemDocumentClasses");

		assertTrue(result.get("success").getAsBoolean());
		// Compares the whole JSON text, so both the order of the classes and the field name
		// documentClassName count.
		assertEquals("[{\"documentClassName\":\"Faktury\"},{\"documentClassName\":\"Wiadomosci\"},{\"documentClassName\":\"WiadomosciPdf\"},"
				+ "{\"documentClassName\":\"Inne\"},{\"documentClassName\":\"Szablony\"}]", result.get("documentClasses").toString());
	}

	@Test
	public void showGivesTheTextsOfTheBundle() throws Exception {
		JsonObject translations = json("/EdiToPdfsManager?action=show").getAsJsonObject("translations");

		assertEquals("Dodaj", translations.get("create").getAsString());
		assertEquals("Zmień", translations.get("update").getAsString());
		assertEquals("Typ konwertera szablonu do PDF", translations.get("template_to_pdf_converter_type").getAsString());
		// The total key count is fixed, so adding or removing a text in the bundle breaks this
		// check.
		assertEquals(26, translations.size());
	}

	@Test
	public void conversionsAreCreatedReadUpdatedAndRemoved() throws Exception {
		JsonObject created = create("Docx4J");
		assertTrue(created.get("actionPerformed").getAsBoolean());
		assertEquals("Poprawnie dodano konwersję", created.get("message").getAsString());
		// The uploaded template is archived in class Szablony under the signed-in user.
		List<Properties> templates = documents("Szablony");
		assertEquals(1, templates.size());
		assertEquals("jan", templates.get(0).getProperty("userName"));

		// Both requested addresses come back in the given order. The second has no conversion, so
		// its node is a leaf.
		JsonArray nodes = read(SUPPLIER_EMAIL + ";inny@firma.pl");
		assertEquals(2, nodes.size());
		JsonObject child = nodes.get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
		assertEquals("UN/EDIFACT D96A", child.get("ediType").getAsString());
		assertEquals("Docx4J", child.get("docxToPdfConverterType").getAsString());
		assertTrue(nodes.get(1).getAsJsonObject().get("leaf").getAsBoolean());
		// The stored templatePath must equal the archived document's path once any "/./" segment
		// is collapsed.
		assertEquals(templates.get(0).getProperty("path"),
				query("select templatePath from pm_efakt_edi_to_pdf where id = ?", child.get("conversionId").getAsLong()).get(0).replace("/./", "/"));

		// A second conversion for the same supplier is not performed, and the message matches the
		// rule in validateUniqueEdiToPdfForSupplier.
		JsonObject duplicate = create("Docx4J");
		assertFalse(duplicate.get("actionPerformed").getAsBoolean());
		assertEquals("Dostawca posiada już konwersję", duplicate.get("message").getAsString());

		long id = conversionId();
		assertEquals("Poprawnie zmieniono konwersję", update("Office", id).get("message").getAsString());
		assertEquals("Office", read(SUPPLIER_EMAIL).get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject()
				.get("docxToPdfConverterType").getAsString());

		// Removing without an id asks for a choice, and an unknown id is reported as missing. Only
		// the real id removes the conversion, after which the supplier is a leaf again.
		assertEquals("Wybierz konwersję", json("/EdiToPdfsManager?action=remove").get("message").getAsString());
		assertEquals("Konwersja nie istnieje", json("/EdiToPdfsManager?action=remove&conversionId=" + (id + 1)).get("message").getAsString());
		assertEquals("Poprawnie usunięto konwersję", json("/EdiToPdfsManager?action=remove&conversionId=" + id).get("message").getAsString());
		assertTrue(read(SUPPLIER_EMAIL).get(0).getAsJsonObject().get("leaf").getAsBoolean());
	}

	@Test
	public void readShowsTheRequestedAddressesWithoutTheirMarkup() throws Exception {
		String text = new String(request("/EdiToPdfsManager?action=read&fromEmails=%3Cb%3Ea@b.pl%3C/b%3E"), StandardCharsets.UTF_8);

		assertFalse(text, text.contains("<b>"));
		assertEquals("<b>a@b.pl</b>", JsonParser.parseString(text).getAsJsonArray().get(0).getAsJsonObject().get("text").getAsString());
	}

	@Test
	public void updateWithoutAConversionIdAsksToChooseAConversion() throws Exception {
		// An empty conversion id in the update form gives the same message as a missing one.
		assertEquals("Wybierz konwersję", update("Docx4J", "").get("message").getAsString());
	}

	@Test
	public void invoiceIsConvertedToPdfByEachConverterType() throws Exception {
		create("Docx4J");
		long id = conversionId();

		String docx4j = convert(id);
		assertTrue(docx4j, docx4j.contains("Faktura nr FV+12/2026"));
		assertTrue(docx4j, docx4j.contains("Data: 15.12.2026"));
		assertTrue(docx4j, docx4j.contains("Nabywca: Nabywca S.A."));
		assertTrue(docx4j, docx4j.contains("1 Papier A4 10 piece 125.50"));
		assertTrue(docx4j, docx4j.contains("2 Toner 2 kilogram 300.00"));
		assertTrue(docx4j, docx4j.contains("Razem: 425.50 PLN"));
		assertTrue(docx4j, docx4j.contains("Naglowek: FV+12/2026"));
		assertTrue(docx4j, docx4j.contains("Stopka: Dostawca Sp. z o.o."));
		// Any "${" left in the text would mean a template placeholder was not filled.
		assertFalse(docx4j, docx4j.contains("${"));

		update("Office", id);
		String office = convert(id);
		// The Office converter is recognised by the PDF producer, which is the first line of
		// convert's result.
		assertTrue(office, office.startsWith("LibreOffice"));
		assertTrue(office, office.contains("2 Toner 2 kilogram 300.00"));

		// A fully qualified converter class name is accepted as a converter type and gives the
		// same LibreOffice output as "Office".
		update("com.talrarex.PlusEFaktura.util.docxtopdf.OfficeDocxToPdfConverterImpl", id);
		assertTrue(convert(id).startsWith("LibreOffice"));

		// An id with no conversion makes the servlet answer 500, with no attachment header.
		request("/ConvertInvoiceFromEdiToPdf", EDI, id + 1);
		assertEquals(500, status);
		assertEquals(null, contentDisposition);
	}
}
