/*
 * Turns an HTML email part into UTF-8 XHTML text in three passes. First the part's bytes are read
 * and decoded as UTF-8. Next, each font element's attributes are copied as inline style onto its
 * nearest enclosing paragraph, and a paragraph is created when there is none. Finally JTidy
 * rewrites the result as XHTML. Each pass takes and returns a whole HTML string, so extract alone
 * fixes the order, and no state is kept between calls.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.Workaround;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.tidy.Configuration;
import org.w3c.tidy.Tidy;

public class HtmlPartExtractorImpl implements HtmlPartExtractor {
    
    private static final String FONT_TAG = "font";
    private static final String PARAGRAPH_TAG = "p";
    private static final String STYLE_ATTRIBUTE_NAME = "style";
    
    public String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
        String html = getRawHtml(part, additionalOptions);
        html = convertStyles(html);
        html = tidy(html);
        return html;
    }

    private String getRawHtml(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
        byte[] bytes = null;
        
        try {
            bytes = IOUtils.toByteArray(part.getInputStream());
        } catch (ArrayIndexOutOfBoundsException exception) {
            Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
            bytes = IOUtils.toByteArray(part.getInputStream());
        }
        
        return new String(bytes, "UTF-8");
    }

    private String convertStyles(String html) {
        Document document = Jsoup.parse(html);
        
        // Only the paragraph gains styles; the font element and its attributes stay in place.
        // Several font elements under one paragraph add to the same style attribute, in document
        // order.
        for (Element fontTag : document.getElementsByTag(FONT_TAG)) {
            Element parent = getOrCreateParent(fontTag, PARAGRAPH_TAG);
            rewriteElementStyleAttribute(fontTag, parent);
        }
        
        return document.html();
    }

    /**
     * Ancestors are searched nearest first, and the first whose tag matches case-insensitively is
     * returned. When none matches, the element is wrapped in a new empty element of that tag,
     * which takes the element's old place and is returned.
     */
    private Element getOrCreateParent(Element element, String tagName) {
        Element parent = null;
        
        for (Element ancestor : element.parents()) {
            if (StringUtils.equalsIgnoreCase(ancestor.tagName(), tagName)) {
                parent = ancestor;
                break;
            }
        }
        
        if (parent == null) {
            String newElementHtml = buildNewElementHtml(tagName);
            element.wrap(newElementHtml);
            parent = element.parent();
        }
        
        return parent;
    }

    private String buildNewElementHtml(String tagName) {
        StringBuilder html = new StringBuilder();
        html.append("<");
        html.append(tagName);
        html.append(">");
        html.append("</");
        html.append(tagName);
        html.append(">");
        
        return html.toString();
    }

    private void rewriteElementStyleAttribute(Element from, Element to) {
        List<String> style = new ArrayList<String>();
        
        // Every attribute becomes "name: value;" and these are joined with no separator, so font
        // color="red" size="3" gives "color: red;size: 3;".
        for (Attribute attribute : from.attributes()) {
            style.add(buildStyleProperty(attribute));
        }
        
        setElementAttribute(to, STYLE_ATTRIBUTE_NAME, StringUtils.join(style, ""));
    }

    private String buildStyleProperty(Attribute attribute) {
        StringBuilder property = new StringBuilder();
        property.append(attribute.getKey());
        property.append(": ");
        property.append(attribute.getValue());
        property.append(";");
        
        return property.toString();
    }

    private void setElementAttribute(Element element, String attributeName, String attributeValue) {
        String initialStyle = element.attr(attributeName);
        
        // A blank existing value is replaced; otherwise the new text follows it after a space,
        // e.g. "margin: 0;" becomes "margin: 0; color: red;".
        if (StringUtils.isBlank(initialStyle)) {
            element.attr(attributeName, attributeValue);
        } else {
            element.attr(attributeName, buildAttributeValue(initialStyle, attributeValue));
        }
    }

    private String buildAttributeValue(String initialValue, String newValue) {
        StringBuilder value = new StringBuilder();
        value.append(initialValue);
        value.append(" ");
        value.append(newValue);
        
        return value.toString();
    }

    private String tidy(String html) throws IOException {
        InputStream inputStream = null;
        
        try {
            // The string is encoded as UTF-8 to match the encoding set on the Tidy instance, and
            // the output bytes are decoded the same way. The input stream is closed quietly in
            // finally; the byte-array output needs no closing.
            inputStream = IOUtils.toInputStream(html, "UTF-8");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Tidy tidy = buildTidy();
            tidy.parse(inputStream, outputStream);
            byte[] bytes = outputStream.toByteArray();
            return new String(bytes, Charset.forName("UTF-8"));
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private Tidy buildTidy() {
        Tidy tidy = new Tidy();
        tidy.setXHTML(true);
        tidy.setShowWarnings(false);
        tidy.setCharEncoding(Configuration.UTF8);
        tidy.setConfigurationFromProps(buildTidyProperties());
        return tidy;
    }

    private Properties buildTidyProperties() {
        Properties properties = new Properties();
        // These names are declared to JTidy as block-level tags, so HTML5 elements and o:p
        // elements are handled as known tags.
        properties.setProperty("new-blocklevel-tags", "article aside bdi details dialog figcaption figure footer header hgroup main mark menuitem meter nav progress rp rt ruby section summary time wbr o:p");
        return properties;
    }

}
