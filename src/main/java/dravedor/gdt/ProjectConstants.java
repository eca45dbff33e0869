package dravedor.gdt;

public class ProjectConstants {
	/**
	 * Debug mode is switched on with the system property dravedor.debug=true.
	 */
	public static boolean isDebug() {
		return Boolean.getBoolean("dravedor.debug");
	}
}
