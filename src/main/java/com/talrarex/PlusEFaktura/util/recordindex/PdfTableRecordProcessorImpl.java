/*
 * Reduces a record's lines to one string. The action name picks summing, maximum, minimum or
 * joining with spaces, and an unknown or null name falls back to joining. The numeric actions turn
 * commas into dots and drop spaces before parsing, skip lines that still fail to parse, and return
 * the number in Double.toString form.
 */
package com.talrarex.PlusEFaktura.util.recordindex;

import java.math.BigDecimal;

public class PdfTableRecordProcessorImpl implements PdfTableRecordProcessor {

    public String process(PdfTableRecord record, String recordFormatAction) {
        switch (RecordFormatAction.getByName(recordFormatAction)) {
        case ADD_LINES:
            return addLines(record);
        case MAX_VALUE:
            return maxValue(record);
        case MIN_VALUE:
            return minValue(record);
        default:
            return joinLines(record);
        }
    }

    private String addLines(PdfTableRecord record) {
        double result = 0;

        for (String line: record) {
            try {
                // E.g. "1 234,50" becomes "1234.50"; an empty record, or one with no parsable
                // line, gives "0.0".
                String number = line.replaceAll(",", ".").replaceAll(" ", "");
                double elementValue = new BigDecimal(number).doubleValue();
                result = add(result, elementValue);
            } catch (Exception exception) {
                // Lines that are not numbers are skipped
            }
        }

        return String.valueOf(result);
    }

    private double add(double element1, double element2) {
        // Each step adds through BigDecimal built from the doubles' canonical strings, so 0.1 plus
        // 0.2 gives 0.3 rather than 0.30000000000000004.
        return BigDecimal.valueOf(element1).add(BigDecimal.valueOf(element2)).doubleValue();
    }

    private String maxValue(PdfTableRecord record) {
        // With no parsable line the result stays at -Double.MAX_VALUE and is returned as
        // "-1.7976931348623157E308".
        double result = -Double.MAX_VALUE;

        for (String line : record) {
            try {
                line = line.replaceAll(",", ".").replaceAll(" ", "");
                double number = Double.valueOf(line);
                
                if (number > result) {
                    result = number;
                }
            } catch (Exception exception) {
                // Lines that are not numbers are skipped
            }
        }

        return String.valueOf(result);
    }

    private String minValue(PdfTableRecord record) {
        // Likewise, an empty or wholly non-numeric record yields "1.7976931348623157E308".
        double result = Double.MAX_VALUE;

        for (String line : record) {
            try {
                line = line.replaceAll(",", ".").replaceAll(" ", "");
                double number = Double.valueOf(line);
                
                if (number < result) {
                    result = number;
                }
            } catch (Exception exception) {
                // Lines that are not numbers are skipped
            }
        }

        return String.valueOf(result);
    }

    private String joinLines(PdfTableRecord record) {
        StringBuilder result = new StringBuilder();
        int counter = 1;
        
        for (String line : record) {
            result.append(line);
            
            // A space goes only between lines, so ["A", "B"] gives "A B" and an empty record gives
            // "".
            if (counter < record.size()) {
                result.append(" ");
            }
            
            counter++;
        }
        
        return result.toString();
    }
}
