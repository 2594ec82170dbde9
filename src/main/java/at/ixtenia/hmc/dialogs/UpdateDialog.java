/*
 * Shows a modal dialog for flashing firmware to one device over a serial link. A device picked by
 * the caller is used as it is; otherwise a device name and a COM port are chosen from combo boxes.
 * Choosing a file through openFileDialog sets m_updateType from the device name, and the text
 * field's listener checks the file and enables Start. Start runs UpdateHelper on a background
 * thread, with the progress bar as feedback, and locks the dialog until that thread ends. Changing
 * the device clears the file, so a new file (and update type) must be picked before each update.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.hmc.internals.UpdateHelper;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UpdateDialog extends JDialog {

	/**
	 * Accepts file names ending in ".mot", in any case; this is the filter for update type 2.
	 */
	private static FilenameFilter filenameFilterMot = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.toLowerCase().endsWith(".mot"))
				return true;
			else
				return false;
		}
	};

	/**
	 * Accepts file names ending in ".a20", in any case; this is the filter for update type 1.
	 */
	private static FilenameFilter filenameFilterA20 = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.toLowerCase().endsWith(".a20"))
				return true;
			else
				return false;
		}
	};

	private static final Color COLOR_F4F4F4 = JHMCTabbedPane.COLOR_F4F4F4;

	/**
	 * Update method taken from MainFrame.getTypesForDevice; 0 until openFileDialog finds the
	 * selected device, and Start does nothing while it is 0.
	 */
	private int m_updateType;

	private JComboBox m_jcomboDevice;
	private JComboBox m_jcomboComport;
	private JTextField m_jtextFile;
	private JButton m_jbuttonUpdate;

	/**
	 * Its maximum is reset to the line count of each file that passes validation, so UpdateHelper
	 * can step it once per line.
	 */
	final JProgressBar m_jprogress = new JProgressBar(0, 100);

	/**
	 * With a null device the combo lists every device name from the type map and a COM port combo
	 * is added; otherwise the combo holds only that Device object.
	 */
	private UpdateDialog(final Device i_device) {
		super(MainFrame.getInstance(), Localizer.localize("@STR_UpdateH8"),
				true);

		setSize(350, 320);

		setIconImage(MainFrame.IMAGE_HMCICON);

		setResizable(HMCMain.DEVELOPMENT_MODE);

		// Centers on the main frame, e.g. frame at (100,100) sized 800x600 with this 350x320
		// dialog gives x=100+400-175=325 and y=100+300-160=240; with no main frame it centers on
		// the screen.
		if (MainFrame.getInstance() != null) {
			final Point point = MainFrame.getInstance().getLocation();
			final Dimension dim = MainFrame.getInstance().getSize();

			final int x = point.x + dim.width / 2 - this.getWidth() / 2;
			final int y = point.y + dim.height / 2 - this.getHeight() / 2;

			setLocation(x, y);
		} else {
			final Dimension dim = java.awt.Toolkit.getDefaultToolkit()
					.getScreenSize();

			setLocation(dim.width / 2 - this.getWidth() / 2, dim.height / 2
					- this.getHeight() / 2);
		}

		final JPanel jpanel = new JPanel();

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(jpanel, BorderLayout.CENTER);
		// Null layout: every control is placed by hand, with x and y moving down the panel as each
		// row is added.
		jpanel.setLayout(null);
		jpanel.setBackground(Color.white);

		int x = 10;
		int y = 10;

		// global settings:
		final int COMBO_WIDTH = 315;

		// controls:

		final JLabel jlabelDevice = new JLabel(Localizer.localize("@STR_Device"));

		jlabelDevice.setFont(Fonts.FONT_BIG);
		jlabelDevice.setLocation(x, y);
		jlabelDevice.setSize(jlabelDevice.getPreferredSize());

		jpanel.add(jlabelDevice);

		y += 20;

		m_jcomboDevice = new JComboBox();

		// Each name in every list of the type map is added, so openFileDialog can later find the
		// name again in the same map.
		if (i_device == null) {
			HashMap<Integer, List<String>> mapTypeForDevice = MainFrame
					.getTypesForDevice();
			for (Map.Entry<Integer, List<String>> entry : mapTypeForDevice
					.entrySet()) {
				List<String> devices = entry.getValue();
				for (String device : devices) {
					m_jcomboDevice.addItem(device);
				}
			}
		} else {
			System.err.println("device connection Name: "
					+ i_device.getConnectionName());
			m_jcomboDevice.addItem(i_device);
			m_jcomboDevice.setSelectedIndex(0);
		}

		m_jcomboDevice.setFont(MainFrame.FONT_BIG);
		m_jcomboDevice.setBorder(null);
		m_jcomboDevice.setSize(COMBO_WIDTH, 20);
		m_jcomboDevice.setLocation(x, y);
		m_jcomboDevice.setBackground(COLOR_F4F4F4);

		jpanel.add(m_jcomboDevice);

		// Clearing the file on a device change empties the text field, which makes validateFile
		// disable Start until a file matching the new device's type is picked. The block flag
		// stops this listener from running again while it is clearing the text.
		m_jcomboDevice.addItemListener(new ItemListener() {
			boolean block = false;

			@Override
			public void itemStateChanged(final ItemEvent evt) {
				if (evt.getStateChange() != ItemEvent.SELECTED || block)
					return;

				try {
					block = true;
					m_jtextFile.setText("");
				} finally {
					block = false;
				}
			}
		});

		// Shrinks the device combo to 155 so the port combo fits beside it at x=10+155+5=170, with
		// its label one row up at the device label's height.
		if (i_device == null) {
			String[] comports = new String[0];

			// ports:

			m_jcomboDevice.setSize(155, 20);
			x += m_jcomboDevice.getWidth() + 5;

			final JLabel jlabelComport = new JLabel(
					Localizer.localize("@STR_PC_Com_Port"));

			jlabelComport.setFont(Fonts.FONT);
			jlabelComport.setLocation(x, y - 20);
			jlabelComport.setSize(jlabelComport.getPreferredSize());

			jpanel.add(jlabelComport);

			// If the serial port list cannot be read, the error is shown and the port combo stays
			// empty.
			try {
				comports = SerialStringConnection.getComports();
			} catch (final Throwable th) {
				th.printStackTrace();

				ErrorDialog
						.show((new HMCException_ConnectionFailure("Unable to fetch list of serial ports - missing commapi?\n\n"
								+ th.toString())).getError());
			}

			m_jcomboComport = new JComboBox(comports);

			if (comports.length > 0)
				m_jcomboComport.setSelectedIndex(0);

			m_jcomboComport.setFont(Fonts.FONT);
			m_jcomboComport.setSize(155, 20);
			m_jcomboComport.setLocation(x, y);

			jpanel.add(m_jcomboComport);

			// Resets x so the rows below start at the left margin again.
			x = 10;
		}

		// warning:

		y += 40;

		final JLabel jlabelWarningHeading = new JLabel(
				Localizer.localize("@STR_warning"));

		jlabelWarningHeading.setFont(Fonts.FONT_HEADING);
		jlabelWarningHeading.setForeground(Color.red);
		jlabelWarningHeading.setLocation(x, y);
		jlabelWarningHeading.setSize(jlabelWarningHeading.getPreferredSize());

		jpanel.add(jlabelWarningHeading);

		y += 20;

		final JTextArea jtextWarning = new JTextArea(
				Localizer.localize("@STR_warning_uploadh8"));

		jtextWarning.setFont(Fonts.FONT_BIG_BOLD);
		jtextWarning.setForeground(Color.red);
		jtextWarning.setLocation(x, y);
		jtextWarning.setSize(new Dimension(COMBO_WIDTH, 60));
		jtextWarning.setPreferredSize(new Dimension(COMBO_WIDTH, 60));
		jtextWarning.setLineWrap(true);
		jtextWarning.setWrapStyleWord(true);
		jtextWarning.setEditable(false);

		jpanel.add(jtextWarning);

		// Download:

		y += jtextWarning.getHeight() + 20;

		final JLabel jlabelFile = new JLabel(Localizer.localize("@STR_File"));

		jlabelFile.setFont(Fonts.FONT_BIG);
		jlabelFile.setLocation(x, y);
		jlabelFile.setSize(jlabelFile.getPreferredSize());

		jpanel.add(jlabelFile);

		y += 20;

		m_jtextFile = new JTextField();
		// Disabled so the path can only come from openFileDialog, which triggers validation
		// through the document listener.
		m_jtextFile.setEnabled(false);

		m_jtextFile.setFont(Fonts.FONT);
		m_jtextFile.setBackground(ControlManager.INVALID_COLOR);
		m_jtextFile.setLocation(x, y);
		m_jtextFile.setSize(new Dimension(COMBO_WIDTH, 20));

		m_jtextFile.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(final DocumentEvent evt) {
				validateFile(evt);
			}

			@Override
			public void insertUpdate(final DocumentEvent evt) {
				validateFile(evt);
			}

			@Override
			public void removeUpdate(final DocumentEvent evt) {
				validateFile(evt);
			}

			// Runs on every text change. UpdateHelper.verify_h8_file returns a line count: nonzero
			// marks the file valid and sizes the progress bar, while 0, an empty name or an
			// exception marks it invalid. The finally block always sets the field color and
			// Start's state from the result. m_jbuttonUpdate is assigned later in the constructor,
			// so this relies on the text changing only after construction.
			private void validateFile(final DocumentEvent evt) {
				final String filename = m_jtextFile.getText();

				boolean fileValid = false;

				try {
					if (!filename.isEmpty()) {
						final int maxLines = UpdateHelper
								.verify_h8_file(filename);

						if (maxLines != 0) {
							fileValid = true;
							m_jprogress.setMaximum(maxLines);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();

					ErrorDialog
							.show((new HMCException_ConnectionFailure(
									"Selected file is not a valid update-file!\n\n"
											+ e.getMessage())).getError());
				} finally {
					m_jtextFile
							.setBackground(fileValid ? ControlManager.VALID_COLOR
									: ControlManager.INVALID_COLOR);

					m_jbuttonUpdate.setEnabled(fileValid);
				}
			}
		});

		jpanel.add(m_jtextFile);

		final JButton m_jbuttonFile = new JHMCButton(
				Localizer.localize("@STR_Select_File"));

		m_jbuttonFile.setLocation(x, y + 25);

		jpanel.add(m_jbuttonFile);

		m_jbuttonFile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				try {
					// openFileDialog throws for an unsupported device; the exception is only
					// printed here, leaving the previous file and type in place.
					openFileDialog();
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});

		// start:

		y += 65;

		m_jbuttonUpdate = new JHMCButton(Localizer.localize("@STR_Start"));
		m_jbuttonUpdate.setLocation(x, y);
		m_jbuttonUpdate.setEnabled(false);

		jpanel.add(m_jbuttonUpdate);

		m_jbuttonUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				try {
					// Both a file and an update type are needed; the button is normally only
					// enabled after validation anyway.
					if (m_jtextFile.getText().length() <= 0
							|| m_updateType == 0) {
						return;
					}

					Object device = m_jcomboDevice.getSelectedItem();

					final StringConnection conn;

					// A Device's own connection is reused and its keepalive is paused so it does
					// not talk on the line during the update. A plain name gets a new serial
					// connection on the chosen port at 9600 baud, 8 data bits, no parity, 1 stop
					// bit.
					if (device instanceof Device) {
						final Device dev = (Device) device;

						conn = dev.getConnection();

						dev.setKeepaliveSuspended(true);
					} else {
						conn = new SerialStringConnection(
								(String) m_jcomboComport.getSelectedItem()
										+ ":9600-8-N-1");
					}

					System.err.println("using connection for update: "
							+ conn.getConnectionName());

					if (conn instanceof SerialStringConnection) {
						final File file = new File(m_jtextFile.getText());

						// run the update in a separate thread

						new Thread(new Runnable() {
							@Override
							public void run() {
								boolean success = false;

								// The close operation and cursor are saved first so the finally
								// block can restore them whether or not the update fails.
								final int closeOperation = getDefaultCloseOperation();
								final Cursor cursor = getContentPane()
										.getCursor();

								try {
									getContentPane().setCursor(
											Cursor.getPredefinedCursor(
													Cursor.WAIT_CURSOR));

									// Closing the window and using any control are blocked while
									// the update runs.
									setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

									enableComponents(jpanel, false);

									if (m_updateType == 1) {
										UpdateHelper
												.update_h8_a(conn, file,
														m_jprogress);
									} else if (m_updateType == 2) {
										UpdateHelper
												.update_h8_b(conn, file,
														m_jprogress);
									}

									success = true;
								} catch (final Exception ex) {
									ex.printStackTrace();

									ErrorDialog
											.show((new HMCException_ConnectionFailure(
													"Error in update h8!\n\n"
															+ ex.getMessage()))
													.getError());
								} finally {
									getContentPane().setCursor(cursor);
									setDefaultCloseOperation(closeOperation);
									enableComponents(jpanel, true);

									// Only a connection created for this update is released and
									// disposed; a Device keeps its connection, and its keepalive
									// is resumed instead.
									if (conn != null
											&& !(device instanceof Device)) {
										System.err
												.println("releasing and disposing serial connection...");

										conn.release();
										conn.dispose();
									}

									if (device instanceof Device) {
										final Device dev = (Device) device;

										dev.setKeepaliveSuspended(false);
									}

									// The success message appears only when the update helper
									// returned without an exception.
									if (success) {
										JOptionPane.showMessageDialog(
												getParent(),
												"updated "
														+ device.toString()
														+ " - "
														+ conn.getConnectionName()
														+ " successfully!");
									}
								}
							}
						}).start();
					} else {
						System.err
								.println("only update per serial connection implemented!");

						// The keepalive paused above is resumed here because no update thread will
						// do it.
						if (device instanceof Device)
							((Device) device).setKeepaliveSuspended(false);
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});

		y += 25;

		m_jprogress.setSize(new Dimension(COMBO_WIDTH, 20));
		m_jprogress.setLocation(x, y);
		m_jprogress.setStringPainted(true);

		jpanel.add(m_jprogress);

		y += 40;

		// adjust size:

		setSize(350, y + 65);

		// close:

		final JButton jbuttonCancel = ViewDriver.createNavButton(Localizer
				.localize("@STR_Close"));

		jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
		// Places Close near the bottom right of the resized dialog, e.g. at y=385-20-45=320.
		jbuttonCancel.setLocation(this.getWidth()
				- jbuttonCancel.getWidth() - 25, this.getHeight()
				- jbuttonCancel.getHeight() - 45);

		jpanel.add(jbuttonCancel);

		jbuttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// Hiding the modal dialog returns control to showDialog, which then disposes it.
				setVisible(false);
			}
		});
	}

	/**
	 * Enable/disable all components within a container. If a component is itself
	 * a container, then call this function recursively.
	 * 
	 * @param container
	 * @param state
	 */
	public void enableComponents(final Container container, boolean state) {
		Component[] components = container.getComponents();
		for (Component component : components) {
			component.setEnabled(state);
			if (component instanceof Container) {
				enableComponents((Container) component, state);
			}
		}
	}

	/**
	 * Initiate file dialog.
	 * 
	 * @throws Exception
	 */
	void openFileDialog() throws Exception {
		int type = 0;

		Object device = m_jcomboDevice.getSelectedItem();
		System.err.format("device toString: %s!\n", device.toString());
		System.err.format("device: %s!\n", device);
		if (device instanceof Device) {
			Device d = (Device) device;
			System.err.format("device cast: %s!\n", d.getName());

		}
		/* polishing up devname - only the first 4 characters are used */
		String devname = device.toString();
		if (devname.toLowerCase().startsWith("hopf"))
			devname = devname.substring(4);
		if (devname.length() > 4)
			devname = devname.substring(0, 4);

		/* look up the update type for the device name */
		HashMap<Integer, List<String>> mapTypeForDevice = MainFrame
				.getTypesForDevice();
		// The first map entry whose list holds the short name gives the type; if no entry matches,
		// type stays 0.
		for (Map.Entry<Integer, List<String>> entry : mapTypeForDevice.entrySet()) {
			if (entry.getValue().contains(devname)) {
				type = entry.getKey();
				break;
			}
		}

		if (type == 0) {
			System.err.format("update_h8: device %s is not supported!\n",
					devname);
			// The caller catches this, so an unsupported device leaves the file field unchanged.
			throw new Exception();
		} else {
			m_updateType = type;
			System.out.println("using update method: " + type);
		}

		FilenameFilter filter = null;
		String filetype = null;

		if (type == 1) {
			filter = filenameFilterA20;
			filetype = "A20";
		} else if (type == 2) {
			filter = filenameFilterMot;
			filetype = "mot";
		}

		final FileDialog fileDialog = new FileDialog(MainFrame.getInstance(),
				Localizer.localize("@STR_LoadConfiguration"), FileDialog.LOAD);

		fileDialog.setFilenameFilter(filter);
		fileDialog.setFile("*." + filetype);
		fileDialog.setVisible(true);

		// A null file means the dialog was cancelled; the text field, and so the validation state,
		// stay as they were.
		if (fileDialog.getFile() == null)
			return;

		m_jtextFile.setText(fileDialog.getDirectory() + fileDialog.getFile());
	}

	/**
	 * setVisible blocks because the dialog is modal, so dispose runs only after the dialog is
	 * hidden.
	 */
	public static void showDialog(final Device i_device) {
		final UpdateDialog td = new UpdateDialog(i_device);

		td.setVisible(true);
		td.dispose();
	}
}
