package org.torsanor.moma;

import com.sri.oaa2.icl.IclFloat;
import com.sri.oaa2.icl.IclInt;
import com.sri.oaa2.icl.IclList;
import com.sri.oaa2.icl.IclStr;
import com.sri.oaa2.icl.IclStruct;
import com.sri.oaa2.icl.IclTerm;
import com.sri.oaa2.lib.OAAEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * OAA callback agent answering three goals: moma, moma_gene_names and moma_mutable_genes. The gene
 * data is loaded once in the constructor and only read afterwards.
 */
public class MomaService implements OAAEventListener {

    //name of the moma facilitator service
    public static final String mfName="moma";

    //name of the moma_gene_names facilitator service
    public static final String nfName="moma_gene_names";

    //name of the moma_mutable_genes facilitator service
    public static final String mgfName="moma_mutable_genes";

    //prefix for the temporary directory for session
    public static final String tempDirPrefix="session";

    //name of the properties file
    public static final String propertiesFileName="moma.properties";

    //session counter -- used for session dir. naming.
    private static long counter=0;

    //java properties file
    Properties props=new Properties();

    //map gene name -> index : values are Integer
    Map geneNamesMap=new Hashtable();

    //index of the growth flux
    IclInt growthFluxNumber;

    //type: list of string, list of genes
    IclList geneNamesList=new IclList();

    //list of mutable gene numbers
    IclList mutableGeneNumbers=new IclList();

    //name of the mutable genes
    IclList mutableGenePrettyNames=new IclList();

    //this contains a canonical path of the file with the perl script
    String perlFileCanonicalPath=null;

    //this contains a name of the file (without any paths) that will contain
    //input parameters for a single run of MOMA
    String inputFileName=null;

