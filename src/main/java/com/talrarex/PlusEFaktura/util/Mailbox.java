/*
 * Polls one mailbox over POP3 or IMAP, archives what its messages carry, then forwards, copies,
 * flags for deletion and writes a report for each message. checkMailbox reads the INI
 * configuration, checks the document classes, fills an AdditionalOptions object and calls
 * getMessages. getMessages connects, opens INBOX read-write, stores the Store and Folder back into
 * that object and can drop messages already recorded as seen. CheckSupplierAction splits the
 * result into supported and unsupported lists, and two separate loops handle them, each saving a
 * SeenMails record and a Report per message. verifyFolder, copyMessage and removeMessage all work
 * on the Store and INBOX held in AdditionalOptions, and the final block closes that folder with
 * expunge and then the store, so the order connect, process, close has to be kept.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.report.Report;
import com.talrarex.PlusEFaktura.util.report.ReportManager;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.ini.INIFile;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3SSLStore;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Extends Authenticator so the instance itself can be passed to Session.getInstance in
 * getMessages; JavaMail then calls getPasswordAuthentication on it whenever a server asks for
 * credentials.
 */
public class Mailbox extends Authenticator
{
    /**
     * Technical log that also receives stack traces; most user-facing events are written a second
     * time to clientLog.
     */
    public static Logger                         log                      = Logger.getLogger(Mailbox.class);
    /**
     * Named logger for messages meant for the module's client log; it receives info and warn
     * entries here, while stack traces go to log.
     */
    public static Logger                         clientLog                = Logger.getLogger("PlusEFakturaClientLog");
    /**
     * Credentials for the Authenticator callback. getMessages sets this just before it creates the
     * Session, and each call overwrites it, so the instance holds the login of the mailbox it last
     * connected to.
     */
    PasswordAuthentication                       authentication;

    /**
     * Nothing is set up here; credentials and settings arrive with each checkMailbox call.
     */
    public Mailbox()
    {
    }

