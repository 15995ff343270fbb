package com.sri.oaa2.icl;

/** Stand-in for the OAA 2 library: an integer term. */
public class IclInt extends IclTerm {

    private final int value;

    public IclInt(int value) {
        this.value=value;
    }

    public int toInt() {
        return value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
