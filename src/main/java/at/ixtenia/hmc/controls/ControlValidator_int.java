/*
 * Validates a JTextField as an integer within an inclusive range, optionally with an exact digit
 * count, and colours the field's background to match. The state is computed once in the
 * constructor through init, then again on every document edit and every setRange through
 * valueChanged, which also notifies change listeners.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.control_managers.ControlManager;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ControlValidator_int
extends ControlValidator {

	private final JTextField m_jtext;

	private int m_min;
	private int m_max;

	private boolean m_fixedDigits;
	/**
	 * Digit count of the constructor's i_max; setRange does not recompute it.
	 */
	private int m_maxDigits;

	private int m_value;
	private boolean m_isInt;



	public ControlValidator_int( final JTextField i_jtext,
	                          final int i_min,
	                          final int i_max,
	                          final boolean i_fixedDigits ) {
		m_jtext = i_jtext;
		m_min = i_min;
		m_max = i_max;

		m_fixedDigits = i_fixedDigits;
		if( m_fixedDigits ) {
			int i = i_max;
			int count = 1;
			// Counts decimal digits: 365 becomes 36, then 3, then 0, giving 3; a maximum of 9 or
			// less gives 1.
			while( (i /= 10) > 0 ) {
				count++;
			}
			m_maxDigits = count;
		}

		m_jtext.setHorizontalAlignment( JTextField.RIGHT );

		// The initial text is checked before the document listener is attached, so no listener is
		// notified for it.
		init();

		m_jtext.getDocument().addDocumentListener( new DocumentListener() {

			public void insertUpdate( DocumentEvent e ) {
				valueChanged();
			}

			public void removeUpdate( DocumentEvent e ) {
				valueChanged();
			}

			public void changedUpdate( DocumentEvent e ) {
				valueChanged();
			}

		} );
	}



	public void setRange( int i_min, int i_max ) {
		m_min = i_min;
		m_max = i_max;
		valueChanged();
	}



	/**
	 * Throws when the last text did not parse; a number that parsed but is out of range is still
	 * returned.
	 */
	public int getValue() {
		if( m_isInt ) {
			return m_value;
		} else {
			throw new RuntimeException( "Invalid string in ControlValidator_int. string: "
				+ m_jtext.getText() );
		}
	}



	protected boolean setState() {
		try {
			String text = m_jtext.getText();
			m_value = Integer.parseInt( text );
			m_isInt = true;
			final boolean valid;
			if( m_fixedDigits ) {
				// The text length must match too, so with a maximum of 59 "07" passes but "7"
				// fails; a sign counts toward the length.
				valid =
					m_value >= m_min && m_value <= m_max
						&& m_maxDigits == text.length();
			} else {
				valid = m_value >= m_min && m_value <= m_max;
			}
			m_jtext
				.setBackground( valid
					? ControlManager.VALID_COLOR
					: ControlManager.INVALID_COLOR );
			return valid;
		} catch( NumberFormatException exc ) {
			m_isInt = false;
			m_jtext.setBackground( ControlManager.INVALID_COLOR );
			return false;
		}
	}



}
