/*
 * Tests the MOMA agent end to end: one stub facilitator and the agent start once per class and are
 * shared by all tests, which send goals and compare the answers with the data files and known
 * growth values. Other tests call MomaService directly: with a Perl script that floods both output
 * streams, and with malformed goals. Tests that run MOMA also check that no session folder remains
 * in the working directory.
 */
package org.torsanor.moma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sri.oaa2.com.Facilitator;
import com.sri.oaa2.icl.IclInt;
import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclStr;
import com.sri.oaa2.icl.IclTerm;
import com.sri.oaa2.icl.IclUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MomaServiceTest {

    static Facilitator facilitator;

    @BeforeClass
    public static void startFacilitatorAndAgent() throws Exception {
        // Binding port 0 lets the OS choose a free port; it is closed again so the Facilitator can
        // bind it, and it is kept in oaa.port, which the stub LibCom reads when an address leaves
        // the port unbound.
        try (ServerSocket free=new ServerSocket(0)) {
            System.setProperty("oaa.port", Integer.toString(free.getLocalPort()));
        }
        facilitator=new Facilitator(Integer.getInteger("oaa.port"));
        StartMomaService.main(new String[0]);
    }

    @AfterClass
    public static void closeFacilitator() throws Exception {
        facilitator.close();
    }

    /**
     * Expects exactly one solution, so an empty or ambiguous answer fails here rather than in the
     * caller.
     */
    static IclTerm solution(String goal) throws Exception {
        IclTerm solutions=facilitator.solve(IclUtils.icl(goal));
        assertEquals(1, solutions.size());
        return solutions.getTerm(0);
    }

    static double growth(IclTerm fluxes) {
        return Double.parseDouble(fluxes.getTerm(12).toString());
    }

    /**
     * Counts entries in the working directory named with the service's temp prefix plus "_", so
     * any session folder left behind fails the test.
     */
    static void assertNoSessionFolder() {
        assertEquals(0, new File(".").list((dir, name) -> name.startsWith(MomaService.tempDirPrefix+"_")).length);
    }

    @Test
    public void answersGeneNamesAndMutableGenesFromTheDataFiles() throws Exception {
        // The first line of gene_names.txt is the second answer argument as written; each later
        // line becomes one quoted name.
        List<String> lines=Files.readAllLines(Paths.get("data/gene_names.txt"));
        IclList names=new IclList();
        for (String line : lines.subList(1, lines.size()))
            names.add(new IclStr(line));
        assertEquals("moma_gene_names("+names+","+lines.get(0)+")", solution("moma_gene_names(N,G)").toString());

        IclList numbers=new IclList();
        IclList prettyNames=new IclList();
        // Each line holds a gene number and its name, split on a single space.
        for (String line : Files.readAllLines(Paths.get("data/mutable_genes.txt"))) {
            numbers.add(new IclInt(Integer.parseInt(line.split(" ")[0])));
            prettyNames.add(new IclStr(line.split(" ")[1]));
        }
        assertEquals("moma_mutable_genes("+numbers+","+prettyNames+")", solution("moma_mutable_genes(N,P)").toString());
    }

    @Test
    public void momaKnockingOutPgiGivesWtLpAndQpGrowth() throws Exception {
        // W, L and Q are unbound and come back at indices 3, 4 and 5.
        IclTerm moma=solution("moma(1,[10,15,5],[2],W,L,Q)");
        assertEquals(14, moma.getTerm(5).size());
        assertEquals(4.0909, growth(moma.getTerm(3)), 1e-4);
        assertEquals(3.9773, growth(moma.getTerm(4)), 1e-4);
        assertEquals(3.3083, growth(moma.getTerm(5)), 1e-4);
        assertNoSessionFolder();
    }

    /**
     * The script writes 30000 lines to each of standard output and standard error before running
     * stubs/moma.pl. The timeout turns a hang into a failure.
     */
    @Test(timeout=20000)
    public void momaRunsAScriptThatPrintsMuch() throws Exception {
        File script=File.createTempFile("moma", ".pl");
        script.deleteOnExit();
        Files.write(script.toPath(), ("print \"step\\n\" x 30000; print STDERR \"step\\n\" x 30000; do '"
                                      +new File("stubs/moma.pl").getCanonicalPath()+"';").getBytes());
        MomaService service=new MomaService();
        service.perlFileCanonicalPath=script.getCanonicalPath();
        IclList solutions=new IclList();
        assertTrue(service.doOAAEvent(IclUtils.icl("moma(1,[10,15,5],[2],W,L,Q)"), new IclList(), solutions));
        assertEquals(3.3083, growth(solutions.getTerm(0).getTerm(5)), 1e-4);
    }

    @Test
    public void momaFailsOnBadArguments() throws Exception {
        MomaService service=new MomaService();
        // Bad goals in turn: a non-integer first argument, a list of two numbers instead of three,
        // and an atom in the knockout list. Each must fail and add no solutions.
        for (String goal : new String[] {"moma(yes,[10,15,5],[2],W,L,Q)", "moma(1,[10,15],[2],W,L,Q)",
                                         "moma(1,[10,15,5],[pgi],W,L,Q)"}) {
            IclList solutions=new IclList();
            assertFalse(goal, service.doOAAEvent(IclUtils.icl(goal), new IclList(), solutions));
            assertEquals(0, solutions.size());
        }
        assertNoSessionFolder();
    }
}
