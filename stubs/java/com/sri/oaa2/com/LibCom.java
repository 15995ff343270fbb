package com.sri.oaa2.com;

import com.sri.oaa2.icl.IclInt;
import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclTerm;
import com.sri.oaa2.icl.IclUtils;
import com.sri.oaa2.icl.IclVar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/** Stand-in for the OAA 2 library: a TCP connection that carries one ICL term a line, both ways. */
public class LibCom {

    private Socket socket;

    private BufferedReader in;

    private PrintWriter out;

    public LibCom(LibComTcpProtocol protocol, String[] args) {
    }

    LibCom(Socket socket) throws IOException {
        open(socket);
    }

    /** Connects to tcp(Host,Port); an unbound Host or Port is taken from -Doaa.host or -Doaa.port. */
    public boolean comConnect(String name, IclTerm address, IclList params) {
        IclTerm host=address.getTerm(0);
        IclTerm port=address.getTerm(1);
        try {
            open(new Socket(host instanceof IclVar ? System.getProperty("oaa.host", "localhost") : host.toString(),
                            port instanceof IclVar ? Integer.getInteger("oaa.port", 3378) : ((IclInt) port).toInt()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void open(Socket socket) throws IOException {
        this.socket=socket;
        in=new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
    }

    public void send(IclTerm t) {
        out.println(t);
    }

    /** The next term, or null once the other side has closed. */
    public IclTerm receive() throws IOException {
        String line=in.readLine();
        return line==null ? null : IclUtils.icl(line);
    }

    public void close() throws IOException {
        socket.close();
    }
}