    /**
     * Runs one full pass over one mailbox. A PlusEFakturaException (configuration problems) ends
     * the pass with a warning. A LicenseException is passed on to the caller after the connection
     * has been closed. Any other exception is logged and swallowed. sIncomingPort must parse as an
     * int. The outgoing server, outgoing port and auth setting are used only to build the
     * ForwardConfig for forwarding.
     */
    public void checkMailbox(INIFile iniFile, String sEmail, String sLogin,
                                        String sPassword, String sIncomingPort, String sOutgoingPort,
                                        String sIncomingEmailServer, String sOutgoingEmailServer,
                                        String sAuth, String sProtocol, String sSSL, String sNTLM,
                                        String licensePath, int limitSize) throws LicenseException
    {
        // sLogin and sPassword appear here only as literal names, so their values never reach the
        // trace log.
        log.trace("********** fetchMail(sEmail=" + sEmail + 
                ", sLogin, sPassword, sIncomingPort=" + sIncomingPort + 
                ", sOutgoingPort=" + sOutgoingPort + 
                ", sIncomingEmailServer=" + sIncomingEmailServer + 
                ", sOutgoingEmailServer=" + sOutgoingEmailServer + 
                "sAuth=" + sAuth + 
                ", sProtocol=" + sProtocol + 
                ", sSSL=" + sSSL + 
                ", sNTLM=" + sNTLM + 
                ", licensePath=" + licensePath + 
                ", limitSize" + String.valueOf(limitSize) + 
                ") ******************");
        // 1-based position of the message within the current loop, used only in log lines. It also
        // advances past null messages, and it is reset to 1 before the loop over unsupported
        // messages.
        int counter = 1;
        Report report = null;

        // One timestamp for the whole run, so every SeenMails record and Report written by this
        // call carries the same read date.
        Date dateOfRead = Calendar.getInstance().getTime();
        // Stays null if validation or port parsing fails before the options object is built; the
        // final block relies on that to skip closing a connection that was never opened.
        AdditionalOptions additionalOptions = null;
        ForwardConfig forwardConfig = null;
        // Starts as a fresh object rather than null, so the checks after the fetch block have
        // something to call even when fetching or filtering threw before it was reassigned.
        FilteredMessages filteringResult = new FilteredMessages();

        try
        {
            // pobieranie niezbednych zmiennych
            String addAttachmentsToArchive = iniFile.getStringProperty("PlusEFakturaConfiguration", "AddAttachmentsToArchive");
            // Each switch is a raw INI string; the checks below compare it to TRUE
            // case-insensitively, so a blank or missing value counts as off.
            String addMailsToArchive = iniFile.getStringProperty("PlusEFakturaConfiguration", "AddMailsToArchive");
            String addMailAsPdfToArchive = iniFile.getStringProperty("PlusEFakturaConfiguration", "AddMailAsPdfToArchive");
            String attachmentsDocClassName = iniFile.getStringProperty("AddAttachmentsToArchiveAction", "DocClassName");
            String emlDocClassName = iniFile.getStringProperty("AddMailsToArchiveAction", "DocClassName");
            String mailAsPdfDocClassName = iniFile.getStringProperty("AddMailAsPdfToArchiveAction", "DocClassName");
            // Walidacja
            if (!StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE") &&
                !StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE") &&
                !StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE"))
            {
                // Example: AddAttachmentsToArchive=true, AddMailsToArchive=FALSE and
                // AddMailAsPdfToArchive missing passes this check, because "true" matches TRUE
                // ignoring case. With all three off, the run stops here, before any connection is
                // made or any option is read.
                throw new PlusEFakturaException("Konfiguracja modulu nie przewiduje dodawania do archiwum ani zalacznikow ani wiadomosci e-mail. Przerwanie pracy modulu Plus E-faktura");
            }

            // Taken from the Spring context on each call and used for all three document-class
            // lookups below.
            DocumentClassService docClassService = SpringContext.getBean(DocumentClassService.class);
            // Sprawdzanie klas dokumentow
            if (StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE"))
            {
                // The attachment class is mandatory. A blank name, or a name getDocumentClass does
                // not resolve, stops the whole run. The eml and PDF classes below only produce a
                // warning when they are missing.
                if (StringUtils.isBlank(attachmentsDocClassName))
                {
                    throw new PlusEFakturaException("W pliku konfiguracyjnym modulu Plus E-faktura w sekcji AddAttachmentsToArchiveAction nie okreslono obowiazkowego pola DocClassName");
                }

                DocumentClass documentClass = docClassService.getDocumentClass(attachmentsDocClassName);

                if (documentClass == null)
                {
                    throw new PlusEFakturaException("Klasa dokumentow " + attachmentsDocClassName + " nie istnieje w systemie PlusWorkflow");
                }
                else
                {
                    log.info("Klasa dokumentow " + attachmentsDocClassName + " istnieje w systemie PlusWorkflow");
                }
            }
            
            // Stays null when eml archiving is off or the class was not found. The per-message
            // step checks it for null, so a missing class skips eml archiving for every message
            // instead of failing each one.
            DocumentClass emlDocumentClass = null;

            if (StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE"))
            {
                emlDocumentClass = docClassService.getDocumentClass(emlDocClassName);

                if (emlDocumentClass == null)
                {
                    log.warn("Brak klasy dokumentow " + emlDocClassName + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku eml. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailsToArchiveAction, pole DocClassName");
                    clientLog.warn("Brak klasy dokumentow " + emlDocClassName + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku eml. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailsToArchiveAction, pole DocClassName");
                }
            }
            
            // Same rule as the eml class: null here switches off the PDF step for the whole run,
            // without any per-message error.
            DocumentClass mailAsPdfDocumentClass = null;

            if (StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE"))
            {
                mailAsPdfDocumentClass = docClassService.getDocumentClass(mailAsPdfDocClassName);

                if (mailAsPdfDocumentClass == null)
                {
                    log.warn("Brak klasy dokumentow " + mailAsPdfDocClassName + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku pdf. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailAsPdfToArchiveAction, pole DocClassName");
                    clientLog.warn("Brak klasy dokumentow " + mailAsPdfDocClassName + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku pdf. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailAsPdfToArchiveAction, pole DocClassName");
                }
            }
            
            log.info("Sprawdzanie poczty " + sEmail);
            clientLog.info("Sprawdzanie poczty " + sEmail);

            // konwersja portu
            int iIncomingPort = -1;

            try
            {
                // Example: "993" gives 993. An empty value or "993 " with a trailing space throws
                // NumberFormatException, which is turned into a configuration error that ends the
                // run before any connection.
                iIncomingPort = Integer.parseInt(sIncomingPort);
            }
            catch (NumberFormatException nfe)
            {
                throw new PlusEFakturaException("Niepoprawny format liczby w pliku konfiguracyjnym modulu Plus E-faktura, sekcja MailboxesParams, pole IncomingEmailsPorts");
            }

            // Stays null if getMessages is never reached; it is read only by
            // filterBySupplierEmail.
            List<Message> messages = null;
            // Created before the fetch so that the final block can close the Store and Folder that
            // getMessages puts into it, even if a later step fails.
            additionalOptions = new AdditionalOptions();
            // Built once per run from the outgoing settings and shared by every forward in both
            // loops.
            forwardConfig = new ForwardConfig(iniFile, sEmail, sPassword, sOutgoingEmailServer, sOutgoingPort, sAuth);

            try
            {
                // ustawianie dodatkowych opcji wykorzystywanych przy pracy modulu
                additionalOptions.setDirPathForTempFile(iniFile.getStringProperty("PlusEFakturaConfiguration", "DirPathForTempFile"));
                additionalOptions.setDeleteTemporaryFile(iniFile.getStringProperty("PlusEFakturaConfiguration", "DeleteTemporaryFile"));
                additionalOptions.setDeleteMessagesAfterRead(iniFile.getStringProperty("PlusEFakturaConfiguration", "DeleteMessagesAfterRead"));
                additionalOptions.setCheckOnlyUnseenMessage(iniFile.getStringProperty("PlusEFakturaConfiguration", "CheckOnlyUnseenMessages"));
                additionalOptions.setAcceptableExts(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "AcceptableExts"));
                additionalOptions.setIgnoredExts(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "IgnoredExts"));
                additionalOptions.setAddFileAsNewVerForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "AddFileAsNewVer"));
                additionalOptions.setAddFileAsNewVerForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "AddFileAsNewVer"));
                // Reads the same key as attachmentsDocClassName above, so both hold the same class
                // name.
                additionalOptions.setDocClassName(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "DocClassName"));
                additionalOptions.setDifferentDocClasses(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "DifferentDocClasses"));
                additionalOptions.setEmailToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "EmailToIndex"));
                additionalOptions.setEmailToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "EmailToIndex"));
                additionalOptions.setEmailToIndexForMailAsPdf(iniFile.getStringProperty("AddMailAsPdfToArchiveAction", "EmailToIndex"));
                additionalOptions.setDateToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "DateToIndex"));
                additionalOptions.setDateToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "DateToIndex"));
                additionalOptions.setSubjectToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "SubjectToIndex"));
                additionalOptions.setSubjectToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "SubjectToIndex"));
                additionalOptions.setContentToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "ContentToIndex"));
                additionalOptions.setContentToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "ContentToIndex"));
                additionalOptions.setAttachmentNameToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "AttachmentNameToIndex"));
                additionalOptions.setFileNameToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "FileNameToIndex"));
                additionalOptions.setExtensionToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "ExtensionToIndex"));
                additionalOptions.setExtensionToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "ExtensionToIndex"));
                additionalOptions.setMessageIdToIndexForAttachment(iniFile.getStringProperty("AddAttachmentsToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setMessageIdToIndexForMail(iniFile.getStringProperty("AddMailsToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setMessageIdToIndexForMailAsPdf(iniFile.getStringProperty("AddMailAsPdfToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setDeleteUnprocessedMessages(iniFile.getStringProperty("PlusEFakturaConfiguration", "DeleteUnprocessedMessages"));
                additionalOptions.setForwardUnprocessedMessagesTo(iniFile.getStringProperty("PlusEFakturaConfiguration", "ForwardUnprocessedMessagesTo"));
                additionalOptions.setForwardEmail(iniFile.getStringProperty("PlusEFakturaConfiguration", "ForwardEmail"));
                additionalOptions.setCheckSupplier(iniFile.getStringProperty("PlusEFakturaConfiguration", "CheckSupplier"));
                additionalOptions.setAdministrationUserLogin(iniFile.getStringProperty("PlusEFakturaConfiguration", "AdministrationUserLogin"));
                additionalOptions.setClassNameWithPackage(iniFile.getStringProperty("PlusEFakturaConfiguration", "ClassNameWithPackage"));
                additionalOptions.setNonInvoiceAttachmentProcessorClass(iniFile.getStringProperty("PlusEFakturaConfiguration", "NonInvoiceAttachmentProcessorClass"));
                additionalOptions.setIndexesMappingException(iniFile.getStringProperty("PlusEFakturaConfiguration", "IndexesMappingException"));
                additionalOptions.setCopyMessagesTo(iniFile.getStringProperty("PlusEFakturaConfiguration", "CopyMessagesTo"));
                additionalOptions.setCopyUnprocessedMessagesTo(iniFile.getStringProperty("PlusEFakturaConfiguration", "CopyUnprocessedMessagesTo"));
                additionalOptions.setCopyUnsupportedMessagesTo(iniFile.getStringProperty("PlusEFakturaConfiguration", "CopyUnsupportedMessagesTo"));
                additionalOptions.setUseSequenceAsMessageIdGenerator(iniFile.getStringProperty("PlusEFakturaConfiguration", "UseSequenceAsMessageIdGenerator"));
                additionalOptions.setMailAsPdfTemplatePath(iniFile.getStringProperty("AddMailAsPdfToArchiveAction", "TemplatePath"));
                additionalOptions.setMailAsPdfDocxToPdfConverterType(iniFile.getStringProperty("AddMailAsPdfToArchiveAction", "DocxToPdfConverterType"));

                // jesli zwiazane opcje sa aktywne, tworzy sekwencje dla Message-ID wiadomosci 
                if (additionalOptions.getUseSequenceAsMessageIdGenerator().equalsIgnoreCase("TRUE"))
                {
                    // Runs before the fetch. If checking or creating the sequence throws, the
                    // catch below logs it, getMessages is never called, and nothing is processed
                    // in this run.
                    createSequenceForMessageId();
                }

                // pobieranie wiadomosci ze skrzynki
                messages = getMessages(sEmail, sLogin, sPassword,
                                       iIncomingPort, sIncomingEmailServer, sProtocol, sSSL, sNTLM, additionalOptions);

                // filtrowanie wiadomosci ze skrzynki - sprawdzenie czy sa wysylane ze skrzynek dostawcow
                filteringResult = CheckSupplierAction.filterBySupplierEmail(sEmail, messages, additionalOptions);

                // The supported list is logged through its string form, not as a count; the empty
                // case logs 0.
                if (CollectionUtils.isNotEmpty(filteringResult.getSupported()))
                {
                    log.info("Wiadomosci do przeanalizowania: " + filteringResult.getSupported());
                    clientLog.info("Wiadomosci do przeanalizowania: " + filteringResult.getSupported());
                }
                else
                {
                    log.info("Wiadomosci do przeanalizowania: 0");
                    clientLog.info("Wiadomosci do przeanalizowania: 0");
                }
            }
            catch (Exception e)
            {
                // Any failure while creating the sequence, fetching or filtering is logged and
                // swallowed. filteringResult keeps the object it last held, and the code below
                // still runs the loops on whatever that object contains.
                log.error("Blad podczas proby odczytu wiadomosci" + e.getMessage(), e);
            }

            // Read once before both loops. addressesToForward is a semicolon-separated list used
            // for successfully processed messages; ForwardUnprocessedMessagesTo serves the failed
            // ones.
            String sForwardUnprocessedMessagesTo = additionalOptions.getForwardUnprocessedMessagesTo();
            String sForwardEmail = additionalOptions.getForwardEmail();
            String addressesToForward = iniFile.getStringProperty("ForwardEmailAction", "Addresses");

            if (CollectionUtils.isNotEmpty(filteringResult.getSupported()))
            {
                AddResult addResult = null;
                // A null DeleteUnprocessedMessages counts as on. Only a value that is present and
                // not TRUE keeps unprocessed messages in the mailbox.
                String sDeleteUnprocessedMessages = additionalOptions.getDeleteUnprocessedMessages();
                String sDeleteMessagesAfterRead = additionalOptions.getDeleteMessagesAfterRead();
                String sCopyMessagesTo = additionalOptions.getCopyMessagesTo();
                String sCopyUnprocessedMessagesTo = additionalOptions.getCopyUnprocessedMessagesTo();
                // Both stay null unless the protocol is IMAP and the matching option is set; a
                // null folder makes the per-message copy steps skip copying.
                Folder copyMessagesFolder = null;
                Folder copyUnprocessedMessagesFolder = null;

                // weryfikacja istnienia folderow do kopiowania wiadomosci
                if (sProtocol.contains("imap") && (StringUtils.isNotBlank(sCopyMessagesTo) ||
                    StringUtils.isNotBlank(sCopyUnprocessedMessagesTo)))
                {
                    // The protocol test uses contains, so both imap and imaps match. verifyFolder
                    // can return a folder that could not be created, which is why each copy step
                    // calls exists() again.
                    if (StringUtils.isNotBlank(sCopyMessagesTo))
                    {
                        copyMessagesFolder = verifyFolder("Poprawnie przetworzone", sCopyMessagesTo, sEmail, additionalOptions);
                    }

                    if (StringUtils.isNotBlank(sCopyUnprocessedMessagesTo))
                    {
                        copyUnprocessedMessagesFolder = verifyFolder("Blednie przetworzone", sCopyUnprocessedMessagesTo, sEmail, additionalOptions);
                    }
                }
                
                // iteracja po wszystkich wiadomosciach
            	for (Message message : filteringResult.getSupported())
            	{
            		log.info("------> Analizowanie wiadomosci numer: " + counter);
            		clientLog.info("------> Analizowanie wiadomosci numer: " + counter);
            		
            		// A null entry gets no SeenMails record and no Report, but counter still
            		// advances so later log numbers match list positions.
            		if (message == null)
            		{
            			log.warn("Wiadomosc numer " + counter + " jest null");
            			counter++;
            			continue;
            		}
            		
                    // UID, sender and message ID are read once and reused for the seen record, the
                    // forwarding subjects and the report. The message ID is built with
                    // additionalOptions, which holds the sequence setting.
                    String sUID = PlusEFakturaTools.getMessageUID(message);
                    String sFromAddress = PlusEFakturaTools.getFrom(message);
                    String msgId = PlusEFakturaTools.getUniqueMessageId(message, additionalOptions);
            		
                    
                    try{
                        log.info("Zapis wiadomosci do tabeli przeczytanych");
                        // The message is recorded as seen before any processing. The failure
                        // branches below delete the record again so that a later run fetches the
                        // message once more when CheckOnlyUnseenMessages is TRUE. A record is
                        // saved only when wasRead returns -1, so an existing record is not written
                        // twice.
                        if (SeenMailsManager.wasRead(sEmail, sUID) == -1)
                        {
                            SeenMails seenMail = new SeenMails();
                            seenMail.setEmail(sEmail);
                            seenMail.setMessageUid(sUID);
                            seenMail.setDateOfRead(dateOfRead);
                            seenMail.setAttachmentMessageId(msgId);
                            SeenMailsManager.save(seenMail);
                        }                                
                    }
                    catch (Exception e)
                    {
                        // A failed save is only logged; processing of the message goes on as if
                        // the record existed.
                        log.warn("Niepoprawny zapis wiadomosci do tabeli przeczytanych");
                        log.error(e.getMessage(), e);
                    }
                        
                    // Per-message state. bDeleted and bForwarded feed the report.
                    // bContinueToDelete is cleared by any failed forward or copy. deleteMessage is
                    // cleared by an unprocessed result when deleting unprocessed messages is off.
                    // bContinueOthers is cleared by an index-mapping error.
                    boolean bDeleted = false;
                    boolean bForwarded = false;
                    boolean bContinueToDelete = true;
                    // Default status. It stays like this when attachment archiving is switched
                    // off, and the message then counts as successfully processed for forwarding
                    // and copying, because neither failure flag gets set.
                    String msgStatus = PlusEFakturaTools.getMsgStatusTranslation(MsgStatus.ANALYZING);
                    String sTitlePostfix = "";
                    boolean deleteMessage = true;
                    // minusOneFileId marks an archiving error and minusTwoFileId marks missing or
                    // unaccepted attachments. Either one makes the message count as unprocessed
                    // when choosing forward addresses, subject suffix and copy folder.
                    boolean minusOneFileId = false;
                    boolean minusTwoFileId = false;  
                    boolean bContinueOthers = true;

                    // blok przetwarzania poprawnie pobranej wiadomosci
                    try
                    {
						// dodawanie zalacznikow z wiadomosci do archiwum, zapis indeksow
                    	deleteMessage = true;
                    	
                    	if(StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE"))
                        {
                            try
                            {
                                // addResult lists the IDs of the archived documents, with the
                                // markers -1 and -2 in place of real IDs. An empty list is handled
                                // further down like a -2 result.
                                addResult = AddAttachmentsToArchiveAction.addAttachmentsToArchive(iniFile, sEmail, message, msgId, additionalOptions, licensePath, limitSize);
        
                                if (addResult.getDocIds().size() > 0)
                                {
                                    for (String docID : addResult.getDocIds())
                                    {
                                        //Jesli docUID = -1 oznacza to, ze zalacznik nie zostal poprawnie dodany do archiwum
                                        if (docID.equalsIgnoreCase("-1"))
                                        {
                                            // Example: with DeleteUnprocessedMessages=FALSE the
                                            // comparison is non-zero and deleteMessage becomes
                                            // false. With the value null or TRUE the empty branch
                                            // keeps deletion allowed.
                                            minusOneFileId = true;
                                            if (sDeleteUnprocessedMessages == null || sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") == 0)
                                            {                                               
                                            }
                                            else
                                            {                                               
                                                deleteMessage = false;
                                            }
                                            
                                            log.info("Wykryto zalacznik, ktory nie dodal sie poprawnie do archiwum. Usuwanie wiadomosci o identyfikatorze " + sUID + " z przeczytanych");	
                                            // Removing the seen record lets a later run retry the
                                            // failed attachment. This runs once for each -1 in the
                                            // list. A -2 result keeps the record, so such messages
                                            // are not retried.
                                            SeenMailsManager.delete(sEmail, sUID);
                                        }
                                        
                                        //Jesli docUID = -2 oznacza to, ze nie przeslano zalacznikow albo maja niewlasciwe rozszerzenie
                                        if (docID.equalsIgnoreCase("-2"))
                                        {
                                            // Missing or unaccepted attachments use the same
                                            // deletion rule as -1, but the seen record stays.
                                            minusTwoFileId = true;
                                            if (sDeleteUnprocessedMessages == null || sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") == 0)
                                            {                                                
                                            }
                                            else
                                            {                                                
                                                deleteMessage = false;
                                            }
                                        }
                                    }
        
                                    // A status supplied by addResult takes the place of the counts
                                    // built in the else branch.
                                    if (StringUtils.isNotBlank(addResult.getMsgStatus()))
                                    {
                                        msgStatus = addResult.getMsgStatus();
        
                                        if (addResult.isUnmapped())
                                        {
                                            // Appends the unmapped index names, separated by
                                            // commas. Example: status "S" with indexes A and B
                                            // becomes "S: A, B". Before each name the code checks
                                            // the length; once appending the name would reach 250
                                            // characters, "..." is added and the remaining names
                                            // are dropped.
                                            int iUnmappedSize = addResult.getUnmappedIndexes().size();
                                            int iCounter = 0;
                                            msgStatus = msgStatus.concat(": ");
        
                                            for (String unmappedIndex : addResult.getUnmappedIndexes())
                                            {
                                                if (msgStatus.concat(unmappedIndex).length() >= 250)
                                                {
                                                    msgStatus = msgStatus.concat("...");
                                                    break;
                                                }
                                                else
                                                {
                                                    msgStatus = msgStatus.concat(unmappedIndex);
        
                                                    // iCounter tracks the position so that no comma
                                                    // follows the last name in the list.
                                                    if (iCounter != iUnmappedSize - 1)
                                                    {
                                                        msgStatus = msgStatus.concat(", ");
                                                    }
        
                                                    iCounter++;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Example: three document IDs and one non-invoice give
                                        // "attachments: 3, non-invoices: 1". The count is the size
                                        // of the whole ID list, so any -1 or -2 markers are
                                        // included.
                                        msgStatus = "attachments: " + String.valueOf(addResult.getDocIds().size());
        
                                        if (addResult.getNonInvoices() > 0)
                                        {
                                            msgStatus = msgStatus.concat(", non-invoices: " + addResult.getNonInvoices());
                                        }
                                    }
                                }
                                else
                                {
                                    // An empty ID list is treated like the -2 case: it sets
                                    // minusTwoFileId and follows the same deletion rule.
                                    msgStatus = "no attachments";
                                    minusTwoFileId = true;
                                     
                                    if (sDeleteUnprocessedMessages == null || sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") == 0)
                                    {
                                    }
                                    else
                                    {
                                        deleteMessage = false;
                                    }
                                }
                            }
                            catch (IndexesMappingException ime)
                            {
                                // Counts as an archiving error for forwarding, subject and
                                // copying. Unlike a -1 ID, it keeps the seen record.
                                // bContinueOthers then skips the eml and PDF steps for this
                                // message.
                                log.warn("Blad mapowania indeksow. Wstrzymano dodawanie zalacznika do archiwum");
                                msgStatus = "indexes mapping exception";
                                minusOneFileId = true;
                                bContinueOthers = false;
                                
                                if (sDeleteUnprocessedMessages == null || sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") == 0)
                                {                                                       
                                }
                                else
                                {                                                       
                                    // Same deletion rule as the -1 and -2 cases: only
                                    // DeleteUnprocessedMessages set to something other than TRUE
                                    // keeps the message.
                                    deleteMessage = false;
                                }
                            }
                        }                                    
                        
                        // dodawanie kopii pliku eml z wiadomoscia do archiwum
 					    if (bContinueOthers && StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE") && emlDocumentClass != null) 
					    {
						    // Runs only when no index-mapping error occurred and the eml class was
						    // found at startup. An exception thrown here skips forwarding, copying
						    // and deletion and goes to the per-message handlers below.
						    AddEmlToArchiveAction.addEml(message, msgId, additionalOptions, emlDocClassName);
					    }

                        // dodawanie kopii wiadomosci jako pdf do archiwum
 					    if (bContinueOthers && StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE") && mailAsPdfDocumentClass != null) 
					    {
						    // Same conditions as the eml step, checked separately, so a message
						    // can be archived in both forms, in one, or in neither.
						    AddMailAsPdfToArchiveAction.addMailAsPdf(message, msgId, additionalOptions, mailAsPdfDocClassName);
					    }

                        // przekazywanie wiadomosci
                        boolean bProceedToForward = false;
                        // Stays empty unless one of the branches below picks a list;
                        // bProceedToForward decides whether it is used at all.
                        String emailAddresses = "";

                        // Successfully processed messages are forwarded to the ForwardEmailAction
                        // addresses only when ForwardEmail is TRUE. Failed ones (-1, -2 or a
                        // mapping error) go to ForwardUnprocessedMessagesTo whenever that is set,
                        // whatever ForwardEmail says.
                        if (!minusOneFileId && !minusTwoFileId)
                        {
                            if (StringUtils.equalsIgnoreCase(sForwardEmail, "TRUE"))
                            {
                                if (StringUtils.isBlank(addressesToForward))
                                {
                                    // With ForwardEmail on but no addresses, the code only warns.
                                    // No forward happens and deletion is not blocked.
                                    log.warn("W pliku konfiguracyjnym modulu Plus E-faktura, sekcji ForwardEmailAction, polu Addresses nie zdefiniowano adresow do przeslania wiadomosci");
                                    clientLog.warn("W pliku konfiguracyjnym modulu Plus E-faktura, sekcji ForwardEmailAction, polu Addresses nie zdefiniowano adresow do przeslania wiadomosci");
                                }
                                else
                                {
                                    emailAddresses = addressesToForward;
                                    bProceedToForward = true;
                                    // The suffix added to the forwarded subject carries the
                                    // original sender and UID, so recipients can trace the mailbox
                                    // entry.
                                    sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - poprawnie przeanalizowana)";
                                }
                            }
                        }
                        else if (StringUtils.isNotBlank(sForwardUnprocessedMessagesTo))
                        {
                            emailAddresses = sForwardUnprocessedMessagesTo;
                            bProceedToForward = true;

                            if (minusOneFileId)
                            {
                                // When both flags are set, the -1 wording takes precedence in the
                                // subject.
                                sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - błąd podczas analizowania)";
                            }
                            else if (minusTwoFileId)
                            {
                                sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - zał. o nieakceptowanym rozszerzeniu lub ich brak)";
                            }
                        }
                        
                        if (bProceedToForward)
                        {
                            String[] forwardAddressesTab = emailAddresses.split(";");

                            for (String oneForwardEmail : forwardAddressesTab)
                            {
                                try
                                {
                                    String [] addressParts = oneForwardEmail.split("@");
                                    if(addressParts.length == 2)
                                    {
                                        log.info("Przesylanie wiadomosci numer " + String.valueOf(counter) + " na adres " + oneForwardEmail);
                                        clientLog.info("Przesylanie wiadomosci numer " + String.valueOf(counter) + " na adres " + oneForwardEmail);
                                        // bForwarded keeps only the result of the latest send, so
                                        // the report reflects the last address tried, while any
                                        // false result along the way blocks deletion.
                                        bForwarded = ForwardEmailAction.sendMail(sFromAddress, oneForwardEmail, message, forwardConfig, sTitlePostfix, additionalOptions);
    
                                        if (!bForwarded)
                                        {
                                            bContinueToDelete = false;
                                        }
                                    }
                                    else
                                    {
                                        // An entry that does not split into exactly two parts on @
                                        // is skipped with a warning. In this loop that does not
                                        // block deletion.
                                        log.warn("Adres " + oneForwardEmail + " nie posiada znaku @. "
                                                + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcje ForwardEmailAction, pole Addresses "
                                                + "lub sekcje PlusEFakturaConfiguration, pole ForwardUnprocessedMessagesTo");
                                        clientLog.warn("Adres " + oneForwardEmail + " nie posiada znaku @. "
                                                + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcje ForwardEmailAction, pole Addresses "
                                                + "lub sekcje PlusEFakturaConfiguration, pole ForwardUnprocessedMessagesTo");
                                    }
                                }
                                catch(Exception e)
                                {
                                    // An exception for one address is logged, and the remaining
                                    // addresses are still tried. Like a failed send, it blocks
                                    // deletion.
                                    log.error(e.getMessage(), e);
                                    bContinueToDelete = false;
                                }
                             }
                         }

                        // kopiowanie wiadomosci
                        if((minusOneFileId || minusTwoFileId) && copyUnprocessedMessagesFolder != null)
                        {
                            // weryfikacja istnienia folderu do blednie przetworzonych wiadomosci
                            if (copyUnprocessedMessagesFolder.exists())
                            {
                                // Unprocessed messages go to the CopyUnprocessedMessagesTo folder
                                // and processed ones to CopyMessagesTo. A missing folder or a
                                // failed copy clears bContinueToDelete, so the message is not
                                // deleted without its copy.
                                log.info("Kopiowanie blednie przetworzonej wiadomosci do folderu o nazwie " + sCopyUnprocessedMessagesTo);

                                // Copies from the INBOX held in additionalOptions; the message
                                // itself stays in INBOX.
                                boolean bMsgCopied = copyMessage(message, copyUnprocessedMessagesFolder, additionalOptions);

                                if (bMsgCopied)
                                {
                                    log.info("Skopiowano wiadomosc");
                                }
                                else
                                {
                                    log.info("Blad podczas kopiowania wiadomosci");
                                    bContinueToDelete = false;
                                }
                            }
                            else
                            {
                                // exists() is asked again for each message because verifyFolder
                                // returns the folder object even when creating it failed.
                                log.info("Folder o nazwie " + sCopyUnprocessedMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
                                bContinueToDelete = false;
                            }
                        }
                        else if (!minusOneFileId && !minusTwoFileId && copyMessagesFolder != null)
                        {
                            // Same checks as the unprocessed branch, applied to messages with
                            // neither failure flag set.
                            if (copyMessagesFolder.exists())
                            {
                                log.info("Kopiowanie poprawnie przetworzonej wiadomosci do folderu o nazwie " + sCopyMessagesTo);

                                boolean bMsgCopied = copyMessage(message, copyMessagesFolder, additionalOptions);

                                if (bMsgCopied)
                                {
                                    log.info("Skopiowano wiadomosc");
                                }
                                else
                                {
                                    log.info("Blad podczas kopiowania wiadomosci");
                                    bContinueToDelete = false;
                                }
                            }
                            else
                            {
                                log.info("Folder o nazwie " + sCopyMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
                                bContinueToDelete = false;
                            }
                        }

                        // usuwanie wiadomosci
                        if (bContinueToDelete && sDeleteMessagesAfterRead != null &&
                            sDeleteMessagesAfterRead.compareToIgnoreCase("TRUE") == 0)
                        {
                            // Deletion needs three things: DeleteMessagesAfterRead set to TRUE
                            // (null counts as off here, unlike DeleteUnprocessedMessages), no
                            // failed forward or copy, and deleteMessage still true. Example: a -2
                            // result with DeleteUnprocessedMessages=FALSE and
                            // DeleteMessagesAfterRead=TRUE leaves the message in place and logs
                            // that it was not deleted.
                            if (deleteMessage)
                            {
                                //usuwanie wiadomosc tylko jesli nie bylo problemu z dodaniem zalacznika
                                bDeleted = removeMessage(message);

                                // removeMessage only sets the DELETED flag. The message is removed
                                // when the final block closes INBOX with expunge, so the log line
                                // here reports the flag, not removal from the server.
                                if (bDeleted)
                                {
                                    log.info("Wiadomosc numer " + counter + " usunieta");
                                    clientLog.info("Wiadomosc numer " + counter + " usunieta");
                                }
                                else
                                {
                                    log.warn("Blad podczas usuwania wiadomosci numer " + counter);
                                    clientLog.warn("Blad podczas usuwania wiadomosci numer " + counter);
                                }
                            }
                            else
                            {
                                log.info("Wiadomosc numer " + counter + " nie zostala usunieta");
                                clientLog.info("Wiadomosc numer " + counter + " nie zostala usunieta");
                            }
                        }
                    }
                    catch (LicenseException le)
                    {
                        // The seen record is removed so a later run fetches the message again. The
                        // finally block still saves a report with this status before the exception
                        // leaves the loop, skips every remaining message, and reaches the caller.
                        SeenMailsManager.delete(sEmail, sUID);
                        msgStatus = "license limit reached";
                        throw le;
                    }
                    catch (IOException ioe)
                    {
                        // An I/O failure marks the message as an error and removes its seen
                        // record, so a later run retries it.
                        msgStatus = "error";
                        log.error(ioe.getMessage(), ioe);
                        SeenMailsManager.delete(sEmail, sUID);
                    }
                    catch (Exception e)
                    {
                    	// Any other failure also gives status error, but the seen record stays.
                    	// With CheckOnlyUnseenMessages=TRUE the message is then not fetched again.
                    	msgStatus = "error";
                        log.error(e.getMessage(), e);
                    }
                    finally
                    {
                        try
                        {
                            // A report is written for every non-null supported message, whatever
                            // happened, including the license case. Deleted and Forwarded are set
                            // only when true, and a failure to save the report is only logged.
                            report = new Report();
                            report.setSupplier(sFromAddress);
                            report.setEmailId(msgId);
                            report.setDateOfRead(dateOfRead);
                            report.setStatus(msgStatus);

                            if (bDeleted)
                            {
                                report.setDeleted("true");
                            }

                            if (bForwarded)
                            {
                                report.setForwarded("true");
                            }

                            ReportManager.save(report);
                        }
                        catch (Exception e1)
                        {
                            log.warn("Blad podczas generowania raportu dla wiadomosci");
                            clientLog.warn("Blad podczas generowania raportu dla wiadomosci");
                            log.error(e1.getMessage(), e1);
                        }
                     }

                     // Placed after the try/finally, so it advances for processed and failed
                     // messages alike; it is skipped only when a LicenseException leaves the loop.
                     counter++;
            	} // wyjscie z petli przetwarzajacej zaakceptowane wiadomosci
            	
             }
            else
            {
                log.info("Brak akceptowanych wiadomosci do sprawdzenia");
                clientLog.info("Brak akceptowanych wiadomosci do sprawdzenia");
            }

            // Rejected messages are handled whether or not the supported loop ran; each step below
            // needs its own switch.
            if (CollectionUtils.isNotEmpty(filteringResult.getUnsupported()))
            {
            	log.info("Wystepuja odfiltrowane wiadomosci");
            	
            	// CheckSupplier gates forwarding and deleting of rejected messages.
            	// ForwardUnsupportedMessagesTo and DeleteUnsupportedMessages are read straight
            	// from the INI file, not from AdditionalOptions.
            	String sCheckSupplier = iniFile.getStringProperty("PlusEFakturaConfiguration", "CheckSupplier");
            	String sForwardUnsupportedMessagesTo = iniFile.getStringProperty("PlusEFakturaConfiguration", "ForwardUnsupportedMessagesTo");
            	String[] forwardAddressesTab = null;
            	String sDeleteUnsupportedMessages = iniFile.getStringProperty("PlusEFakturaConfiguration", "DeleteUnsupportedMessages");
            	boolean bForwardUnsupported = false;
            	boolean bDeleteUnsupported = false;

            	// rozbicie adresow e-mail wpisanych w pole ForwardUnsupportedMessagesTo w pliku konfiguracyjnym modulu Plus E-faktura
                if (StringUtils.equalsIgnoreCase(sCheckSupplier, "TRUE") && StringUtils.isNotBlank(sForwardUnsupportedMessagesTo))
                {
                	forwardAddressesTab = sForwardUnsupportedMessagesTo.split(";");
                    bForwardUnsupported = true;
                }

                // usuwanie wiadomosci odrzuconych podczas filtrowania
                if (StringUtils.equalsIgnoreCase(sCheckSupplier, "TRUE") && StringUtils.equalsIgnoreCase(sDeleteUnsupportedMessages, "TRUE"))
                {
                	bDeleteUnsupported = true;
                }

                // Copying rejected messages depends only on the protocol being IMAP and on
                // CopyUnsupportedMessagesTo, not on CheckSupplier.
                String sCopyUnsupportedMessagesTo = additionalOptions.getCopyUnsupportedMessagesTo();
                Folder copyUnsupportedMessagesFolder = null;

                // weryfikacja i tworzenie folderu na wiadomosci odrzucone podczas filtrowania do kopiowania
            	if (sProtocol.contains("imap") && StringUtils.isNotBlank(sCopyUnsupportedMessagesTo))
            	{
            		copyUnsupportedMessagesFolder = verifyFolder("Nieakceptowane", sCopyUnsupportedMessagesTo, sEmail, additionalOptions);
            	}

				// iteracja po wiadomosciach i przekazanie ich na adres lub adresy zdefiniowane w konfigu modulu lub tez usuniecie ich
            	counter = 1;
            	
            	for (Message message : filteringResult.getUnsupported())
            	{
            		// Recomputed here from each rejected message; the UID keys its seen record and
            		// the sender goes into the subject suffix and report.
            		String sUID = PlusEFakturaTools.getMessageUID(message);
            		String sFromAddress = PlusEFakturaTools.getFrom(message);                                                        
            	    
                      
                    try{
                        log.info("Zapis wiadomosci do tabeli przeczytanych");
                        // Saved the same way as in the supported loop but without an attachment
                        // message ID, and no branch here removes the record again.
                        if (SeenMailsManager.wasRead(sEmail, sUID) == -1)
                        {
                            SeenMails seenMail = new SeenMails();
                            seenMail.setEmail(sEmail);
                            seenMail.setMessageUid(sUID);
                            seenMail.setDateOfRead(dateOfRead);
                            SeenMailsManager.save(seenMail);
                        }                                
                    }
                    catch (Exception e)
                    {
                        log.warn("Niepoprawny zapis wiadomosci do tabeli przeczytanych");
                        log.error(e.getMessage(), e);
                    }
                    
            		// Same meaning as in the supported loop: any failed forward or copy, or a
            		// malformed address, keeps the message in the mailbox.
            		boolean bContinueToDelete = true;
					boolean bForwarded = false;
					boolean bDeleted = false;

					// przekazywanie wiadomosci na adres lub adresy
					try
					{
						if (bForwardUnsupported)
						{
							// In this loop a malformed address blocks deletion. A send is not
							// wrapped per address, so an exception on one address ends forwarding
							// for this message and jumps to the catch below, skipping the copy and
							// delete steps.
							for (String oneForwardEmail : forwardAddressesTab)
                            {
                                String [] addressParts = oneForwardEmail.split("@");
                                if(addressParts.length == 2)
                                {                                
                                    log.info("Przesylanie wiadomosci numer " + counter + " odrzuconej podczas filtrowania na adres " + oneForwardEmail);
                                    clientLog.info("Przesylanie wiadomosci numer " + counter + " odrzuconej podczas filtrowania na adres " + oneForwardEmail);
							    	String sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - nieakceptowany dostawca)";								
    								// bForwarded ends up holding the result of the last address
    								// tried, and the report uses that value.
    								bForwarded = ForwardEmailAction.sendMail(sFromAddress, oneForwardEmail, message, forwardConfig, sTitlePostfix, additionalOptions);

    								if (!bForwarded)
    								{
    									bContinueToDelete = false;
    								}                                                                        
                                }
                                else
                                {
                                    log.warn("Adres " + oneForwardEmail + " nie posiada znaku @. " +
                                            "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcje ForwardEmailAction, pole Addresses. " +
                                            "Blokada usuwania wiadomosci odrzuconych podczas filtrowania");
                                    clientLog.warn("Adres " + oneForwardEmail + " nie posiada znaku @. " +
                                            "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcje ForwardEmailAction, pole Addresses. " +
                                            "Blokada usuwania wiadomosci odrzuconych podczas filtrowania");
                                    bContinueToDelete = false;
                                }
							}
						}

						// Same pattern as the supported loop: a missing folder or a failed copy
						// blocks deletion.
						if (copyUnsupportedMessagesFolder != null)
						{
							if (copyUnsupportedMessagesFolder.exists())
							{
								log.info("Kopiowanie nieakceptowanej wiadomosci do folderu o nazwie " + sCopyUnsupportedMessagesTo);
	
								boolean bMsgCopied = copyMessage(message, copyUnsupportedMessagesFolder, additionalOptions);
	
								if (bMsgCopied)
								{
									log.info("Skopiowano wiadomosc");
								}
								else
								{
									log.info("Blad podczas kopiowania wiadomosci");
									bContinueToDelete = false;
								}
							}
							else
							{
								log.info("Folder o nazwie " + sCopyUnsupportedMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
								bContinueToDelete = false;
							}
						}

						// Deletion of rejected messages ignores DeleteMessagesAfterRead; it needs
						// CheckSupplier and DeleteUnsupportedMessages both TRUE and no failed
						// forward or copy.
						if (bDeleteUnsupported && bContinueToDelete)
						{
							// As elsewhere, this sets the DELETED flag, and the final folder close
							// with expunge removes the message.
							boolean res = removeMessage(message);
        
							if (res)
							{
								log.info("Odrzucona podczas filtrowania wiadomosc numer " + counter + " usunieta");
								clientLog.info("Odrzucona podczas filtrowania wiadomosc numer " + counter + " usunieta");
								bDeleted = true;
							}
							else
							{
								log.warn("Blad podczas usuwania wiadomosci numer " + counter + " odrzuconej podczas filtrowania");
								clientLog.warn("Blad podczas usuwania wiadomosci numer " + counter + " odrzuconej podczas filtrowania");
							}
						}
					}
					catch (Exception e)
					{
						log.error(e.getMessage(), e);
					}
					finally
					{
						try
						{
							// The status is always unsupported. The message ID is computed here,
							// inside the try, so a failure while building it only loses this
							// report.
							report = new Report();
							report.setSupplier(sFromAddress);
							report.setEmailId(PlusEFakturaTools.getUniqueMessageId(message, additionalOptions));
							report.setDateOfRead(dateOfRead);
							report.setStatus("unsupported");
							
							if (bForwarded)
							{
								report.setForwarded("true");
							}
							
							if (bDeleted)
							{
								report.setDeleted("true");
							}
							
							ReportManager.save(report);
						}
						catch (Exception e1)
						{
							log.warn("Blad podczas generowania raportu dla odfiltrowanej wiadomosci");
							clientLog.warn("Blad podczas generowania raportu dla odfiltrowanej wiadomosci");
							log.error(e1.getMessage(), e1);
						}
					 }
					
					// Runs after the try/finally, so every rejected message advances the log
					// number whether or not its steps succeeded.
					counter++;
				}// wyjscie z petli iterujacej po wiadomosciach nieakceptowanych
            }
            else
            {
            	log.info("Brak wiadomosci odrzuconych podczas filtrowania");
            	clientLog.info("Brak wiadomosci odrzuconych podczas filtrowania");
            }
            
        }
        catch (PlusEFakturaException pefe)
        {
            // Configuration problems are logged as warnings without a stack trace and do not reach
            // the caller.
            log.warn(pefe.getMessage());
            clientLog.warn(pefe.getMessage());
        }
        
        catch (LicenseException le)
        {
            // Rethrown after the finally block below has closed the folder and store.
            throw le;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            // additionalOptions is null only when the run stopped during validation or port
            // parsing, before any connection was attempted.
            if (additionalOptions != null)
            {
                Store store = additionalOptions.getStore();
                Folder folder = additionalOptions.getFolder();

                try
                {
                    if (folder != null && folder.isOpen())
                    {
                        // Closing with true expunges the messages flagged DELETED by
                        // removeMessage, so the deletions logged earlier take effect here. The
                        // folder and the store are closed in separate try blocks, so a failure
                        // closing the folder still lets the store close.
                        folder.close(true);
                        log.info("Polaczenie z folderem skrzynki pocztowej zamkniete");
                    }
                }
                catch (Exception e)
                {
                    log.error(e.getMessage(), e);
                }
                finally
                {
                    try
                    {
                        if (store != null)
                        {
                            store.close();
                            
                            log.info("Polaczenie ze skrzynka mailowa " + sEmail + " zamkniete");
                            clientLog.info("Polaczenie ze skrzynka mailowa " + sEmail + " zamkniete");
                        }
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * JavaMail calls this through the Session built in getMessages and receives the credentials
     * getMessages stored just before creating that Session.
     */
    public PasswordAuthentication getPasswordAuthentication()
    {
        log.trace("********** getPasswordAuthentication() **********");
        return authentication;
    }

    /**                            
     * Pobiera wiadomosci ze skrzynki
     * @param sEmail adres email skrzynki
     * @param sUser nazwa uzytkownika
     * @param sPassword haslo
     * @param iIncomingPort port email
     * @param sMailServer adres serwera poczty
     * @param sProtocol nazwa protokolu
     * @param sSSL czy bedzie nawiazywane polaczenane SSL
     * @param sNTLM czy uwierzytelnianie bedzie za pomoca NTLM
     */
    private List<Message> getMessages(String sEmail, String sUser,
                                                   String sPassword, int iIncomingPort, String sMailServer, String sProtocol,
                                                   String sSSL, String sNTLM, AdditionalOptions additionalOptions)
    {
        // As in checkMailbox, the password appears only as a name, never as a value.
        log.trace("********** getMessages(sEmail=" + sEmail + ", sUser=" + sUser +
                  ", sPassword" + ", iIncomingPort=" + String.valueOf(iIncomingPort) + ", mailServer=" + sMailServer +
                  ", sProtocol=" + sProtocol + ", sSSL=" + sSSL + ", sNTLM=" + sNTLM + ", " +
                  "AdditionalOptions) ******************");
        Message[] messages = null;
        Session session = null;
        URLName url = null;
        Store store = null;
        Folder folder = null;

        try
        {
            // Set both as a JVM-wide system property, which every Session in the process sees, and
            // in the session properties below.
            System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            Properties props = new Properties();

            // Example: protocol imap with SSL TRUE becomes imaps, and every property key below
            // then uses that name, as in mail.imaps.port. A name already ending in s is left
            // unchanged.
            if (StringUtils.equalsIgnoreCase(sSSL, "TRUE"))
            {
                if (!sProtocol.endsWith("s"))
                {
                    sProtocol = sProtocol + "s";
                }

                props.put("mail." + sProtocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            else
            {
                // Without SSL a plain socket factory is configured; STARTTLS is still requested
                // below.
                props.put("mail." + sProtocol + ".socketFactory.class", "javax.net.SocketFactory");
            }

            log.info("Pobieranie wiadomosci ze skrzynki mailowej " + sEmail + " za pomoca protokolu " + sProtocol);
            clientLog.info("Pobieranie wiadomosci ze skrzynki mailowej " + sEmail + " za pomoca protokolu " + sProtocol);
            // Must be set before Session.getInstance, because the Session calls back into this
            // object for the credentials.
            this.authentication = new PasswordAuthentication(sUser, sPassword);
            props.put("mail.store.protocol", sProtocol);
            // The port goes both to the protocol and to its socket factory, and connection and
            // read timeouts share Constants.CONNECT_TIMEOUT; starttls.enable is set for every
            // protocol.
            props.put("mail." + sProtocol + ".port", iIncomingPort);
            props.put("mail." + sProtocol + ".socketFactory.port", iIncomingPort);
            props.put("mail." + sProtocol + ".user", sUser);
            props.put("mail." + sProtocol + ".starttls.enable", "true");
            props.put("mail." + sProtocol + ".connectiontimeout", Constants.CONNECT_TIMEOUT);
            props.put("mail." + sProtocol + ".timeout", Constants.CONNECT_TIMEOUT);

            if (StringUtils.equalsIgnoreCase(sNTLM, "TRUE"))
            {
                // The NTLM switch only disables PLAIN authentication for the protocol; no other
                // NTLM setting is made here.
                props.put("mail." + sProtocol + ".auth.plain.disable", "true");
            }

            if (sProtocol.contains("pop3"))
            {
                // The test uses contains, so pop3 and pop3s both get this property.
                props.put("mail." + sProtocol + ".rsetbeforequit", "true");
            }

            props.put("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            // The URL carries host, port, user and password with an empty file part; the store is
            // built from it.
            url = new URLName(sProtocol, sMailServer,
                              iIncomingPort, "", sUser, sPassword);
            // Passing this as the Authenticator ties the Session to the authentication field set
            // above.
            session = Session.getInstance(props, this);
            session.setDebug(false);

            if (StringUtils.equalsIgnoreCase(sSSL, "TRUE"))
            {
            	log.info("Logowanie za pomoca SSL");
            	clientLog.info("Logowanie za pomoca SSL");

                // With SSL the store class is chosen by exact name, pop3s or imaps, after the s
                // suffix has been added above.
                if (sProtocol.compareTo("pop3s") == 0)
                {
                    store = new POP3SSLStore(session, url);
                }
                else if (sProtocol.compareTo("imaps") == 0)
                {
                    store = new IMAPSSLStore(session, url);
                }
            }
            else
            {
                // Without SSL the Session picks the provider from the URL's protocol.
                store = session.getStore(url);
            }

            store.connect();

            // An unconnected store gives an empty list without being stored in additionalOptions,
            // so the final block of checkMailbox has nothing to close.
            if (!store.isConnected())
            {
                log.warn("Nie polaczono ze skrzynka " + sEmail);
                return new ArrayList<Message>();
            }

            log.info("Polaczono ze skrzynka " + sEmail);
            // Only INBOX is read. Store and folder are saved into additionalOptions before the
            // folder is opened, so checkMailbox can close them even if a later step fails.
            folder = store.getFolder("INBOX");
            additionalOptions.setStore(store);
            additionalOptions.setFolder(folder);

            if (folder instanceof POP3Folder)
            {
                POP3Folder pop3folder = (POP3Folder)folder;
                // Opened read-write because removeMessage sets the DELETED flag and copyMessage
                // copies from this same folder.
                pop3folder.open(Folder.READ_WRITE);
                messages = pop3folder.getMessages();
            }
            else if (folder instanceof IMAPFolder)
            {
                IMAPFolder imapfolder = (IMAPFolder)folder;
                imapfolder.open(Folder.READ_WRITE);
                messages = imapfolder.getMessages();
            }

            // The unseen list is built for every fetch, but it is returned only when
            // CheckOnlyUnseenMessages is TRUE.
            List<Message> unreadMessages = new ArrayList<Message>();
            if (ArrayUtils.isNotEmpty(messages))
            {
                log.info("Ilosc wiadomosci pobranych ze skrzynki: " + messages.length);
                // All seen records are loaded once before the loop, not once per message.
                Set<SeenMails> readUids = SeenMailsManager.getReadMessages();
                for (Message message : messages)
                {
                    String messageUid = PlusEFakturaTools.getMessageUID(message);

                    //sprawdzanie czy wiadomosc byla juz sprawdzana
                    SeenMails mock = new SeenMails();
                    mock.setEmail(sEmail);
                    mock.setMessageUid(messageUid);

                    log.debug("Sprawdzanie przeczytanej wiadomosci dla adresu e-mail " + sEmail + " i UID " + messageUid);

                    // The probe carries only email and UID, so this membership test depends on how
                    // SeenMails defines equality and hashing.
                    if (!readUids.contains(mock))
                    {
                        unreadMessages.add(message);
                    }
                }
            }

            //sprawdza czy uzytkownik ma ustawiona opcje sprawdzania tylko nowych nieprzetworzonych wiadomosci
            if (StringUtils.equalsIgnoreCase(additionalOptions.getCheckOnlyUnseenMessage(), "TRUE"))
            {
                // Both branches return the same list; they differ only in what they log.
                if(unreadMessages.isEmpty())
                {
                    log.info("Brak nieprzeczytanych wiadomosci");
                    clientLog.info("Brak nieprzeczytanych wiadomosci");
                    return unreadMessages;
                }

                log.info("Zwracam tylko nieprzeczytane wiadomosci");
                clientLog.info("Zwracam tylko nieprzeczytane wiadomosci");
                return unreadMessages;
            }

            // Without CheckOnlyUnseenMessages every INBOX message is returned, seen or not, so
            // seen records prevent reprocessing only when that option is TRUE.
            return Arrays.asList(messages);
        }
        catch (Exception e)
        {
            // Any failure while connecting, opening or reading is logged, and the method falls
            // through to an empty list; checkMailbox then has nothing to process.
            log.error(e.getMessage(), e);
        }

        return new ArrayList<Message>();
    }

    /**
     * Usuwanie wiadomosci
     * @param message wiadomosc
     * @return true, jesli wiadomosc zostala usunieta, false - gdy w innym wypadku
     */
    private boolean removeMessage(Message message)
    {
        log.trace("********** removeMessage(Message) **************");

        try
        {
            // Only sets the DELETED flag; the message is removed when checkMailbox closes the
            // folder with expunge. The result is false only when setting the flag throws.
            message.setFlag(Flags.Flag.DELETED, true);
            return true;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        return false;
    }

    /**
     * Weryfikuje istnienie folderu i w razie czego go tworzy
     * @param sWhichMessages - slowo opisujace jakiego rodzaju wiadomosci beda w folderze
     * @param sFolder - nazwa folderu
     * @param sEmail - adres e-mail
     * @param additionalOptions - poleaczenie i wybrany domyslny folder
     * @return folder o podanej nazwie
     */
    public Folder verifyFolder(String sWhichMessages, String sFolder, String sEmail, AdditionalOptions additionalOptions)
    {
        // First looks the name up under the store's root folder and creates it there if missing.
        // If that creation fails, it retries relative to the open INBOX, using store.getFolder
        // when that lookup throws, and creates it there. The returned folder may still not exist,
        // and an exception before the first lookup returns null, so callers test for null and then
        // call exists().
        log.trace("************ verifyFolder(sWhichMessages=" + sWhichMessages + ", sFolder=" + sFolder + ", sEmail=" + sEmail + ") ************");
        Folder newFolder = null;
        Store store = null;
        Folder folder = null;

        try
        {
            /**
             * Weryfikacja lub tworzenie folderu do
             * kopiowania wiadomosci
             */
            log.info(sWhichMessages + " wiadomosci maja zostac skopiowane do folderu o nazwie " + sFolder + ". Weryfikacja folderu");
            store = additionalOptions.getStore();
            folder = additionalOptions.getFolder();
            // Example: for "Archive" this resolves the top-level folder Archive on the server, not
            // a subfolder of INBOX.
            newFolder = store.getDefaultFolder().getFolder(sFolder);

            if (!newFolder.exists())
            {
                log.info("Folder o nazwie " + sFolder + " nie istnieje na skrzynce mailowej o adresie " + sEmail);
                // HOLDS_MESSAGES is required because messages are later copied into this folder.
                boolean bCreated = newFolder.create(Folder.HOLDS_MESSAGES);

                if (!bCreated)
                {
                    try
                    {
                        // Second attempt: the same name under INBOX, for servers that do not allow
                        // folders at the root.
                        newFolder = folder.getFolder(sFolder);
                    }
                    catch (Exception e)
                    {
                        newFolder = store.getFolder(sFolder);
                    }

                    // The second lookup may already exist, in which case it is returned without
                    // creating anything.
                    if (!newFolder.exists())
                    {
                        bCreated = newFolder.create(Folder.HOLDS_MESSAGES);

                        if (bCreated)
                        {
                            log.info("Stworzono folder o nazwie " + sFolder);
                        }
                        else
                        {
                            log.info("Nie udalo sie stworzyc folderu o nazwie " + sFolder);
                        }
                    }
                    else
                    {
                        log.info("Folder o nazwie " + sFolder + " istnieje juz na skrzynce mailowej o adresie " + sEmail);
                    }
                }
                else
                {
                    log.info("Stworzono folder o nazwie " + sFolder);
                }
            }
            else
            {
                log.info("Folder o nazwie " + sFolder + " istnieje juz na skrzynce mailowej o adresie " + sEmail);
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        return newFolder;
    }

    /**
     * Kopiuje wiadomosc do nowego folderu
     * @param message - wiadomosc
     * @param toFolder - folder docelowy
     * @return true, jesli operacja sie powiodla, false - w innym wypadku
     */
    public static boolean copyMessage(Message message, Folder toFolder, AdditionalOptions additionalOptions)
    {
        // Copies through the INBOX held in additionalOptions, which is open from getMessages, so
        // the message must come from that folder. The source message stays in place, and any
        // exception gives false.
        log.trace("************ copyMessage(Message, Folder) ************");
        boolean bResult = false;
        Folder folder = null;

        try
        {
            folder = additionalOptions.getFolder();
            Message[] messages =
            {
                message
            };
            // A single-element array is needed because copyMessages takes a batch.
            folder.copyMessages(messages, toFolder);
            bResult = true;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }

        return bResult;
    }

    /**
     * Tworzy sekwencje globalna dla Message-ID, jesli nie istnieje
     * @throws Exception  
     */
    private void createSequenceForMessageId() throws Exception
    {
    	// Checks for the sequence named Constants.MESSAGE_ID_SEQUENCE_NAME with a
    	// database-specific query and creates it when the query returns no rows. Errors are logged
    	// and rethrown to checkMailbox, where they skip the fetch for the whole run.
    	String sequenceExistenceQuery = null;
    	String sequenceCreationQuery = null;
    	Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;
    	
    	try
    	{
    		sequenceExistenceQuery = NativeDatabase.getImplementation().getSequenceExistsQuery(Constants.MESSAGE_ID_SEQUENCE_NAME);
    		boolean sequenceExists = false;
    		connection = DBUtils.connectToDB();
    		statement = connection.createStatement();
    		resultSet = statement.executeQuery(sequenceExistenceQuery);
    		
    		// Any returned row counts as the sequence existing; the row contents are not read.
    		while (resultSet.next())
    		{
    			sequenceExists = true;
    		}
    	
    		if (!sequenceExists)
    		{
    			// Built by the same database-specific implementation as the existence query, with
    			// the arguments 1 and 1.
    			sequenceCreationQuery = NativeDatabase.getImplementation().getCreateSequenceQuery(Constants.MESSAGE_ID_SEQUENCE_NAME, 1, 1);
    			// The creation runs as a one-statement batch on the same Statement that ran the
    			// existence query.
    			statement.addBatch(sequenceCreationQuery);
    			statement.executeBatch();
    		}
    	}
    	catch (Exception e)
    	{
    		log.error(e.getMessage(), e);
    		throw e;
    	}
    	finally
    	{
			try
			{
				// Closing errors are only logged, so they never replace an exception already
				// rethrown from the catch above; the connection is closed through DBUtils after
				// the statement.
				if (statement != null && !statement.isClosed())
				{
					statement.close();
				}
				
				DBUtils.closeConnection(connection);
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
    }
}
