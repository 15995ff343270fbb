/*
 * Parses ICL text by recursive descent over one string with a shared cursor, pos: term picks a
 * list, quoted atom, number, variable or atom by the next non-space character, and icl rejects any
 * text left over.
 */
package com.sri.oaa2.icl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OAA 2 library: icl parses the text that IclTerm.toString writes: atoms and 'quoted'
 * strings, integers, floats, Variables, [lists] and f(args).
 */
public class IclUtils {

    private static final Pattern NUMBER=Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

    private static final Pattern NAME=Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final String text;

    private int pos=0;

    private IclUtils(String text) {
        this.text=text;
    }

    public static IclTerm icl(String text) {
        IclUtils parser=new IclUtils(text);
        IclTerm t=parser.term();
        if (parser.peek()!=0) throw parser.error();
        return t;
    }

    private IclTerm term() {
        char c=peek();
        if (c=='[') {
            ++pos;
            IclList list=new IclList();
            if (peek()==']') {
                ++pos;
                return list;
            }
            return items(list, ']');
        }
        if (c=='\'') return quoted();
        Matcher m=NUMBER.matcher(text).region(pos, text.length());
        if (m.lookingAt()) {
            pos=m.end();
            if (m.group(1)==null && m.group(2)==null) return new IclInt(Integer.parseInt(m.group()));
            return new IclFloat(Double.parseDouble(m.group()));
        }
        m=NAME.matcher(text).region(pos, text.length());
        if (!m.lookingAt()) throw error();
        pos=m.end();
        String name=m.group();
        if (!Character.isLowerCase(name.charAt(0))) return new IclVar(name);
        return atomOrStruct(name);
    }

    private IclTerm quoted() {
        StringBuilder b=new StringBuilder();
        while (true) {
            int end=text.indexOf('\'', ++pos);
            if (end<0) throw error();
            b.append(text, pos, end);
            pos=end+1;
            if (pos>=text.length() || text.charAt(pos)!='\'') return atomOrStruct(b.toString());
            b.append('\'');
        }
    }

    private IclTerm atomOrStruct(String name) {
        if (peek()!='(') return new IclStr(name);
        ++pos;
        IclList args=items(new IclList(), ')');
        return new IclStruct(name, args.terms.toArray(new IclTerm[0]));
    }

    private IclList items(IclList list, char close) {
        while (true) {
            list.add(term());
            if (peek()!=',') break;
            ++pos;
        }
        if (peek()!=close) throw error();
        ++pos;
        return list;
    }

    private char peek() {
        while (pos<text.length() && Character.isWhitespace(text.charAt(pos))) ++pos;
        return pos<text.length() ? text.charAt(pos) : 0;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("not an ICL term at "+pos+": "+text);
    }
}
