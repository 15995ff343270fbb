package com.sri.oaa2.icl;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OAA 2 library (no registry serves it): the base of the ICL terms. Lists and structs
 * hold their elements here; toString writes the text that IclUtils.icl reads back.
 */
public abstract class IclTerm {

    final List<IclTerm> terms=new ArrayList<>();

    public boolean isStruct() {
        return this instanceof IclStruct;
    }

    public boolean isInt() {
        return this instanceof IclInt;
    }

    public boolean isList() {
        return this instanceof IclList;
    }

    public int size() {
        return terms.size();
    }

    public IclTerm getTerm(int i) {
        return terms.get(i);
    }

    String join(String open, String close) {
        StringBuilder b=new StringBuilder(open);
        for (int i=0; i<terms.size(); ++i)
            b.append(i==0 ? "" : ",").append(terms.get(i));
        return b.append(close).toString();
    }
}
