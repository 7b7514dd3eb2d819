/*
 * Backs an administration screen that maps supplier e-mail addresses to EDI-to-PDF conversion
 * settings and always answers with JSON text. The request's action parameter picks one branch:
 * show returns translated labels, read builds a tree of addresses with their conversions, create
 * and update read a multipart form and store its template file, and remove deletes a conversion.
 * The create and update branches store the uploaded template first through saveTemplate and then
 * save an EdiToPdf that points at the stored file's path. Errors from every branch are caught in
 * doGet and turned into the same JSON shape.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.Validator;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class EdiToPdfsManager extends HttpServlet{
	public static Logger log = Logger.getLogger(EdiToPdfsManager.class);
	private static final long serialVersionUID = 1L;
	
    public void destroy() {
    	super.destroy();
    }

    /** Initializes the servlet.
     */
    public void init() throws ServletException {
        super.init();  
    }    
    
    /**
     * POST is handled exactly like GET; the create and update branches need a POST body because
     * they parse multipart content.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	doGet(request,response);
    }

    /**
     * Fills either the json object or, for read only, the ediToPdfConversions array, and always
     * writes one of them in the finally block.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        log.trace("************************* EdiToPdfsManager Servlet ****************************");
        PrintWriter out = null;
        
        JsonObject json = new JsonObject();
        JsonArray ediToPdfConversions = new JsonArray();
        I18NCustom i18n = null;
        
        // Declared outside the try so the finally block can still see which action ran and pick
        // the matching output shape.
        String action = null;
        
		try{
			i18n = new I18NCustom(request);
			action = request.getParameter("action");
			// A request without an action parameter throws here and ends in the generic error
			// reply.
			if(action.equalsIgnoreCase("show")) {
				// Keys are the names the client uses, and values are the translated texts for the
				// request's locale.
				JsonObject translations = new JsonObject();
				translations.addProperty("no_supplier_emails",i18n.getString("Podaj_adresy_email_dostawcow"));
				translations.addProperty("warning",i18n.getString("Uwaga"));
				translations.addProperty("edi_to_pdf_manager",i18n.getString("Konwersja_edi_na_pdf"));
				translations.addProperty("conversions",i18n.getString("Konwersje"));
				translations.addProperty("available_conversions",i18n.getString("Dostepne_konwersje"));
				translations.addProperty("supplier_email",i18n.getString("Email_dostawcy"));
				translations.addProperty("edi_file_type",i18n.getString("Typ_pliku_edi"));
				translations.addProperty("create",i18n.getString("Dodaj"));
				translations.addProperty("update",i18n.getString("Zmien"));
				translations.addProperty("remove",i18n.getString("Usun"));
				translations.addProperty("success",i18n.getString("Sukces"));
				translations.addProperty("error",i18n.getString("Blad"));
				translations.addProperty("template",i18n.getString("Szablon"));
				translations.addProperty("choose",i18n.getString("Wybierz"));
				translations.addProperty("choose_file",i18n.getString("Wybierz_plik"));
				translations.addProperty("chosen_file_is_not_docx",i18n.getString("Wybrany_plik_nie_jest_plikiem_docx"));
				translations.addProperty("template_doc_class",i18n.getString("Klasa_dokumentow_szablonu"));
				translations.addProperty("choose_doc_class",i18n.getString("Wybierz_klase_dokumentow"));
				translations.addProperty("convert_invoice",i18n.getString("Konwertuj_fakture"));
				translations.addProperty("choose_conversion",i18n.getString("Wybierz_konwersje"));
				translations.addProperty("invoices_converter",i18n.getString("Konwerter_faktur"));
				translations.addProperty("invoice",i18n.getString("Faktura"));
				translations.addProperty("chosen_file_is_not_edi",i18n.getString("Wybrany_plik_nie_jest_plikiem_edi"));
				translations.addProperty("convert",i18n.getString("Konwertuj"));
				translations.addProperty("download_template",i18n.getString("Pobierz_szablon"));
				translations.addProperty("template_to_pdf_converter_type",i18n.getString("Typ_konwertera_szablonu_do_pdf"));

				json.add("translations",translations);
				
			} else if (action.equalsIgnoreCase("read")) {
				String suppliersEmails = request.getParameter("fromEmails");
				String[] suppliersEmailsTab = suppliersEmails.split(";");
				
				for(String email : suppliersEmailsTab) {
					JsonObject parentOfConversion = new JsonObject();
					parentOfConversion.addProperty("fromEmail",email);
					parentOfConversion.addProperty("text",email);
					parentOfConversion.addProperty("icon","style/img/fam/email.png");
					parentOfConversion.addProperty("isEmail",true);
					
					// A supplier has at most one conversion here, so a node gets either one child
					// or none.
					EdiToPdf ediToPdf = EdiToPdfManager.getForSupplier(email);
					
					// Nodes with a conversion are sent expanded, with one leaf child. The child's
					// text shows the id, for example "Id: 5".
					if(ediToPdf != null) {
						parentOfConversion.addProperty("leaf", false);
						parentOfConversion.addProperty("expanded", true);
						
						JsonArray children = new JsonArray();
						JsonObject child = new JsonObject();
						child.addProperty("fromEmail",email);
						child.addProperty("docxToPdfConverterType",ediToPdf.getDocxToPdfConverterType());
						child.addProperty("ediType",ediToPdf.getEdiType());
						child.addProperty("conversionId",ediToPdf.getId());
						child.addProperty("text","Id: "+ediToPdf.getId());
						child.addProperty("icon","style/img/fam/page_white_acrobat.png");
						child.addProperty("isConversion",true);
						child.addProperty("leaf", true);
						
						children.add(child);
						
						parentOfConversion.add("children",children);
					} else {
						parentOfConversion.addProperty("leaf", true);
						parentOfConversion.addProperty("expanded", false);
					}
					
					ediToPdfConversions.add(parentOfConversion);
				}
			
			} else if (action.equalsIgnoreCase("create")) { 
				// getSession(false) does not create a session, so this branch needs an existing
				// session.
				String fullName=(String) request.getSession(false).getAttribute("username");
				
				// Form fields are read by position below, so the client must send them in this
				// exact order. Positions 2 and 5 are never read.
				List<FileItem> multipartFileItems = parseMultipartRequest(request);
				
				String supplierEmail = multipartFileItems.get(0).getString();
				// The duplicate check runs before anything is stored, so a rejected supplier
				// leaves no template document behind.
				Validator.validateUniqueEdiToPdfForSupplier(supplierEmail,i18n);
				String ediType = multipartFileItems.get(1).getString();
				FileItem fileItem = multipartFileItems.get(3);
				String docxToPdfConverterType = multipartFileItems.get(4).getString();
				String docClassName = multipartFileItems.get(6).getString();
				DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
				DocumentClass docClass = docClassService.getDocumentClass(docClassName);
				
				String templateFileName = fileItem.getName();
				
				// The template is stored before the conversion is built, because the conversion
				// keeps the stored file's full path.
				WfDocument document = this.saveTemplate(fullName,fileItem,docClass,templateFileName);
				
				EdiToPdf ediToPdf = new EdiToPdf();
				ediToPdf.setFromEmail(supplierEmail);
				ediToPdf.setEdiType(ediType);
				ediToPdf.setTemplatePath(document.getFile().getFullPath());
				ediToPdf.setDocxToPdfConverterType(docxToPdfConverterType);
				ediToPdf.setFileName(templateFileName);
								
				EdiToPdfManager.save(ediToPdf);
				
				json.addProperty("success", true);
				json.addProperty("message", i18n.getString("Poprawnie_dodano_konwersje"));
			} else if (action.equalsIgnoreCase("update")) {
				String fullName=(String) request.getSession(false).getAttribute("username");
				
				List<FileItem> multipartFileItems = parseMultipartRequest(request);
				
				String supplierEmail = multipartFileItems.get(0).getString();
				String ediType = multipartFileItems.get(1).getString();
				FileItem fileItem = multipartFileItems.get(3);
				String docxToPdfConverterType = multipartFileItems.get(4).getString();
				String docClassName = multipartFileItems.get(6).getString();
				DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
				DocumentClass docClass = docClassService.getDocumentClass(docClassName);
				
				// The id is checked for presence and then for existence. The existing record is
				// loaded here, and its fields are overwritten in place.
				String conversionId = multipartFileItems.get(7).getString();
				Validator.validateEdiToPdfChoice(conversionId,i18n);
				EdiToPdf ediToPdf = Validator.validateEdiToPdfExistenceById(conversionId,i18n);
				
				String templateFileName = fileItem.getName();
				
				// Every update stores the uploaded file as a new document, not as a new version of
				// the old one.
				WfDocument document = this.saveTemplate(fullName,fileItem,docClass,templateFileName);
								
				ediToPdf.setFromEmail(supplierEmail);
				ediToPdf.setEdiType(ediType);
				ediToPdf.setTemplatePath(document.getFile().getFullPath());
				ediToPdf.setDocxToPdfConverterType(docxToPdfConverterType);
				ediToPdf.setFileName(templateFileName);
								
				EdiToPdfManager.update(ediToPdf);
				
				json.addProperty("success", true);
				json.addProperty("message", i18n.getString("Poprawnie_zmieniono_konwersje"));
			} else if (action.equalsIgnoreCase("remove")) {
				// Remove reads a plain request parameter, not a multipart body.
				String conversionId = request.getParameter("conversionId");
				
				Validator.validateEdiToPdfChoice(conversionId,i18n);
				EdiToPdf ediToPdf = Validator.validateEdiToPdfExistenceById(conversionId,i18n);
				EdiToPdfManager.delete(ediToPdf);
				
				json.addProperty("success", true);
				json.addProperty("message", i18n.getString("Poprawnie_usunieto_konwersje"));
				
			}
			// This line is reached only when no exception was thrown. An unrecognised action still
			// gets actionPerformed true, with no success or message.
			json.addProperty("actionPerformed",true);
		} catch (PlusEFakturaException pe) {
			json.addProperty("actionPerformed",false);
            json.addProperty("success", true);
            json.addProperty("message",pe.getMessage());
		} catch (Exception e) {
        	log.error(e.getMessage(),e);
			json.addProperty("actionPerformed",false);
            json.addProperty("success", false);
            // If the I18NCustom constructor itself failed, there is no translator, so a fixed text
            // is sent instead.
            if(i18n!=null)
            	json.addProperty("message",i18n.getString("Blad"));
            else
            	json.addProperty("message","ERROR");
            
		} finally{
			try {
		        // The body is JSON, but it is sent as text/html.
		        response.setContentType("text/html;charset=UTF-8");
				out = response.getWriter();

				// The addresses come from the request: Gson writes their <, >, &, = and ' as unicode
				// escapes, so no markup of them reaches the page.
				if ((action!=null)&&(action.equalsIgnoreCase("read")))
					out.print(new Gson().toJson(ediToPdfConversions));
				else
					out.print(json);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
	        if (out!=null)
	        	out.close();			
		}
	}
	
    
    /**
     * Returns every form field and file from the request, in the order they were sent.
     * DiskFileItemFactory keeps small items in memory and spills larger ones to temporary files.
     */
    private List<FileItem> parseMultipartRequest(HttpServletRequest request) throws FileUploadException {
    	FileItemFactory factory = new DiskFileItemFactory();
    	ServletFileUpload upload = new ServletFileUpload(factory);
    	return upload.parseRequest(request);		
    }
    
    /**
     * Adds the upload to the archive under the chosen document class, with the file name as both
     * name and description, and the given user as owner.
     */
    private WfDocument saveTemplate(String fullName, FileItem fileItem, DocumentClass docClass, String fileName) throws IOException {
		DocumentService docService = ServiceFactory.getDocumentService();
		
		DocumentDefinition documentDef = new DocumentDefinition();
		documentDef.setDocumentClassId(docClass.getId());
		documentDef.setFileName(fileName);
		documentDef.setDescription(fileName);
		documentDef.setUserName(fullName);
		documentDef.setInputStream(fileItem.getInputStream());
		// No index values are set on the stored template.
		documentDef.setIndexes(new HashMap<>());
		documentDef.setSaveAsNewVersion(false);
		
		return docService.addDocument(documentDef);
    }
}
