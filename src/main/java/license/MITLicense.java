/*
 * Declares an empty class in the license package, with no members.
 */
package license;

public class MITLicense {
}
