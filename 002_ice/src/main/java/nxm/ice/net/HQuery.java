package nxm.ice.net;

/**
 * Query-page helpers.
 */
public class HQuery {

	/**
	 * @return HTML text of a widget value: "[v]", or for a comma list of choices "[a,b,c]", each
	 * choice a link that sets label when edit is true; full puts "label=" in front
	 */
	public static String lookForChoices(String label, String value, boolean full, boolean edit) {
		// Starts with "label=[" when full is set, otherwise with "[".
		StringBuilder sb = new StringBuilder(full ? label+"=[" : "[");
		// A null value gives "[]". An empty value gives one empty choice, which also shows as
		// "[]".
		String[] choices = (value == null) ? new String[0] : value.split(",");
		for (int i = 0; i < choices.length; i++) {
			// Each choice is trimmed, so "a, b" shows as [a,b].
			String c = choices[i].trim();
			sb.append(i > 0 ? "," : "").append(edit ? "<a href=\"?"+label+"="+c+"\">"+c+"</a>" : c);
		}
		return sb.append("]").toString();
	}
}
