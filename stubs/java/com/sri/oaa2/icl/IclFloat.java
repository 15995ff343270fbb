package com.sri.oaa2.icl;

/** Stand-in for the OAA 2 library: a floating point term. */
public class IclFloat extends IclTerm {

    private final double value;

    public IclFloat(double value) {
        this.value=value;
    }

    public String toString() {
        return Double.toString(value);
    }
}
