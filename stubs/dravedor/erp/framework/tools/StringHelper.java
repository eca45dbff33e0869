/* Stand-in for the ERP framework's string helper: only long2str, which this plug-in calls. */
package dravedor.erp.framework.tools;

public class StringHelper {
	/**
	 * The value as text, padded with leading zeros to the length: long2str(8, 3) is "008".
	 */
	public static String long2str(long value, int length) {
		return String.format("%0" + length + "d", value);
	}
}
