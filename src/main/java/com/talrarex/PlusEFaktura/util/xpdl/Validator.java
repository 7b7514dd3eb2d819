/*
 * Static checks on request values for e-mail, priority, phrase, attachment-handling and EDI-to-PDF
 * conversion settings. Each check throws PlusEFakturaException with a message looked up through
 * the supplied I18NCustom when its rule fails, and returns normally otherwise. Most checks are
 * pure string tests. The attachment and conversion checks query AttachmentManager or
 * EdiToPdfManager to confirm that a record exists or that a definition is not repeated. The
 * methods share no state, so callers may run them in any order, though the phrase-location variant
 * returns the normalized value the caller should keep.
 */
package com.talrarex.PlusEFaktura.util.xpdl;

import com.talrarex.PlusEFaktura.util.attachment.ActionTypes;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.attachment.DetectionTypes;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdf;
import com.talrarex.PlusEFaktura.util.editopdf.EdiToPdfManager;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.i18n.I18NCustom;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasa odpowiedzialna za walidacje poprawnosci wysylanych w requescie danych
 */
public class Validator {
	
	/**
	 * Splits on ";" and rejects the list when the same exact string appears twice. "a@x;a@x"
	 * throws, while "a@x;A@x" or "a@x; a@x" pass, because nothing is trimmed or lower-cased.
	 */
	public static void validateEmails(String emails, I18NCustom i18n) throws PlusEFakturaException {
		List <String> checked = new ArrayList<String>();
	    String []emailsTab = emails.split(";");
	    for(String email : emailsTab) {
	    	if(checked.contains(email)) {
	    		throw new PlusEFakturaException(i18n.getString("Duplikacja_adresow_email"));
	    	}else {
	    		checked.add(email);
	    	}
	    }		
	}
	
	/**
	 * Counts the pieces around "@". "a@b" gives 2 and passes, "a@b@c" gives 3 and fails, and "a@"
	 * gives 1 because String.split drops trailing empty pieces.
	 */
	public static void validateEmail(String email, I18NCustom i18n) throws PlusEFakturaException {
		if((email.split("@").length != 2)) {
			throw new PlusEFakturaException(i18n.getString("Niepoprawny_format_adresu_email")+": "+email);
		}
	}
	
	/**
	 * "a@x;b@x" gives two pieces and fails, while "a@x;" still passes since split drops the
	 * trailing empty piece.
	 */
	public static void validateEmailAsOne(String email, I18NCustom i18n) throws PlusEFakturaException {
		if((email.split(";").length > 1)) {
			throw new PlusEFakturaException(i18n.getString("Podaj_tylko_jeden_adres_email"));
		}
	}
	
	/**
	 * A blank priority is accepted; otherwise it must parse as an int, so "5" passes and "5.0" or
	 * "99999999999" fail.
	 */
	public static void validatePriority(String priority, I18NCustom i18n) throws PlusEFakturaException {
		if(StringUtils.isNotBlank(priority)) {
			try {
				Integer.parseInt(priority);
			}catch(NumberFormatException e) {
				throw new PlusEFakturaException(i18n.getString("Priorytet_musi_byc_calkowita_wartoscia_liczbowa"));
			}
		}
    }
	
	/**
	 * Phrase and location must be given together or both left blank; either one alone throws its
	 * own message.
	 */
	public static void validatePhrase(String phrase, String location,I18NCustom i18n) throws PlusEFakturaException {
		if(StringUtils.isNotBlank(phrase)) {
			if(StringUtils.isBlank(location)) {
				throw new PlusEFakturaException(i18n.getString("Okreslajac_fraze_wskaz_jej_wystepowanie"));
			}
		}
		
		if(StringUtils.isBlank(phrase)) {
			if(StringUtils.isNotBlank(location)) {
				throw new PlusEFakturaException(i18n.getString("Wskazujac_wystepowanie_frazy_okresl_ja"));
			}
		}
	}
	
	/**
	 * Swaps the caller's value for its canonical keyword and throws when none matches, so callers
	 * should keep the returned value rather than the input.
	 */
	public static String validatePhraseLocation(String location,I18NCustom i18n) throws PlusEFakturaException {
		location = validatePhraseLocation(location);
		if(StringUtils.isBlank(location)) {
			throw new PlusEFakturaException(i18n.getString("Nieznana_lokalizacjia_frazy"));
		}
		return location;
	}
	
	/**
	 * Matching is a case-insensitive substring test checked in this order, so "Email Subject"
	 * yields "subject" and "contentFilename" yields "content". No match yields an empty string.
	 */
	public static String validatePhraseLocation(String location) {
		if(location.toLowerCase().contains("subject"))
			return "subject";
		if(location.toLowerCase().contains("content"))
			return "content";
		if(location.toLowerCase().contains("filename"))
			return "filename";
		if(location.toLowerCase().contains("attachment"))
			return "attachment";
		return "";
	}
	
