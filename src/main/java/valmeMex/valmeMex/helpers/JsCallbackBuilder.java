/*
 * Assembles a Javascript call expression from a callback's source and its arguments, in the order
 * they were inserted.
 */
package valmeMex.valmeMex.helpers;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a call of a Javascript callback, such as <code>function(hasInternet){}</code>, with the
 * inserted parameters in order.
 */
public class JsCallbackBuilder {

    private final String callback;
    private final List<String> parameters = new ArrayList<>();

    public JsCallbackBuilder(String callback) {
        this.callback = callback;
    }

    public JsCallbackBuilder insertStringParameter(String parameter) {
        // The parameter is escaped and then single-quoted, so for example it's becomes 'it\'s'.
        parameters.add("'" + StringEscapeUtils.escapeEcmaScript(parameter) + "'");
        return this;
    }

    public JsCallbackBuilder insertBooleanParameter(boolean parameter) {
        parameters.add(String.valueOf(parameter));
        return this;
    }

    @Override
    public String toString() {
        // The parentheses let a function expression be called directly, as in
        // (function(a,b){})('x', true), and with no parameters the result ends in ().
        return "(" + callback + ")(" + String.join(", ", parameters) + ")";
    }
}
