package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Zeigt einen animierten Dialog an.
 */
public class AnimatedDialog extends JDialog
{
	private final static int WIDTH = 300;
	private final static int HEIGHT = 300;
	
	
	private final static int STATE_UNINITIALIZED = 0;
	private final static int STATE_WAITING = 1;
	private final static int STATE_DONE = 1;
	private final static int STATE_CANCELLED = 1;

	/**
	 * Beschreibt die Logik, die ausgeführt wird nachdem der Dialog geöffnet wurde und bis der Dialog wieder geschlossen wird.
	 */
	public static interface Logic
	{
		/**
		 * Wird aufgerufen sobald der Dialog angezeigt wurde.
		 * Alle Befehle, die in dieser Methode aufgerufen werden, müssen auch in den anderen Methoden des {@link Logic}-
		 * Interfaces möglich sein.
		 * 
		 * @throws HMCException die aufgetretene Exception
		 */
		public void init() throws HMCException;

		/**
		 * Prüft ob die Aufgabe der {@link Logic}-Instanz komplett erledigt wurde.
		 * 
		 * @return <code>true</code>, falls die Aufgabe erledigt wurde, ansonsten <code>false</code>
		 * @throws HMCException die aufgetretene Exception
		 */
		public boolean isDone() throws HMCException;

		/**
		 * Gibt den Wert zurück, welchen die Aufgabe der {@link Logic}-Instanz liefert. Dieser Wert kann dann mittels der Methode
		 * {@link AnimatedDialog#getResult()} abgefragt werden.
		 * 
		 * @return der Wert, welchen die Aufgabe der {@link Logic}-Instanz liefert.
		 * @throws HMCException die aufgetretene Exception
		 */
		public Object getValue() throws HMCException;

		/**
		 * Bricht die Aufgabe der {@link Logic}-Instanz ab.
		 * Wird aufgerufen, wenn der Dialog geschlossen wird und noch kein Ergebnis vorliegt.
		 * 
		 * @throws HMCException die aufgetretene Exception
		 */
		public void cancel() throws HMCException;
	}

	/**
	 * Ein {@link Logic Logic} um auf maximal eine Antwort zu warten. Es darf also nicht mehr als 1 Anfrage zum selben Zeitpunkt
	 * durchgeführt werden.
	 */
	public final static class RequestLogic implements Logic
	{
		/**
		 * Only one request may be outstanding, because isDone takes whatever answer the connection
		 * offers as the answer to this request.
		 */
		private final SerialStringConnection m_serialConnection;
		private final String m_text;
		private Object m_result = null;

		/**
		 * Erzeugt eine neue Instanz.
		 * 
		 * @param i_serialConnection die Hardwareschnittstelle, welche für den Versand der Anfrage genutzt wird sowie mittels dieser Antworten
		 *            erhalten werden können.
		 * @param i_text der Request-String
		 */
		RequestLogic(SerialStringConnection i_serialConnection, String i_text) throws HMCException_ConnectionFailure
		{
			this.m_serialConnection = i_serialConnection;
			this.m_text = i_text;
		}

		@Override
		public void init() throws HMCException
		{
			// Sends the request when the dialog opens; the answer is collected later by isDone.
			this.m_serialConnection.sendString(this.m_text);
		}

		@Override
		public boolean isDone()
		{
			// A non-null answer is kept in m_result so that getValue returns it afterwards. Null
			// means no answer yet.
			final Object answer = this.m_serialConnection.peekAnswer();
			if (answer != null)
			{
				this.m_result = answer;
				return true;
			}
			return false;
		}

		@Override
		public Object getValue()
		{
			return this.m_result;
		}

		@Override
		public void cancel()
		{
			this.m_serialConnection.cancel();
		}
	}

	/**
	 * Becomes STATE_WAITING only after init succeeded. Closing the window before that skips both
	 * result collection and cancel.
	 */
	private int m_state = STATE_UNINITIALIZED;
	private final Logic m_logic;
	private Object m_result = null;

	/**
	 * Erzeugt den animierten Dialog.
	 * 
	 * @param i_logic die Logik, deren Methode {@link Logic#isDone()} aufgerufen wird um zu prüfen ob die Aufgabe erledigt ist.
	 */
	public AnimatedDialog(final Logic i_logic)
	{
		super(MainFrame.getInstance());

		this.m_logic = i_logic;

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event) {
				// If init fails, the error is shown and the dialog hidden. The state then stays
				// uninitialized, so the close handler does nothing.
				try
				{
					//initialize Request
					AnimatedDialog.this.m_logic.init();

					//now the window is ready
					AnimatedDialog.this.m_state = STATE_WAITING;
				} catch (HMCException exc) {
					exc.printStackTrace();
					ErrorDialog.show(exc.getError());
					AnimatedDialog.this.setVisible(false);
				}
			}

			@Override
			public void windowClosing(WindowEvent event) {
				// The result is collected once on closing. The finally block makes sure cancel
				// runs whenever no result exists, even if isDone or getValue threw.
				if (AnimatedDialog.this.m_state == STATE_WAITING) //only when the window is ready
				{
					try
					{
						try
						{
							//get the result immediately if not done yet
							if (AnimatedDialog.this.m_result == null && AnimatedDialog.this.m_logic.isDone())
								AnimatedDialog.this.m_result = AnimatedDialog.this.m_logic.getValue();
						}
						finally
						{
							//if there is still no result, we have to cancel the pending request
							if (AnimatedDialog.this.m_result == null)
								AnimatedDialog.this.m_logic.cancel();
						}
					} catch (HMCException exc) {
						// Errors from isDone, getValue or cancel are reported, and the dialog
						// still closes.
						exc.printStackTrace();
						ErrorDialog.show(exc.getError());
					}
				}
			}
		});

		// the window insets are only known once the dialog is displayable
		this.pack();
		final Insets insets = this.getInsets();
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		/** Fenstergröße anpassen */
		this.setSize(WIDTH + insets.left + insets.right, HEIGHT + insets.top + insets.bottom);
		this.setLocation(screenSize.width / 2 - (WIDTH + insets.left + insets.right) / 2, screenSize.height / 2 - (HEIGHT + insets.top + insets.bottom) / 2);

		this.setBackground(JHMCTabbedPane.COLOR_AREA);
		this.setLayout(null);

		final JButton jbuttonCancel = new JButton(Localizer.localize("@STR_CANCEL"));
		jbuttonCancel.setSize(120, 25);
		// Centers the 120 px button in the 300 px width, 30 px above the bottom: x = 150 - 60 =
		// 90, y = 270.
		jbuttonCancel.setLocation(WIDTH / 2 - 60, HEIGHT - 30);
		// Cancel closes the dialog like its close button: the close handler cancels the task
		// when no result is there yet.
		jbuttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				AnimatedDialog.this.dispatchEvent(new WindowEvent(AnimatedDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		this.add(jbuttonCancel);
	}

	/**
	 * Gibt das Ergebnis der Aufgabe zurück. Dieser Wert wurde mittels {@link Logic#getValue()} gesetzt.
	 * Wenn dem Dialog jedoch nicht genügend Zeit gegeben wurde, um die Aufgabe auszuführen, wird eine
	 * {@link RuntimeException} geworfen.
	 * 
	 * @return das Ergebnis der Aufgabe
	 */
	public Object getResult()
	{
		// Null means the request was not answered before the dialog closed. Callers must expect
		// this exception after a cancelled or failed request.
		if (this.m_result == null)
			throw new RuntimeException("Not yet done in AnimatedDialog.getResult()");
		return this.m_result;
	}
}
