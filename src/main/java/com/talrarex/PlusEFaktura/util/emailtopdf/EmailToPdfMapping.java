/*
 * A placeholder-to-value map keyed by each EmailProperty's name string rather than by the enum
 * constant.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.util.HashMap;

public class EmailToPdfMapping extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /**
     * Adding the same property again overwrites the earlier value.
     */
    public void addValue(EmailProperty emailProperty, String value) {
        this.put(emailProperty.getName(), value);
    }

}
