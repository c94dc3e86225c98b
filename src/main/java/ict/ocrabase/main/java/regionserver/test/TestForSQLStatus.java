/*
 * Runs the SQL string given as the first argument through SQLStatus and polls its progress rate
 * once a second until the rate reaches 1.0. It then prints the limit if one is set, the result
 * rows unless in simple mode, and the search time.
 */
package ict.ocrabase.main.java.regionserver.test;

import ict.ocrabase.main.java.regionserver.StatResult;
import ict.ocrabase.main.java.regionserver.statclient.SQLStatus;

public class TestForSQLStatus {


	public static void main(String[] args) throws Exception {
		String sql = args[0];
		boolean simple = false;
		// Two arguments are required. Passing "simple" as the second skips printing
		// the result rows below.
		if (args[1].equals("simple")) {
			simple = true;
		}
		SQLStatus st = new SQLStatus(sql);
		st.start();
		// Keeps printing and sleeping while the rate stays below 1.0; there is no timeout.
		while (true) {
			float rate = st.getRate();
			if (rate < 1.0f) {
				System.out.println("Process rate is " + rate);
				Thread.sleep(1000);
			} else {
				break;
			}
		}
		StatResult result = st.getStatresult();
		if(result==null){
			System.out.println("No result!");
		} else {
			if (st.getLimit() != null) {
				System.out.println("Only show Limit ..."
						+ st.getLimit());
			}
			if (!simple) {
				result.showresult();
			}
			System.out.println("\nSearch Time is " + st.getRunTime()
					+ " ms.");
		}
	}

}
