/*
 * Forwards a received message as an attachment through the mailbox's outgoing server. The original
 * is wrapped whole in a message/rfc822 part of a new multipart mail, so its headers and
 * attachments reach the recipient as they were.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ForwardEmailAction {

	public static Logger log = Logger.getLogger(ForwardEmailAction.class);

	/**
	 * Sends from the mailbox's address to toAddress a message whose subject is the original one
	 * with titlePostfix, and which holds the original message whole (message/rfc822).
	 * @return true when sent, false (logged) when not
	 */
	public static boolean sendMail(String fromAddress, String toAddress, Message message, ForwardConfig config, String titlePostfix, AdditionalOptions additionalOptions) {
		log.trace("********** sendMail(fromAddress=" + fromAddress + ", toAddress=" + toAddress + ", titlePostfix=" + titlePostfix + ") **********");
		try {
			MimeMessage forward = new MimeMessage(config.buildSession());
			forward.setFrom(new InternetAddress(config.getMailboxAddress()));
			// toAddress may hold several comma-separated addresses; InternetAddress.parse returns
			// all of them as recipients.
			forward.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
			// A missing subject becomes empty, so the new subject is then just titlePostfix;
			// non-ASCII text is encoded as UTF-8.
			forward.setSubject(StringUtils.defaultString(message.getSubject()) + titlePostfix, "UTF-8");
			forward.setSentDate(new Date());
			MimeBodyPart original = new MimeBodyPart();
			original.setContent(message, "message/rfc822");
			forward.setContent(new MimeMultipart(original));
			Transport.send(forward);
			return true;
		} catch (Exception e) {
			log.error("Blad podczas przesylania wiadomosci od " + fromAddress + " na adres " + toAddress + ": " + e.getMessage(), e);
			return false;
		}
	}
}
