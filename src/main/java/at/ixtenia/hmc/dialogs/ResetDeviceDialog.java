/*
 * Asks the user to confirm a device reset and runs it on the event thread when Reset is pressed.
 * After success it shows a success text and swaps Reset/Cancel for a single OK. A connection
 * failure during the reset is stored in exc and the dialog is hidden. The blocking showDialog
 * overloads then dispose the dialog and rethrow that exception. The overloads differ only in which
 * optional arguments they pass as null.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

// =============================================================================
//
// Class    : ResetDeviceDialog
//
// Descr.   : show dialog to reset device
//
// =============================================================================

public class ResetDeviceDialog extends JDialog
{
	private ResetDeviceDialog(final Device i_device, final int i_wait_millis, Runnable i_reinitialize, Runnable i_performReset, String customText)
	{
		// Modal, so every showDialog overload blocks in setVisible(true) until one of the buttons
		// hides the dialog.
		super(MainFrame.getInstance(), Localizer.localize("@STR_Reset"), true);

		m_reinitialize = i_reinitialize;
		m_perform_reset = i_performReset;
		setSize(290,240);
		// Centres on the main frame, which must exist here because its location is read without a
		// null check.
		Point  point = MainFrame.getInstance().getLocation();
		Dimension dim = MainFrame.getInstance().getSize();
		int x = point.x+(dim.width/2)-(getWidth()/2);
		int y = point.y+(dim.height/2)-(getHeight()/2);
		setLocation(x, y);

		JPanel   jpanel         = new JPanel();
		jpanel.setLayout(null);
		jpanel.setBackground(JHMCTabbedPane.COLOR_F4F4F4);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel,"Center");

		final JTextArea area = new JTextArea();
		area.setBackground(Color.white);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setBorder(null);
		area.setLocation(20, 20);
		area.setSize(240, 140);
		area.setText(customText!=null?customText:Localizer.localize("@STR_ResetQuestion"));
		jpanel.add(area);

		final JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
		jbuttonOK.setLocation(40, 170);
		jbuttonOK.setSize(jbuttonOK.getPreferredSize().width+20, 20);
		// OK shares Reset's position and stays hidden until a reset succeeds.
		jbuttonOK.setVisible(false);
		jpanel.add(jbuttonOK);

		final JButton jbuttonReset = new JHMCButton(Localizer.localize("@STR_Reset"));
		jbuttonReset.setLocation(40, 170);
		jbuttonReset.setSize(jbuttonReset.getPreferredSize().width+20, 20);
		jpanel.add(jbuttonReset);

		final JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Cancel"));
		// Cancel is placed 10 px right of Reset, using Reset's width set just above.
		jbuttonCancel.setLocation(40 + jbuttonReset.getWidth()+10, 170);
		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		jpanel.add(jbuttonCancel);

		jbuttonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The old cursor is kept so the finally block restores it after both success and
				// failure.
				Cursor oldCursor = getCursor();
				try
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A supplied reset runnable replaces the device's own reset() entirely.
					if(m_perform_reset!=null) {
						m_perform_reset.run();
					} else {
						i_device.reset();
					}
					// Reinitialisation runs only after the reset call has returned without a
					// connection failure.
					if(m_reinitialize!=null)  {
						m_reinitialize.run();
					}
					// A zero or negative wait skips the pause. Otherwise the sleep runs on the
					// event thread, so the dialog does not repaint until it ends.
					if(i_wait_millis>0) Helper.sleep(i_wait_millis);
					// Reached only when the reset and reinitialisation did not throw.
					area.setText(Localizer.localize("@STR_ResetSuccessful"));
					jbuttonReset.setVisible(false);
					jbuttonCancel.setVisible(false);
					jbuttonOK.setVisible(true);
				}
				catch(HMCException_ConnectionFailure exc)
				{
					// The failure is handed back through exc. Hiding ends the modal wait so
					// showDialog can rethrow it, and the finally block still restores the cursor.
					ResetDeviceDialog.this.exc = exc;
					setVisible(false);
					return;
				}
				finally
				{
					setCursor(oldCursor);
				}
			}
		});
		jbuttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Clearing exc makes showDialog return normally when the user cancels.
				ResetDeviceDialog.this.exc = null;
				setVisible(false);
			}
		});
		jbuttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ResetDeviceDialog.this.exc = null;
				setVisible(false);
			}
		});
	}

	public static void showDialog(Device i_device, int i_wait_millis) throws HMCException_ConnectionFailure
	{
		ResetDeviceDialog rdd = new ResetDeviceDialog(i_device, i_wait_millis, null, null, null);
		rdd.setVisible(true);
		// Closing the window from its title bar also leaves exc null, so that path returns
		// normally too.
		if(rdd.exc!=null) 
		{
			HMCException_ConnectionFailure exc = rdd.exc;
			rdd.dispose();
			// The dialog is disposed before throwing, so no window is left behind on the failure
			// path.
			throw exc;
		}
		else rdd.dispose();
	}

	public static void showDialog(Device i_device, int i_wait_millis, Runnable i_reinitialize) throws HMCException_ConnectionFailure
	{
		ResetDeviceDialog rdd = new ResetDeviceDialog(i_device, i_wait_millis, i_reinitialize, null, null);
		rdd.setVisible(true);
		if(rdd.exc!=null) 
		{
			HMCException_ConnectionFailure exc = rdd.exc;
			rdd.dispose();
			throw exc;
		}
		else rdd.dispose();
	}

	public static void showDialog(Device i_device, int i_wait_millis, Runnable i_reinitialize, Runnable i_performReset) throws HMCException_ConnectionFailure
	{
		ResetDeviceDialog rdd = new ResetDeviceDialog(i_device, i_wait_millis, i_reinitialize, i_performReset, null);
		rdd.setVisible(true);
		if(rdd.exc!=null) 
		{
			HMCException_ConnectionFailure exc = rdd.exc;
			rdd.dispose();
			throw exc;
		}
		else rdd.dispose();
	}
	public static void showDialog(Device i_device, int i_wait_millis, Runnable i_reinitialize, Runnable i_performReset, String i_customText) throws HMCException_ConnectionFailure
	{
		ResetDeviceDialog rdd = new ResetDeviceDialog(i_device, i_wait_millis, i_reinitialize, i_performReset, i_customText);
		rdd.setVisible(true);
		if(rdd.exc!=null) 
		{
			HMCException_ConnectionFailure exc = rdd.exc;
			rdd.dispose();
			throw exc;
		}
		else rdd.dispose();
	}

	/**
	 * Set only by a connection failure in the Reset handler, and read by showDialog after the
	 * modal wait ends.
	 */
	private HMCException_ConnectionFailure exc = null;
	private final Runnable m_reinitialize;
	private final Runnable m_perform_reset;

}
