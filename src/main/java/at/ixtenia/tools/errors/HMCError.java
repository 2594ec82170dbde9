/*
 * Holds an error's numeric id, name, text, extra info and creation time in immutable fields, and
 * renders them as one readable message.
 */
package at.ixtenia.tools.errors;

import java.io.Serializable;

public abstract class HMCError implements Serializable{
	public final String name;
	public final String text;
	public final String info;
	public final int id;
	public final long timestamp;
	protected HMCError(int i_id, String i_name, String i_text, String i_info){
		id = i_id;
		name = i_name;
		text = i_text;
		info = i_info;
		// Set once here, in epoch milliseconds.
		timestamp = System.currentTimeMillis();
	}

	public String toString(){
		return
			new StringBuilder()
				.append("Error ")
				.append(id)
				.append(": ")
				.append(name)
				.append(" - ")
				.append(text)
				.append("\n\n")
				.append(info)
				.toString();
	}
}