    /**
     * Properties are read from the working directory. Open and read failures are logged and
     * rethrown, so no instance exists without both gene files loaded. Parse errors are not caught
     * here and also end construction.
     */
    public MomaService() throws Exception {
        //read properties file moma.properties
        try {
            FileInputStream in=new FileInputStream(propertiesFileName);
            props.load(in);
            in.close();
        } catch (FileNotFoundException e) {
            System.err.println("Unable to open properties file \"" +
                               propertiesFileName + "\"");
            throw e;
        } catch (IOException e) {
            System.err.println("Unable to read properties file \"" +
                               propertiesFileName + "\"");
            throw e;
        }

        //this is a path to the file which contains a list
        //of names of genes (one per line) for this particular model
        //the first line is the index of the growth flux
        String geneNamesFile=props.getProperty("GENE_NAMES_FILE");

        inputFileName=props.getProperty("INPUT_FILE_NAME");

        //get canonical path
        perlFileCanonicalPath=
            new File(props.getProperty("MOMA_PERL_FILE")).getCanonicalFile().getCanonicalPath();


        //prepare list with gene names
        try {
            BufferedReader reader=new BufferedReader(
                                          new FileReader(geneNamesFile));

            //read the growth flux index
            // The first line is the growth flux index and is not counted as a gene.
            growthFluxNumber=new IclInt(Integer.parseInt(reader.readLine()));

            String line=reader.readLine();
            // Gene indices start at 1: the second file line maps to 1, the third to 2. Blank lines
            // are kept as "" and still take an index. For a duplicate name the map keeps the later
            // index while the list keeps both entries.
            int cnt=1;
            while (line!=null) {
                line=line.trim();
                geneNamesMap.put(line, new Integer(cnt));
                geneNamesList.add(new IclStr(line));
                line=reader.readLine();
                ++cnt;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.println("Unable to open gene names file \"" +
                               geneNamesFile + "\"");
            throw e;
        } catch (IOException e) {
            System.err.println("Unable to read gene names file \"" +
                               geneNamesFile + "\"");
            throw e;
        }



        //read mutable gene names
        String mutableGenesFile=props.getProperty("MUTABLE_GENES_FILE");

        //prepare list with mutable gene names
        try {
            BufferedReader reader=new BufferedReader(
                                          new FileReader(mutableGenesFile));
            String line=reader.readLine();
            while (line!=null) {
                // Each line is a gene number followed by a one-token pretty name, so pretty names
                // cannot contain whitespace. Extra tokens are ignored, and a line with fewer than
                // two tokens throws NoSuchElementException.
                StringTokenizer t=new StringTokenizer(line);

                mutableGeneNumbers.add(new IclInt(Integer.parseInt(t.nextToken())));

                mutableGenePrettyNames.add(new IclStr(t.nextToken()));
                line=reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException e) {
            System.err.println("Unable to open mutable genes file \"" +
                               mutableGenesFile + "\"");
            throw e;
        } catch (IOException e) {
            System.err.println("Unable to read mutable genes file \"" +
                               mutableGenesFile + "\"");
            throw e;
        }

    }

    /**
     * Returns true once a goal adds its solution: a moma run, or either lookup goal.
     */
    public boolean doOAAEvent(IclTerm goal, IclList context, IclList solutions) {
        System.out.println("received a request for a goal=\"" +
                           goal.toString() + "\"");

        if (goal.isStruct() &&
                (((IclStruct) goal).getFunctor().equals(mfName))) {

            //////////////MAIN MOMA FACILITATOR SERVICE STARTS HERE

            //get first argument: should be an integer (0 or 1): MUTATE or NO_MUTATE
            IclTerm firstArg=goal.getTerm(0);
            boolean mutate=true; //MUTATE = true
            if (!firstArg.isInt()) {
                System.out.println("first argument must be an integer (0 or 1) !");
                return false;
            } else
                if (((IclInt) firstArg).toInt()==0) mutate=false;


            //get second argument: this should be a list of three numbers
            IclTerm secondArg=goal.getTerm(1);
            // Only the list shape and size are checked. The elements are written with toString
            // below and are never checked to be numbers.
            if (!secondArg.isList() || secondArg.size()!=3) {
                System.out.println("second argument must be a list of three floating point values!");
                return false;
            }

            //get third argument: a list of integers representing genes
            IclTerm thirdArg=goal.getTerm(2);
            if (!thirdArg.isList()) {
                System.out.println("third argument must be an list of integers !");
                return false;
            }

            //name of the directory where we set up input file to the perl script
            //NOTE: dirname will be inThisDirectory/tempDirPrefix_"getAndIncrementCounter()"
            long dirName=getAndIncrementCounter();
            File dir=new File(tempDirPrefix+"_"+Long.toString(dirName));
            dir.mkdir();

            try {
                //create an input file in this temp directory called inputFileName
                PrintWriter out=new PrintWriter(
                                        new FileWriter(new File(dir, inputFileName)));
                //Output to the inputFileName...
                if (mutate) { //MUTATE
                    // Input file layout: line 1 is the mutate flag (1 or 0), lines 2 to 4 hold the
                    // three uptake values, then one gene number per line.
                    out.println("1");
                } else { //NO_MUTATE
                    out.println("0");
                }
                for (int i=0; i<3; ++i)
                    out.println(secondArg.getTerm(i).toString());

                IclTerm gene;
                for (int i=0; i<thirdArg.size(); ++i) {
                    gene=thirdArg.getTerm(i);
                    // A non-integer gene aborts the request before the script runs. The partly
                    // written file is closed first.
                    if (!gene.isInt()) {
                        System.out.println("mutant gene list contains something other then integer at position " +
                                           Integer.toString(i) + "!");
                        out.close();
                        deleteDir(dir);
                        return false;
                    }
                    out.println(Integer.toString(((IclInt) gene).toInt()));
                }
                out.close();

                //run the perl script in this directory; it is expected to produce
                //three output files:
                //WT_FLUX_OUTPUT_NAME,LP_FLUX_OUTPUT_NAME,QP_FLUX_OUTPUT_NAME
                //in the call directory.
                String perl=props.getProperty("MOMA_PERL_EXECUTABLE");

                // The script runs with the session directory as its working directory, so its
                // relative output file names resolve there. Its output is read and dropped until it
                // exits, and the exit code is not examined.
                Process p=new ProcessBuilder(perl, perlFileCanonicalPath)
                          .directory(dir.getCanonicalFile()).redirectErrorStream(true).start();
                p.getOutputStream().close();
                InputStream scriptOutput=p.getInputStream();
                while (scriptOutput.read()!=-1) ;
                scriptOutput.close();
                p.waitFor();

                //read from output files and produce appropriate solutions
                IclList wtFluxList=readResults(new File(dir,props.getProperty("WT_FLUX_OUTPUT_NAME")));
                // A missing output file throws FileNotFoundException, which the catch below turns
                // into a false result.
                IclList lpFluxList=readResults(new File(dir,props.getProperty("LP_FLUX_OUTPUT_NAME")));
                IclList qpFluxList=readResults(new File(dir,props.getProperty("QP_FLUX_OUTPUT_NAME")));


                // The solution echoes the three input arguments, followed by the flux lists in the
                // order WT, LP, QP, as in the registered moma/6 form.
                IclStruct sol=new IclStruct(mfName,
                                            new IclTerm[] {
                                                firstArg,
                                                secondArg,
                                                thirdArg,
                                                wtFluxList,
                                                lpFluxList,
                                                qpFluxList
                                            }
                                           );
                solutions.add(sol);
                deleteDir(dir);
                return true;
            } catch (Exception e) {
                // Any I/O, parse or interrupt failure is printed and ends in the final return
                // false.
                e.printStackTrace();
            } finally {
                deleteDir(dir);
            }


            //////////////MAIN MOMA FACILITATOR SERVICE ENDS HERE
        } else if (goal.isStruct() &&
                   (((IclStruct) goal).getFunctor().equals(nfName))) {

            //////////////GENE MAPPING FACILITATOR SERVICE BEGINS HERE
            //produces a list of gene names and the index of the growth flux
            IclTerm fcargs[]={
                                 geneNamesList,
                                 growthFluxNumber
                             };

            // The same list objects are handed out on every call.
            IclStruct sol=new IclStruct(nfName, fcargs);

            //add it to the solution
            solutions.add(sol);
            return true;

            //////////////GENE MAPPING FACILITATOR SERVICE ENDS HERE
        } else if (goal.isStruct() &&
                   (((IclStruct) goal).getFunctor().equals(mgfName))) {

            //////////////MUTABLE GENES FACILITATOR SERVICE BEGINS HERE
            //Purpose: Give a list of genes that the user is
            //allowed to mutate, along with their "pretty"
            //names.

            //produce arguments for facilitator call
            IclTerm args[]={
                               mutableGeneNumbers,
                               mutableGenePrettyNames
                           };

            //produce call
            IclStruct sol=new IclStruct(mgfName, args);

            //add it to the solution
            solutions.add(sol);
            return true;

            //////////////MUTABLE GENES FACILITATOR SERVICE ENDS HERE
        } else {
            System.out.println("unknown goal!");
        }

        //an unknown goal or a failed moma run
        return false;
    }


    /**
     * Expects one double per line. An empty file gives an empty list, and a blank or non-numeric
     * line throws NumberFormatException.
     */
    private IclList readResults(File file)
    throws FileNotFoundException, IOException {
        IclList list=new IclList();
        BufferedReader r=new BufferedReader(new FileReader(file));
        try {
            String s=r.readLine();
            while (s!=null) {
                list.add(new IclFloat(Double.parseDouble(s)));
                s=r.readLine();
            }
        } finally {
            r.close();
        }
        return list;
    }

    /**
     * returns a unique session dirname number
     */
    private synchronized long getAndIncrementCounter() {
        // Returns the value before the increment: the first call gives 0, the second gives 1.
        ++counter;
        return counter-1L;
    }

    private static boolean deleteDir(File dir) {
        File[] files=dir.listFiles();
        for (int i=0; files!=null && i<files.length; ++i)
            if (files[i].isDirectory()) deleteDir(files[i]); else files[i].delete();
        return dir.delete();
    }

}
