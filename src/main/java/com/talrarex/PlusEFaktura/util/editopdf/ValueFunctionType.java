/*
 * Lists the value functions evaluate supports with the exact parameter count each needs;
 * Integer.MAX_VALUE marks a variable count that is not validated, and unknown stands for any
 * unmatched name.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

public enum ValueFunctionType {

    addPrefix(1),
    addPostfix(1),
    customFunction(Integer.MAX_VALUE),
    formatAmount(1),
    formatDateTime(2),
    removeCharacters(Integer.MAX_VALUE),
    replaceCharacters(2),
    skipEmptyTableValue(0),
    transformUnit(0),
    unknown(0);

    private int noOfParameters;

    private ValueFunctionType(int noOfParameters) {
        this.noOfParameters = noOfParameters;
    }

    public int getNoOfParameters() {
        return noOfParameters;
    }

    /**
     * valueOf is case-sensitive and throws for unmatched or null names; both cases map to unknown
     * here.
     */
    public static ValueFunctionType getByName(String name) {
        try {
            return ValueFunctionType.valueOf(name);
        } catch (Exception e) {
            return ValueFunctionType.unknown;
        }
    }

}
