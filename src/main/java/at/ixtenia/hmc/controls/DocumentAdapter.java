package at.ixtenia.hmc.controls;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A DocumentListener that reports every kind of change to one method.
 */
public abstract class DocumentAdapter
  implements DocumentListener
{

  public void insertUpdate(DocumentEvent e) {
    textChanged(e);
  }

  public void removeUpdate(DocumentEvent e) {
    textChanged(e);
  }

  public void changedUpdate(DocumentEvent e) {
    textChanged(e);
  }

  /**
   * Insertions, removals and attribute changes all land here; the event tells which.
   */
  protected abstract void textChanged(DocumentEvent e);
}
