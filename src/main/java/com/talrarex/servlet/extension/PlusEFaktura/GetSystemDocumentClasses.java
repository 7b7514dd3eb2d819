/*
 * Lists the names of all archive document classes as JSON for a client picker. GET is forwarded to
 * POST, and the reply always has the form {success, documentClasses:[{documentClassName}]}. If
 * loading fails, success is false and the array holds whatever was collected before the error.
 */
package com.talrarex.servlet.extension.PlusEFaktura;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet Pobiera z MP dostępne klasy dokumentów
*/
public class GetSystemDocumentClasses extends HttpServlet {
	public static Logger log = Logger.getLogger(GetSystemDocumentClasses.class);
	private static final long serialVersionUID = 1L;


    public void destroy() {
       super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
    	doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        log.trace("************************* GetSystemDocumentClasses Servlet ****************************");
        PrintWriter out = null;
        JSONObject json = null;
        JSONArray  jsonDocClasses = null;
        boolean bSuccess = false;
        
        List<DocumentClass> documentClasses = null;

		try{
			// The array is created first, so the reply always holds an array, empty if getAll
			// throws.
			jsonDocClasses = new JSONArray();
			documentClasses = ServiceFactory.getDocumentClassService().getAll();
            		
			// A null or empty result sends an empty array, still with success true.
			if(CollectionUtils.isNotEmpty(documentClasses)){
				for(DocumentClass docClass : documentClasses){
					JSONObject classDocument = new JSONObject();
					classDocument.put("documentClassName", docClass.getName());
					jsonDocClasses.put(classDocument);
				}
			}
            // Set only after the whole list was built, so any failure above leaves it false.
            bSuccess = true;
		} 
		catch (Exception e) 
		{
        	log.error(e.getMessage(),e);
		} 
		finally
		{
			try {

            	// The reply is built in the finally block, so it is sent whether or not loading
            	// succeeded.
            	json = new JSONObject();
                
                json.put("success",bSuccess);
                json.put("documentClasses", jsonDocClasses);
                
                response.setContentType("application/json;charset=UTF-8");
                out = response.getWriter();
                out.print(json);
            	
			}
			catch (Exception e) {
				log.error(e.getMessage(),e);
			}
	        if (out!=null)
	        	out.close();			
		}
    }


}
