package com.sri.oaa2.com;

import com.sri.oaa2.icl.IclStr;
import com.sri.oaa2.icl.IclStruct;
import com.sri.oaa2.icl.IclTerm;
import com.sri.oaa2.icl.IclUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the OAA 2 facilitator, the host program. Agents connect on its port (-Doaa.port, 3378),
 * send register(Name,Solvables) and ready; it reads one goal a line from standard input, sends it to the ready
 * agent that registered a solvable of that functor and arity, and prints each solution on a line of its own.
 * At the end of its input it closes its agents and ends.
 */
public class Facilitator {

    private final ServerSocket server;

    // ready agents and their solvables
    private final Map<LibCom, IclTerm> agents=new ConcurrentHashMap<>();

    public Facilitator(int port) throws IOException {
        server=new ServerSocket(port);
        Thread t=new Thread(this::accept);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                LibCom agent=new LibCom(server.accept());
                IclTerm register=agent.receive();
                agent.send(new IclStr("yes"));
                if (register!=null && agent.receive()!=null) {
                    agents.put(agent, register.getTerm(1));
                    agent.send(new IclStr("yes"));
                }
            } catch (Exception e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /** The solutions from the agent that solves the goal, or null when no ready agent does. */
    public IclTerm solve(IclTerm goal) throws IOException {
        for (Map.Entry<LibCom, IclTerm> agent : agents.entrySet())
            for (int i=0; i<agent.getValue().size(); ++i)
                if (key(agent.getValue().getTerm(i)).equals(key(goal))) {
                    agent.getKey().send(goal);
                    return agent.getKey().receive();
                }
        return null;
    }

    private static String key(IclTerm t) {
        return t.isStruct() ? ((IclStruct) t).getFunctor()+"/"+t.size() : t.toString();
    }

    public void close() throws IOException {
        server.close();
        for (LibCom agent : agents.keySet())
            agent.close();
    }

    public static void main(String[] args) throws IOException {
        Facilitator facilitator=new Facilitator(Integer.getInteger("oaa.port", 3378));
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
        for (String line=in.readLine(); line!=null; line=in.readLine()) {
            if (line.trim().isEmpty()) continue;
            try {
                IclTerm solutions=facilitator.solve(IclUtils.icl(line));
                if (solutions==null || solutions.size()==0) System.out.println("no solution");
                for (int i=0; solutions!=null && i<solutions.size(); ++i)
                    System.out.println(solutions.getTerm(i));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
        facilitator.close();
    }
}
