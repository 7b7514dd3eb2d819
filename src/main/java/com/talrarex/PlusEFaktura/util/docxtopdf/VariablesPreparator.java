package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;

/**
 * <b>VariablesPreparator</b> should be used to prepare variables in DOCX template to perform replacing operation into the file.
 *
 */
public interface VariablesPreparator {
    /**
     * Changes the part in place so that later variable replacement can find placeholders.
     */
    public <T> void prepare(JaxbXmlPartXPathAware<T> part);
}
