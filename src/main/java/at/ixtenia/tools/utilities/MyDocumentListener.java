/*
 * Funnels all three DocumentListener callbacks into one changed method; they are final, so
 * subclasses implement only changed.
 */
package at.ixtenia.tools.utilities;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class MyDocumentListener implements DocumentListener {

	public final void changedUpdate(DocumentEvent evt)
	{
		changed(evt);
	}

	public final void insertUpdate(DocumentEvent evt)
	{
		changed(evt);
	}

	public final void removeUpdate(DocumentEvent evt) 
	{
		changed(evt);
	}

	public abstract void changed(DocumentEvent evt);

}
