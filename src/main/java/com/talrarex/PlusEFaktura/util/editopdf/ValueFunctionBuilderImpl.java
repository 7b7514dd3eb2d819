/*
 * Parses call text such as name(p1,p2) into a ValueFunction. The name is the text before the first
 * opening parenthesis. The parameters are the comma-separated text between that parenthesis and
 * the last closing one, where a backslash before a comma keeps it inside one parameter.
 */
package com.talrarex.PlusEFaktura.util.editopdf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ValueFunctionBuilderImpl implements ValueFunctionBuilder {

    private static final String PARAMETERS_PREFIX = "(";
    private static final String PARAMETERS_POSTFIX = ")";
    private static final String PARAMETERS_SEPARATOR_ESCAPE = "\\,";
    private static final String PARAMETERS_SEPARATOR_REPLACEMENT = "@PARAMETERS_SEPARATOR_REPLACEMENT@";
    private static final String PARAMETERS_SEPARATOR = ",";

    @Override
    public ValueFunction build(String function) {

        ValueFunction valueFunction = new ValueFunction();

        valueFunction.setName(buildName(function));
        valueFunction.setParameters(buildParameters(function));

        return valueFunction;

    }

    private String buildName(String function) {
        // Text with no ( is taken whole as the name.
        return StringUtils.substringBefore(function, PARAMETERS_PREFIX);
    }

    private List<String> buildParameters(String function) {
        List<String> parameters = new ArrayList<>();
        String parametersDefinition = buildParametersDefinition(function);
        // Text with no ( or with empty parentheses gives an empty parameter list.
        if (StringUtils.isNotEmpty(parametersDefinition)) {
            // Limit -1 keeps empty parameters, so f(a,) gives a and an empty string; parameters
            // are not trimmed, so f(a, b) gives a and " b".
            for (String parameterDefinition : parametersDefinition.split(PARAMETERS_SEPARATOR, -1)) {
                parameters.add(buildParameter(parameterDefinition));
            }
        }

        return parameters;
    }

    // escaped commas are masked so they stay inside a single parameter
    private String buildParametersDefinition(String function) {
        // For replaceCharacters(x\,y,z) this yields x@PARAMETERS_SEPARATOR_REPLACEMENT@y,z, which
        // later splits into x,y and z.
        String part = StringUtils.substringAfter(function, PARAMETERS_PREFIX);
        part = StringUtils.substringBeforeLast(part, PARAMETERS_POSTFIX);
        return StringUtils.replace(part, PARAMETERS_SEPARATOR_ESCAPE, PARAMETERS_SEPARATOR_REPLACEMENT);
    }

    private String buildParameter(String parameterDefinition) {
        return StringUtils.replace(parameterDefinition, PARAMETERS_SEPARATOR_REPLACEMENT, PARAMETERS_SEPARATOR);
    }

}
