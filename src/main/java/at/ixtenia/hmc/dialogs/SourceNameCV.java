/*
 * Validates a text field as a source name: at most 8 characters, each with a code in 32..127.
 * Every document change calls the inherited valueChanged, and setState reports whether the current
 * text passes.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.controls.ControlValidator;
import at.ixtenia.hmc.controls.DocumentAdapter;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

// =============================================================================
//
// Class    : SourceNameCV
//
// Descr.   : validates a source name text field
//
// =============================================================================

class SourceNameCV extends ControlValidator
{
   SourceNameCV(JTextField i_jtext)
   {
      // Fails at construction rather than on the first text change.
      if(i_jtext==null) throw new NullPointerException();

      m_jtext                = i_jtext;
      m_jtext.getDocument().addDocumentListener(new DocumentAdapter(){
         protected void textChanged(DocumentEvent evt) { valueChanged(); }
      });
   }

   public boolean setState()
   {
      String s = m_jtext.getText();
      // Nine or more characters fail. An empty field passes.
      if(s.length()>8) return false;

      // allow only characters in the range from space (32) to 127
      for(int i=0; i<s.length(); ++i)
      {
         char c = s.charAt(i);
         // For example, "PUMP 1" passes, while a tab (9) or "Ä" (196) fails.
         if(c>127 || c<32) return false;
      }

      return true;
   }

   // -------------------
   // attributes
   // -------------------

   JTextField m_jtext;
}
