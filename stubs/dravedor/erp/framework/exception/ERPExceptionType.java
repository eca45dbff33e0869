/* Stand-in for the ERP framework's exception type, with the one value this plug-in uses. */
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR
}
