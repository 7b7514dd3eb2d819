/*
 * Splits received mail messages into supported and unsupported groups by checking each sender
 * address for a configured template for the monitored mailbox. filterBySupplierEmail is the entry
 * point. When the checkSupplier option reads TRUE, it opens an internal database connection and
 * hands the list to filtering, which calls executeCheckSupplierQuery for each sender address until
 * one matches. Otherwise every message passes through as supported. Exceptions at each level are
 * logged and not rethrown, so callers get a FilteredMessages back instead of an error.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CheckSupplierAction {

	public static Logger log = Logger.getLogger(CheckSupplierAction.class);
	/**
	 * A second logger, selected by name instead of by class, that receives a copy of the count and
	 * warning messages.
	 */
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

	public static FilteredMessages filterBySupplierEmail(String sEmail, List<Message> messages, AdditionalOptions additionalOptions) {
		log.trace("************ filterBySupplierEmail(sEmail=" + sEmail + ", messages, AdditionalOptions) ************");
		Connection con = null;
		FilteredMessages result = new FilteredMessages();
		try {
			// A null or empty list skips all work and returns a new FilteredMessages whose lists
			// were never set here.
			if (CollectionUtils.isNotEmpty(messages)) {
				String sCheckSupplier = additionalOptions.getCheckSupplier();
				// Only a case-insensitive "TRUE" turns the check on. "FALSE", which is the
				// setter's blank default, and any other text such as "yes" send every message to
				// the supported list and leave the unsupported list unset.
				if (StringUtils.isNotBlank(sCheckSupplier) && sCheckSupplier.equalsIgnoreCase("TRUE")) {
					log.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					clientLog.info("Filtrowanie odebranych wiadomosci po adresie email dostawcy. Ilosc wiadomosci przed filtrowaniem: " + messages.size());
					log.info("Laczenie sie z wewnetrzna baza danych w celu filtracji wiadomosci");
					con = DBUtils.connectToDB();
					// A null connection becomes a PlusEFakturaException, which the first catch
					// logs as a warning to both loggers; the caller then gets a result with no
					// lists set.
					if (con == null) {
						throw new PlusEFakturaException("Brak polacznia z wewnetrzna baza danych");
					}
					log.info("Uzyskano polaczenie z wewnetrzna baza danych");
					result = filtering(sEmail, messages, con);
				} else {
					result.setSupported(messages);
				}
			}
		} catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Also runs when the check was off, in which case con is still null when it is passed
			// here.
			DBUtils.closeConnection(con);
		}
		return result;
	}

	private static boolean executeCheckSupplierQuery(String sSupplierEmail, String sEmail) {
		log.trace("************ executeCheckSupplierQuery(sSupplierEmail=" + sSupplierEmail + ", sEmail=" + sEmail + ") ************");
		// Stays false if the template lookup throws, so a failed lookup counts as a non-matching
		// supplier and the loop in filtering goes on.
		boolean bResult = false;
		try {
			log.info("Weryfikacja adresu e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + sSupplierEmail);
			// weryfikacja czy dla podanego adresu dostawcy jest skonfigurowany szablon
			// do wysylki z adresu monitorowanego
			bResult = TemplatesManager.doesSupplierHaveTemplate(sSupplierEmail, sEmail);
		} catch (PlusEFakturaException e) {
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return bResult;
	}

	private static FilteredMessages filtering(String sEmail, List<Message> messages, Connection con) {
		log.trace("************ filtering(sEmail=" + sEmail + ", messages, Connection) ************");
		FilteredMessages result = new FilteredMessages();
		List<Message> listOfAcceptedMessages = new ArrayList<Message>();
		List<Message> listOfUnsupportedMessages = new ArrayList<Message>();
		try {
			log.info("Filtrowanie wiadomosci");
			for (Message message : messages) {
				boolean supplierFound = false;
				// Message.getFrom returns null when the message has no From attribute, and such a
				// message goes straight to the unsupported list.
				Address[] addresses = message.getFrom();
				if(addresses != null) {
					for(Address address : addresses) {
						if(address != null) {
							String supplierEmail = address.toString();
							supplierEmail = PlusEFakturaTools.decodeText(supplierEmail);
							// A null result from getAddressFromString skips this address and
							// leaves supplierFound as it was.
							supplierEmail = PlusEFakturaTools.getAddressFromString(supplierEmail);
							if(supplierEmail != null) {
								supplierFound = executeCheckSupplierQuery(supplierEmail, sEmail);
								// The first matching sender accepts the message and stops the
								// address loop, so a message enters the accepted list at most
								// once. For example, with two senders where only the second has a
								// template, the first is logged as not accepted and the second
								// adds the message.
								if(supplierFound) {
									log.info("Akceptowany adres e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + supplierEmail);
									listOfAcceptedMessages.add(message);
									break;
								} else {
									log.info("Nieakceptowany adres e-mail dostawcy. Skrzynka monitorowana: " + sEmail + ", adres dostawcy: " + supplierEmail);
								}
							}
						}
					}
				} else {
					listOfUnsupportedMessages.add(message);
					continue;
				}
				// A null or unreadable address is skipped, so a message without a matching sender
				// lands in the unsupported list once, here.
				if(!supplierFound) {
					listOfUnsupportedMessages.add(message);
				}
			}
			// Both lists are set only after the whole loop. If any message throws, for example
			// from getFrom, the result is returned with neither list set.
			result.setSupported(listOfAcceptedMessages);
			result.setUnsupported(listOfUnsupportedMessages);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}
}
