package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.util.List;

import org.docx4j.TraversalUtil;

/**
 * Traversal callback that currently leaves the visited elements unchanged.
 *
 */
public class DocxTemplateFixer extends TraversalUtil.CallbackImpl {

    /**
     * Returns null for every element and changes nothing in the visited tree.
     */
    public List<Object> apply(Object o) {
        return null;
    }
}
