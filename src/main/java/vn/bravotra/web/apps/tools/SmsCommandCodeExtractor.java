/*
 * Command-line helper that reads a text file of SMS command codes and prints them, sorted, to
 * standard output. extractLog reads comma-separated lines and groups the first column under the
 * second column, both upper-cased and without duplicates, then prints one tab-separated line per
 * group. export reads tab-separated lines and prints every column after the first, one per line,
 * sorted across the whole file. main runs only export, on a fixed local path. Both methods print
 * the stack trace on an IO error and still close the reader.
 */
package vn.bravotra.web.apps.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SmsCommandCodeExtractor {

	/**
	 * Kept as a static field; extractLog replaces it at the start of each run, so groups from an
	 * earlier file do not carry over.
	 */
	private static Map<String, List<String>> mapCmd = new HashMap<String, List<String>>();

	static void extractLog(File file) {

		mapCmd = new HashMap<>();

		BufferedReader br = null;

		String sCurrentLine;

		try {

			br = new BufferedReader(new FileReader(file));

			while ((sCurrentLine = br.readLine()) != null) {
				// first column is the command, second the category
				String[] arr = sCurrentLine.split(",");

				// A line with no comma yields one element and is skipped.
				if (arr.length > 1) {
					String cmd = (StringUtils.trimToEmpty(arr[0]).toUpperCase());
					String cate = (StringUtils.trimToEmpty(arr[1]).toUpperCase());

					List<String> cmds = null;

					// Example: "abc, sms" and "ABC,Sms" both give category SMS with a single entry
					// ABC, because both columns are trimmed and upper-cased before the duplicate
					// check below.
					if (mapCmd.containsKey(cate)) {
						cmds = mapCmd.get(cate);
					} else {
						cmds = new ArrayList<String>();
					}

					if (!cmds.contains(cmd)) {
						cmds.add(cmd);
					}

					mapCmd.put(cate, cmds);

				}

			}
			
			// Categories come out in HashMap order, which is not fixed; only the commands inside
			// each category are sorted.
			Iterator<String> iterator = mapCmd.keySet().iterator();

			while (iterator.hasNext()) {
				String cate = iterator.next();
				System.out.print(cate);
				List<String> cmds = mapCmd.get(cate);
				Collections.sort(cmds);
				for (String cmd : cmds) {
					System.out.print("\t" + cmd);
				}
				System.out.println();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	}

	static void export(File file) {

		List<String> cmds = new ArrayList<>();

		BufferedReader br = null;

		String sCurrentLine;

		try {

			br = new BufferedReader(new FileReader(file));

			while ((sCurrentLine = br.readLine()) != null) {
				// every tab separated column after the first one is a command
				String[] arr = sCurrentLine.split("\\t");

				// A line with one column is skipped; "GAME\tA1\tB2" adds A1 and B2. Duplicates
				// across lines are kept here, unlike in extractLog.
				if (arr.length > 1) {
					int index = 0;
					for (String cmd : arr) {
						if (index > 0) {
							cmds.add(cmd);
						}
						index++;
					}
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Sorting runs after the reader is closed, so commands read before an IOException are
		// still printed.
		Collections.sort(cmds);
		for (String cmd : cmds) {
			System.out.println(cmd);
		}

	}

	public static void main(String[] args) {

		File file = new File(
				"/Users/developer/workspace/merchant-product-manager/sms_8x38_command_code.txt");

		export(file);
	}

}
