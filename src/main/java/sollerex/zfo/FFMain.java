/*
 * Command-line entry point. cli reads flag and value pairs into fields, and main runs process once
 * for -d and -o. With -b it instead runs process for every .xml or .ctu file in the directory,
 * writing a same-named .zfo beside it. process parses the form, fills it when data is given, and
 * reanalyses it. It then signs when both key store and password are set, and saves when an output
 * file is set.
 */
package sollerex.zfo;

import java.io.File;

public class FFMain {
	private File batch;
	private File form;
	private File data;
	private File keyStore;
	int verbose;
	private File outFile;
	private String password;

	public void cli(String [] args) {
		int i = 0;
		try {
			// Each flag takes the next argument. A flag at the end makes args[++i] throw, which
			// prints the message and exits through usage; unknown arguments are ignored.
			for (; i < args.length; i++) {
				String arg = args[i];
				if (arg.equals("-f"))
					form = new File(args[++i]);
				else if (arg.equals("-b"))
					batch = new File(args[++i]);
				else if (arg.equals("-d"))
					data = new File(args[++i]);
				else if (arg.equals("-o"))
					outFile = new File(args[++i]);
				else if (arg.equals("-v"))
					verbose = Integer.parseInt(args[++i]);
				else if (arg.equals("-p"))
					password = args[++i];
				else if (arg.equals("-k"))
					keyStore = new File(args[++i]);
			}
		} catch (Exception e) {
			System.out.println("[" + e.getMessage() + "]");
			usage();
		}
		if (form == null)
			usage();
	}
	
	public void process(File data, File outFile) throws Exception {
		FF ff = new FF(form, verbose);
		ff.parse();
		if (data != null) {
			ff.analyse();
			ff.fill(data);
		}
		// This analyse builds the FFOps that sign uses from the current DOM; without data it is
		// the only analysis.
		ff.analyse();
		if (keyStore != null && password != null)
			ff.sign(keyStore, password.toCharArray());
		if (outFile != null)
			ff.save(outFile);
	}

	public void main() throws Exception {
		if (batch != null) {
			String [] children = batch.list();
			for (int i = 0; i < children.length; i++) {
				String dataName = children[i];
				if (dataName.endsWith(".xml") ||
						dataName.endsWith(".ctu")) {
					// The last four characters are cut off, so data file a.xml gives output a.zfo.
					String outName = dataName.substring(0, dataName.length() - 4) + ".zfo";
					process(new File(batch + "/" + dataName),
							new File(batch + "/" + outName));
				}
			}
		} else {
			process(data, outFile);
		}
	}

	private static void usage() {
		System.out.println("usage: -f ctu.zfo [-d 12345.xml] [-k cert.pfx -p password] [-v 0-2] -o 12345.zfo");
		System.out.println();
		System.out.println("\t-f ctu.zfo          Input ZFO form file");
		System.out.println("\t-b batchdir/        Process all XML from dir");
		System.out.println("\t-d 12345.xml        XML data to fill");
		System.out.println("\t-k cert.pfx         Key file used for signing");
		System.out.println("\t-p password         Key file password");
		System.out.println("\t-v 0-2              Verbose logging");
		System.out.println("\t-o 12345.zfo        Output ZFO form file");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		FFMain ff = new FFMain();
		ff.cli(args);
		try {
			ff.main();
		} catch (Exception e) {
			System.out.println("FAILURE: " + e.getMessage());
			if (ff.verbose >= 2)
				e.printStackTrace(System.out);
		}
	}
}
