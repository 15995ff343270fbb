package com.sri.oaa2.icl;

import java.util.Arrays;

/** Stand-in for the OAA 2 library: a compound term functor(args). */
public class IclStruct extends IclTerm {

    private final String functor;

    public IclStruct(String functor, IclTerm[] args) {
        this.functor=functor;
        terms.addAll(Arrays.asList(args));
    }

    public String getFunctor() {
        return functor;
    }

    public String toString() {
        return new IclStr(functor)+join("(", ")");
    }
}