	public static void validateAttachmentChoice(String id,I18NCustom i18n) throws PlusEFakturaException {
		if(StringUtils.isBlank(id))
            throw new PlusEFakturaException(i18n.getString("Wybierz_obsluge_zalacznika"));
        
	}
	
	/**
	 * Looks up an existing definition with the same sender, detection type and value, and treats a
	 * failed lookup as a clash. It throws when the match belongs to a different record than the
	 * one being edited, or when any match exists while adding (attachment null). Finding nothing,
	 * or finding the edited record itself, passes.
	 */
	public static void validateAttachmentExistence(Attachment attachment, String fromEmail, String detectionType, String detectionValue,I18NCustom i18n)throws PlusEFakturaException {
		Attachment otherAttachment = null;
		boolean isOk = false;
		try {
			otherAttachment = AttachmentManager.getByParams(fromEmail, detectionType, detectionValue);
			isOk = true;
		}catch(Exception e) {
			// blad wyszukiwania - isOk pozostaje false
		}
		
		// edycja innego rekordu o tej samej definicji lub dodawanie nowego, gdy definicja juz istnieje
		if(!isOk || (otherAttachment != null && attachment != null && attachment.getId() != otherAttachment.getId()) || (otherAttachment != null && attachment == null))
			throw new PlusEFakturaException(i18n.getString("Obsluga_zalacznika_o_podanej_definicji_juz_istnieje"));
		
	}
	
	/**
	 * A non-numeric id makes Long.valueOf throw inside the try, so it ends in the same "does not
	 * exist" error as a missing record.
	 */
	public static Attachment validateAttachmentExistenceById(String id,I18NCustom i18n) throws PlusEFakturaException {
		Attachment attachment = null;
		try {
			attachment = AttachmentManager.getById(Long.valueOf(id));
		}catch(Exception e) {
			// brak rekordu lub niepoprawne id - obsluzone ponizej
		}
		if(attachment == null)
			throw new PlusEFakturaException(i18n.getString("Obsluga_zalacznika_nie_istnieje"));
		return attachment;
	}
	
	public static void validateAttachmentDetection(String detectionType, String detectionValue,I18NCustom i18n) throws PlusEFakturaException {
		if(StringUtils.isBlank(detectionType)) 
            throw new PlusEFakturaException(i18n.getString("Okresl_detekcje_zalacznika"));
        
        // Enum valueOf throws IllegalArgumentException for a name that is not a DetectionTypes
        // constant, bypassing the localized messages.
        switch(DetectionTypes.valueOf(detectionType)) {
        	
        	// Only the two phrase-based detections need a value; every other type ignores
        	// detectionValue.
        	case PHRASEINFILENAME:
            case PHRASEINCONTENT:
                if(StringUtils.isBlank(detectionValue)) 
                    throw new PlusEFakturaException(i18n.getString("Dla_wybranej_detekcji_zalacznika_okresl_fraze"));
                break;
            default:
                break;
        }
	}
	
	public static void validateAttachmentAction(String actionType, String actionValue,I18NCustom i18n) throws PlusEFakturaException {
		if(StringUtils.isBlank(actionType)) 
            throw new PlusEFakturaException(i18n.getString("Okresl_akcje_dla_zalacznika"));
        
        // Only ADDTODOCCLASS requires actionValue, the document class; an unknown actionType makes
        // valueOf throw IllegalArgumentException.
        switch(ActionTypes.valueOf(actionType)) {
        	case ADDTODOCCLASS:
                if(StringUtils.isBlank(actionValue)) 
                    throw new PlusEFakturaException(i18n.getString("Dla_wybranej_akcji_dla_zalacznika_okresl_klase_dokumentow"));
                break;
            default:
                break;
        }
	}
	
	public static void validateUniqueEdiToPdfForSupplier(String fromEmail,I18NCustom i18n) 
			throws PlusEFakturaException{
		
		// Any conversion already stored for this sender blocks adding another one for the same
		// supplier.
		EdiToPdf ediToPdf = EdiToPdfManager.getForSupplier(fromEmail);
        if(ediToPdf != null) {
        	throw new PlusEFakturaException(i18n.getString("Dostawca_posiada_juz_konwersje"));
        }
	}

	public static void validateEdiToPdfChoice(String id,I18NCustom i18n) throws PlusEFakturaException {
        
		if(StringUtils.isBlank(id)) {
            throw new PlusEFakturaException(i18n.getString("Wybierz_konwersje"));
        }
	}
    
    public static EdiToPdf validateEdiToPdfExistenceById(String id,I18NCustom i18n) 
    		throws PlusEFakturaException {
    	// Unlike the attachment lookup, this parse is not wrapped, so a non-numeric id throws
    	// NumberFormatException instead of the localized message.
    	EdiToPdf ediToPdf = EdiToPdfManager.getById(Long.valueOf(id));
        if(ediToPdf == null)
            throw new PlusEFakturaException(i18n.getString("Konwersja_nie_istnieje"));
        return ediToPdf;
	}
}
