package com.sri.oaa2.icl;

/** Stand-in for the OAA 2 library: an unbound variable, as the parser reads it. */
public class IclVar extends IclTerm {

    private final String name;

    public IclVar(String name) {
        this.name=name;
    }

    public String toString() {
        return name;
    }
}
