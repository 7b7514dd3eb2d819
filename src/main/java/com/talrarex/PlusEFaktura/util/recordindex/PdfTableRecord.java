/*
 * Holds the text lines of one table record; reset empties it so the same instance can gather the
 * next record.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

import java.util.ArrayList;

public class PdfTableRecord extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public void addLine(String line) {
        add(line);
    }

    public boolean hasLines() {
        return !isEmpty();
    }

    public void reset() {
        clear();
    }

}
