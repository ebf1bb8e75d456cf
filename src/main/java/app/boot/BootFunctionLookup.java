/*
 * Maps an integer code to a function name; each implementation decides what names unknown codes
 * get.
 */
package app.boot;

public interface BootFunctionLookup {
   String getBootFunctionName(int code);
}
