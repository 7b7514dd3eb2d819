/*
 * Holds the only action value; Attachment keeps it as text in actionType.
 */
package com.talrarex.PlusEFaktura.util.attachment;

/**
 * What an attachment-handling rule does with a recognised attachment: archives it into the
 * document class named by the rule.
 */
public enum ActionTypes {

	ADDTODOCCLASS
}
