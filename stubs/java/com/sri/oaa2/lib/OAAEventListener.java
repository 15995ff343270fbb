package com.sri.oaa2.lib;

import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclTerm;

/** Stand-in for the OAA 2 library: the callback that solves the goals sent to the agent. */
public interface OAAEventListener {

    /** Adds the goal's solutions to the last list; true when the goal succeeded. */
    boolean doOAAEvent(IclTerm goal, IclList params, IclList solutions);
}
