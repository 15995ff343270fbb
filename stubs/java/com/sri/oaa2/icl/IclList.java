package com.sri.oaa2.icl;

/** Stand-in for the OAA 2 library: a list term. */
public class IclList extends IclTerm {

    public void add(IclTerm t) {
        terms.add(t);
    }

    public String toString() {
        return join("[", "]");
    }
}
