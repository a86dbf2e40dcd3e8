package io.presage.model;

/** Stand-in for a Presage ad parameter: a name and its value. */
public class Parameter {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
