/*
 * Lists the record reductions, each tied to the display name by which callers choose it.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

public enum RecordFormatAction {
    
    ADD_LINES("Add lines"),
    MAX_VALUE("Max value"),
    MIN_VALUE("Min value"),
    JOIN_LINES("Join lines");

    private String name;

    private RecordFormatAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Matching is exact and case-sensitive; null, or any unlisted name such as "add lines", gives
     * JOIN_LINES.
     */
    public static RecordFormatAction getByName(String name) {
        if (name == null) {
            return JOIN_LINES;
        }
        
        for (RecordFormatAction recordFormatAction : RecordFormatAction.values()) {
            if (recordFormatAction.getName().compareTo(name) == 0) {
                return recordFormatAction;
            }
        }
        
        return JOIN_LINES;
    }

}
