/*
 * Applies a named ValueFunction to one string value. evaluate maps the name to a
 * ValueFunctionType, checks the parameter count and dispatches to one helper per type. Any
 * exception from lookup, validation or a helper is logged and the input value is returned
 * unchanged. The unknown type also returns the value unchanged, so a failing function leaves the
 * value as it was.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ValueFunctionEvaluator {

    public static Logger log = Logger.getLogger(ValueFunctionEvaluator.class);

    public static String evaluate(String value, ValueFunction valueFunction) {
        try {
            // An unrecognised name gives unknown, whose count of 0 makes validation throw if
            // parameters were given; either the default branch or the catch then returns the value
            // unchanged.
            ValueFunctionType type = ValueFunctionType.getByName(valueFunction.getName());
            List<String> parameters = valueFunction.getParameters();

            validateParameters(type, parameters);

            switch (type) {
                case addPrefix:
                    return addPrefix(value, parameters);
                case addPostfix:
                    return addPostfix(value, parameters);
                case customFunction:
                    return customFunction(value, parameters);
                case formatAmount:
                    return formatAmount(value, parameters);
                case formatDateTime:
                    return formatDateTime(value, parameters);
                case removeCharacters:
                    return removeCharacters(value, parameters);
                case replaceCharacters:
                    return replaceCharacters(value, parameters);
                case skipEmptyTableValue:
                    return skipEmptyTableValue(value);
                case transformUnit:
                    return transformUnit(value);
                default:
                    break;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return value;
    }

    /**
     * Types whose count is Integer.MAX_VALUE take any number of parameters and are not checked; a
     * null parameter list counts as 0.
     */
    private static void validateParameters(ValueFunctionType type, List<String> parameters) {
        if (hasSpecifiedNoOfParameters(type)) {
            if (type.getNoOfParameters() != CollectionUtils.size(parameters)) {
                throw new IllegalArgumentException("Niezgodnosc liczby parametrow funkcji " + type.name());
            }
        }
    }

    private static boolean hasSpecifiedNoOfParameters(ValueFunctionType type) {
        if (type.getNoOfParameters() != Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    private static String addPrefix(String value, List<String> parameters) {
        String prefix = parameters.get(0);
        StringBuilder newValue = new StringBuilder();
        newValue.append(prefix);
        newValue.append(value);
        return newValue.toString();
    }

    /**
     * Parameters are a class name, then the name of a method taking (String, List), then any extra
     * arguments passed as that List; for [C, m, a, b] the call is C.m(value, [a, b]). A method
     * that is not public static or does not return String leaves the value unchanged, while an
     * unknown class or method throws and evaluate returns the value.
     */
    private static String customFunction(String value, List<String> parameters) throws Exception {
        int minSize = 2;
        if (CollectionUtils.size(parameters) >= minSize) {
            String className = parameters.get(0);
            String methodName = parameters.get(1);
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, String.class, List.class);

            int modifiers = method.getModifiers();
            Class<?> returnType = method.getReturnType();

            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && returnType != null && returnType.equals(String.class)) {
                List<String> subparameters = parameters.subList(minSize, CollectionUtils.size(parameters));
                return (String) method.invoke(null, value, subparameters);
            } else {
                return value;
            }
        } else {
            throw new IllegalArgumentException("Zbyt mala liczba parametrow funkcji customFunction");
        }
    }

    private static String addPostfix(String value, List<String> parameters) {
        String postfix = parameters.get(0);
        StringBuilder newValue = new StringBuilder();
        newValue.append(value);
        newValue.append(postfix);
        return newValue.toString();
    }

    private static String formatAmount(String value, List<String> parameters) {
        // The value must be decimal number text such as 1234.5, otherwise BigDecimal throws. It is
        // formatted via double using the default locale's symbols, so #,##0.00 gives 1,234.50
        // under an English locale.
        BigDecimal decimal = new BigDecimal(value);
        String pattern = parameters.get(0);
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        return decimalFormat.format(decimal.doubleValue());
    }

    /**
     * The value is parsed with the first pattern and written with the second, both in the default
     * time zone and locale. Parsing is lenient and may ignore text after the match.
     */
    private static String formatDateTime(String value, List<String> parameters) throws ParseException {
        String fromPattern = parameters.get(0);
        String toPattern = parameters.get(1);
        DateFormat fromDateFormat = new SimpleDateFormat(fromPattern);
        Date date = fromDateFormat.parse(value);

        DateFormat toDateFormat = new SimpleDateFormat(toPattern);
        return toDateFormat.format(date);
    }

    /**
     * Each parameter is removed as a whole substring wherever it occurs, in parameter order; with
     * no parameters the value is returned as is.
     */
    private static String removeCharacters(String value, List<String> parameters) {
        if (CollectionUtils.isNotEmpty(parameters)) {
            for (String parameter : parameters) {
                value = StringUtils.remove(value, parameter);
            }
        }
        return value;
    }

    /**
     * Every occurrence of the first parameter is replaced by the second.
     */
    private static String replaceCharacters(String value, List<String> parameters) {
        String search = parameters.get(0);
        String replacement = parameters.get(1);
        return StringUtils.replace(value, search, replacement);
    }

    /**
     * Null or empty values become the table skip marker; other values pass through.
     */
    private static String skipEmptyTableValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return EdiToPdfConstants.TABLE_TEXT_TO_SKIP;
        }
        return value;
    }

    private static String transformUnit(String value) {
        return EdiUnit.getNameByCode(value);
    }

}
