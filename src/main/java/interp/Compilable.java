/*
 * Declares two steps that each produce a ClassStruct from an Environment.
 */
package interp;

public interface Compilable {
	ClassStruct buildSymbolTable(Environment env);
	ClassStruct initializeClass(Environment env);
}
