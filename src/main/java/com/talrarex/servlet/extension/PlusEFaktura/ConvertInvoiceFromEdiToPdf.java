/*
 * Accepts a multipart upload of an EDI invoice file plus a conversion id, loads that conversion
 * definition, converts the file to PDF and streams it back as a download named after the uploaded
 * file. GET and POST share one handler. Any failure while parsing, loading or converting is logged
 * and becomes an HTTP 500 response, and the output stream is closed in a separate step.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverter;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ConvertInvoiceFromEdiToPdf extends HttpServlet {
	public static Logger log = Logger.getLogger(ConvertInvoiceFromEdiToPdf.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Extension appended to the upload's base name to form the download file name.
	 */
	private static final String FILE_EXTENSION = "pdf";

	public ConvertInvoiceFromEdiToPdf() {
		super();
	}

	@Override
	public void destroy() {
		super.destroy(); 
	}

	/**
	 * GET requests are handled exactly like POST, so they must carry the same multipart body.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* ConvertInvoiceFromEdiToPdf Servlet ****************************");
		
		ServletOutputStream output = null;
		String fileName = "";
		byte[] bytes = null;
		
		try {
			// Parts are read by position: the invoice file first, then the conversion id. A
			// missing part throws and ends in the error response below.
			List<FileItem> items = parseMultipartRequest(request);
			FileItem invoiceItem = items.get(0);
			String id = items.get(1).getString();
			
			// A non-numeric id throws here and is caught below, leaving bytes null and producing
			// the 500 response.
			EdiToPdf ediToPdf = EdiToPdfManager.getById(Long.valueOf(id));
			bytes = convertEdiToPdf(invoiceItem.getInputStream(),ediToPdf);
			// The name is built only after conversion succeeds; on failure it stays empty and is
			// not used.
			fileName = buildFileName(invoiceItem);
			
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Without a PDF, from an error or a failed conversion, the client gets an error
				// status instead of an empty PDF.
				if (bytes != null) {
					response.setContentType("application/pdf");
					response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName+"\"");
					response.setContentLength(bytes.length);
					output = response.getOutputStream();

					IOUtils.write(bytes, output);
					
					output.flush();
				} else {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			// Closing sits in its own try so it still runs when writing the response failed.
			try {
				if(output!=null)
					output.close();		    
			} catch (IOException e) {		    
				log.error(e.getMessage(), e);			
			}
			
		}
		
	}	
		
	/**
	 * Each form field and file becomes a FileItem in the order the request sends them, which the
	 * positional reads in doPost depend on.
	 */
	private List<FileItem> parseMultipartRequest(HttpServletRequest request) throws FileUploadException {
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		return upload.parseRequest(request);
	}
	
	/**
	 * "invoice.edi" becomes "invoice.pdf"; the original extension is replaced, not kept.
	 */
	private String buildFileName(FileItem invoiceItem) {
		StringBuilder fileName = new StringBuilder();
		fileName.append(getBaseName(invoiceItem));
		fileName.append(".");
		fileName.append(FILE_EXTENSION);
		return fileName.toString();
	}

	/**
	 * FilenameUtils.getBaseName drops any directory part and only the last extension, so
	 * "C:\in\inv.v1.xml" gives "inv.v1".
	 */
	private String getBaseName(FileItem invoiceItem) {
		return FilenameUtils.getBaseName(invoiceItem.getName());
	}
	
	/**
	 * A new converter is built for every request and its result is returned unchanged; a null
	 * result makes doPost answer with 500.
	 */
	private byte[] convertEdiToPdf(InputStream inputStream,EdiToPdf ediToPdf) {
		EdiToPdfConverter converter = new EdiToPdfConverterImpl();
		return converter.convert(inputStream, ediToPdf);
	}
	
}
