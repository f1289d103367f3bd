package interp;

/**
* The option flags for the Crack class.
* Each option is a bit in a long.
*/
public class CrackOption {
	public static final long
		/**
		* Look for strings like "j[a-zA-Z]+[a-zA-Z0-9]*" as identifiers
		* ahead of numbers and operators.
		*/
		JIsOperator =1,
		MACnumbersOK=2,
		IPnumbersOK=4,
		UnsignedOnly=8,
		JIsIdentifier =0x10,
		JSuffixOK = 0x20
		;
}
