/*
 * Returns the names of all Select constants as a list of strings, in declaration order.
 */
package optimization;

import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GetEnumChoices {


	public static ArrayList<String> getChoices(Select arg) {
		ArrayList<String> enumNames = (ArrayList<String>) Stream.of(Select.values())
				.map(Select::name)
				.collect(Collectors.toList());
		return enumNames;
	}
}
