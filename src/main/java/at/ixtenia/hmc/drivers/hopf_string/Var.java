package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.tools.utilities.Errors;

/**
 * Var <- Var name + Var value<br>
 * we alway send just strings, no need of a parser per default
 */
public class Var {
    public final String name;
    public final String value;

    public Var(String name, String value) {
        this.name = name;
        this.value = value;
        // Both parts are checked only after assignment; a null still fails the assertion before
        // the object can be used.
        Errors._assert(name != null && value != null);
    }

    public String toString() {
        return "Var name: \"" + name + "\", value: \"" + value + "\"";
    }
}
