package com.talrarex.PlusEFaktura.util;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.Folder;

import org.apache.log4j.Logger;

public class Workaround {

	public static Logger log = Logger.getLogger(Workaround.class);
	
	/**
	 * Only IMAP folders are touched. In an empty folder, getMessage(0) throws and is ignored.
	 */
	public static void imapMessageNumberOutOfBounds(Folder folder) {
		// Obejscie bledu "IMAP message number out of bounds": odwolanie do ostatniej wiadomosci w folderze IMAP
		if(folder instanceof IMAPFolder) {
			log.warn("Zastosowanie workaround dla bledu: IMAP message number out of bounds");
			try {
				folder.getMessage(folder.getMessageCount());
			} catch (Exception e) {
				//nie istotny blad
			}
		}
	}

}
