package com.sri.oaa2.lib;

import com.sri.oaa2.com.LibCom;
import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclStr;
import com.sri.oaa2.icl.IclStruct;
import com.sri.oaa2.icl.IclTerm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the OAA 2 library: registers the agent with the facilitator and, once ready, serves its goals
 * on a thread of its own until the facilitator closes. The goals go to the oaa_AppDoEvent callback.
 */
public class LibOaa {

    private final LibCom com;

    private final Map<String, OAAEventListener> callbacks=new HashMap<>();

    public LibOaa(LibCom com) {
        this.com=com;
    }

    public LibCom getComLib() {
        return com;
    }

    public void oaaRegisterCallback(String name, OAAEventListener listener) {
        callbacks.put(name, listener);
    }

    /** Sends register(Name,Solvables); true when the facilitator accepts it. */
    public boolean oaaRegister(String address, String name, IclTerm solvables, IclList params) {
        return ask(new IclStruct("register", new IclTerm[] {new IclStr(name), solvables}));
    }

    public void oaaReady(boolean ready) {
        if (ready && ask(new IclStr("ready"))) new Thread(this::serve).start();
    }

    private boolean ask(IclTerm request) {
        try {
            com.send(request);
            IclTerm answer=com.receive();
            return answer!=null && answer.toString().equals("yes");
        } catch (IOException e) {
            return false;
        }
    }

    // Answers each goal with the list of its solutions, empty when the callback fails it.
    private void serve() {
        OAAEventListener listener=callbacks.get("oaa_AppDoEvent");
        try {
            for (IclTerm goal=com.receive(); goal!=null; goal=com.receive()) {
                IclList solutions=new IclList();
                com.send(listener.doOAAEvent(goal, new IclList(), solutions) ? solutions : new IclList());
            }
            com.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
