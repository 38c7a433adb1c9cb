/*
 * Holds one shared AUTHORITY string; it is static but not final.
 */
package de.melvodor.calculatorng;

public class Constants {
	protected static String AUTHORITY = "de.melvodor.calculatorng.HistoryProvider";
}
