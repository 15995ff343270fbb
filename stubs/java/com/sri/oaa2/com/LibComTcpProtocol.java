package com.sri.oaa2.com;

/** Stand-in for the OAA 2 library: names TCP as the protocol of a LibCom, the only one there is here. */
public class LibComTcpProtocol {
}
