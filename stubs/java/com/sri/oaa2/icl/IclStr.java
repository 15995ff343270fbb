package com.sri.oaa2.icl;

/** Stand-in for the OAA 2 library: an atom, written 'quoted' unless it is a plain lower case name. */
public class IclStr extends IclTerm {

    private final String value;

    public IclStr(String value) {
        this.value=value;
    }

    public String toString() {
        return value.matches("[a-z][A-Za-z0-9_]*") ? value : "'"+value.replace("'", "''")+"'";
    }
}
