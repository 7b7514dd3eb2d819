/*
 * Cleans a docx4j XML part so that text placeholders can be found by variable replacement. prepare
 * first visits the part with DocxTemplateFixer, then finds proofing-error marks, bookmark starts
 * and bookmark ends by XPath and detaches each one from its parent's content list. Finally it
 * walks every paragraph with docx4j's VariablePrepare paragraph visitor. The removals run before
 * that walk so the walk sees runs no longer separated by this markup.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.collections.CollectionUtils;
import org.docx4j.TraversalUtil;
import org.docx4j.model.datastorage.migration.VariablePrepare;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ProofErr;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * <b>VariablesPreparatorImpl</b> intended to prepare variables in DOCX template to perform replacing operation into the file.
 * Removes {@link org.docx4j.wml.ProofErr}, {@link org.docx4j.wml.CTBookmark}, {@link org.docx4j.wml.CTMarkupRange} elements during processing DOCX template.
 *
 */
public class VariablesPreparatorImpl implements VariablesPreparator {

    private static final String PROOF_ERR_X_PATH = "//w:proofErr";
    private static final String BOOKMARK_START_X_PATH = "//w:bookmarkStart";
    private static final String BOOKMARK_END_X_PATH = "//w:bookmarkEnd";

    @Override
    public <T> void prepare(JaxbXmlPartXPathAware<T> part) {
        TraversalUtil.visit(part, new DocxTemplateFixer());

        removeProofErr(part);
        removeBookmarkStart(part);
        removeBookmarkEnd(part);

        // Must stay last: it works on the paragraphs left after the markup is removed, rejoining
        // runs so that a placeholder split across them becomes one piece of text.
        walkElementsByParagraph(part);
    }

    // removes all <w:proofErr> elements so that they do not split variable placeholders
    private <T> void removeProofErr(JaxbXmlPartXPathAware<T> part) {
        List<Object> proofErrNodes = getNodes(part, PROOF_ERR_X_PATH);
        if (CollectionUtils.isNotEmpty(proofErrNodes)) {
            for (Object proofErrNode : proofErrNodes) {
                if (proofErrNode instanceof ProofErr) {
                    ProofErr proofErr = (ProofErr) proofErrNode;
                    removeItselfFromParent(proofErr);
                }
            }
        }
    }

    private <T> void removeBookmarkStart(JaxbXmlPartXPathAware<T> part) {
        // The loop iterates the query result, not the parent's content list, so removing nodes
        // from their parents does not disturb the iteration.
        List<Object> bookmarkStartElementsNodes = getNodes(part, BOOKMARK_START_X_PATH);
        if (CollectionUtils.isNotEmpty(bookmarkStartElementsNodes)) {
            for (Object bookmarkStartElementsNode : bookmarkStartElementsNodes) {
                if (isBookmarkStartElement(bookmarkStartElementsNode)) {
                    CTBookmark bookmarkStartElement = getBookmarkStartElement(bookmarkStartElementsNode);
                    // The bookmark reports its own parent, but the node removed from that parent
                    // is the JAXBElement wrapper returned by the query.
                    Object bookmarkParent = bookmarkStartElement.getParent();

                    removeChildFromParent(bookmarkParent, bookmarkStartElementsNode);
                }
            }
        }
    }

    private boolean isBookmarkStartElement(Object obj) {
        boolean isBookmarkStartElement = false;
        // Only JAXBElement wrappers whose value is a CTBookmark qualify; a bare object or another
        // wrapped type is skipped by the caller.
        if ((obj instanceof JAXBElement) && (((JAXBElement) obj).getValue() instanceof CTBookmark)) {
            isBookmarkStartElement = true;
        }
        return isBookmarkStartElement;
    }

    private CTBookmark getBookmarkStartElement(Object obj) {
        JAXBElement jaxbElement = (JAXBElement) obj;
        CTBookmark ctBookmark = (CTBookmark) jaxbElement.getValue();
        return ctBookmark;
    }

    private <T> void removeBookmarkEnd(JaxbXmlPartXPathAware<T> part) {
        List<Object> bookmarkEndElementsNodes = getNodes(part, BOOKMARK_END_X_PATH);
        if (CollectionUtils.isNotEmpty(bookmarkEndElementsNodes)) {
            for (Object bookmarkEndElementsNode : bookmarkEndElementsNodes) {
                if (isBookmarkEndElement(bookmarkEndElementsNode)) {
                    CTMarkupRange bookmarkEndElement = getBookmarkEndElement(bookmarkEndElementsNode);
                    Object bookmarkParent = bookmarkEndElement.getParent();

                    removeChildFromParent(bookmarkParent, bookmarkEndElementsNode);
                }
            }
        }
    }

    private boolean isBookmarkEndElement(Object obj) {
        boolean isBookmarkEndElement = false;
        // The XPath query already limits the input to bookmark-end nodes, so this check only
        // confirms the wrapper and its value type before the cast.
        if ((obj instanceof JAXBElement) && (((JAXBElement) obj).getValue() instanceof CTMarkupRange)) {
            isBookmarkEndElement = true;
        }
        return isBookmarkEndElement;
    }

    private CTMarkupRange getBookmarkEndElement(Object obj) {
        JAXBElement jaxbElement = (JAXBElement) obj;
        CTMarkupRange ctMarkupRange = (CTMarkupRange) jaxbElement.getValue();
        return ctMarkupRange;
    }

    private <T> List<Object> getNodes(JaxbXmlPartXPathAware<T> part, String xpath) {
        List<Object> nodes;
        try {
            // On any lookup failure the method returns an empty list, so the matching removal step
            // does nothing rather than aborting prepare.
            nodes = part.getJAXBNodesViaXPath(xpath, false);
        } catch (Exception exception) {
            nodes = new ArrayList<Object>();
        }
        return nodes;
    }

    private boolean removeItselfFromParent(Child child) {
        Object parent = child.getParent();

        // Used for proof-error marks, which the query returns unwrapped, so the object itself is
        // what gets removed.
        return removeChildFromParent(parent, child);
    }

    private boolean removeChildFromParent(Object parent, Object child) {
        boolean removed = false;
        // A null parent or one that is not a ContentAccessor leaves the element in place and
        // returns false; otherwise only the first matching entry is dropped from the content list.
        if (parent instanceof ContentAccessor) {
            ContentAccessor contentAccessor = (ContentAccessor) parent;
            removed = contentAccessor.getContent().remove(child);
        }

        return removed;
    }

    private <T> void walkElementsByParagraph(JaxbXmlPartXPathAware<T> part) {
        SingleTraversalUtilVisitorCallback paragraphCallback = new SingleTraversalUtilVisitorCallback(
                new VariablePrepare.TraversalUtilParagraphVisitor());
        paragraphCallback.walkJAXBElements(part);
    }
}
