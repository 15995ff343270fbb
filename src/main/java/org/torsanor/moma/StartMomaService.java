/*
 * Connects to a facilitator over TCP, builds a MomaService to answer incoming goals, registers the
 * three goal forms it handles, then marks the agent ready. A failure at any step prints a message
 * and ends main.
 */
package org.torsanor.moma;

import com.sri.oaa2.com.LibCom;
import com.sri.oaa2.com.LibComTcpProtocol;
import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclUtils;
import com.sri.oaa2.lib.LibOaa;

public class StartMomaService {

   public static void main(String[] args) {

      LibOaa lib=new LibOaa(new LibCom(new LibComTcpProtocol(), null));
      
      //connect to the facilitator
      if (!lib.getComLib().comConnect("parent",
				      IclUtils.icl("tcp(Host,Port)"),
				      (IclList)IclUtils.icl("[]"))
	  ) 
	 {
	    System.out.println("Couldn't connect to facilitator");
	    return;
	 }
      
      // The MomaService constructor reads its properties and data files and throws if one is
      // missing or unreadable, which lands in the catch below.
      try {
	 //register a callback
	 lib.oaaRegisterCallback("oaa_AppDoEvent",new MomaService() );
	 
	 //aux. args
	 String auxArgs="[]";
	 
	 //register in the facilitator
	 if (!lib.oaaRegister("parent",
			      "moma", 
			      IclUtils.icl("["+
					   "moma(MutateIsozymes,UptakeRates,MutatedGenes,WTFluxes,LPFluxes,QPFluxes),"+
					   "moma_gene_names(GeneNames,GrowthFluxNumber),"+ 
					   "moma_mutable_genes(GeneNumbers,PrettyGeneNames)]"),
			      (IclList)IclUtils.icl(auxArgs))) {
	    // Reached when registration fails; the connection stays open but the agent is never marked
	    // ready.
	    System.out.println("Could not register");
	    return;
	 }
	 
	 //set agent ready state
	 lib.oaaReady(true);
	 
	 System.out.println("moma service started");
      } catch (Exception e) {
	 System.err.println("unable to start moma service " + e);
	 e.printStackTrace();
	 // Also reached when the handler's constructor throws, before registration is tried.
	 lib.oaaReady(false);
      }
   }
}
