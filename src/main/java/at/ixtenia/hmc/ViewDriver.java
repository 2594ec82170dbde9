package at.ixtenia.hmc;

import at.ixtenia.hmc.control_managers.ControlManager_sat;
import at.ixtenia.hmc.control_managers.ViewManager;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCPanel;
import at.ixtenia.hmc.controls.JHMCStyleTabControl;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.DateTimeManager;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.devices.DeviceInitializer;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.drivers.hopf_string.StringChecker;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConfigurationErrors;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * The view of a device: builds its controls and supplies the device specific helpers (unlocking,
 * string checker, date/time, state, initializer). A driver's own view class (from its .drv file)
 * extends this class and has a static create(ContextManager, Device); every other device gets the
 * generic view of createDummy. Also holds the colours, fonts and helpers the dialogs share.
 */
public abstract class ViewDriver
{
	public static final Color COLOR_FRAME = JHMCStyleTabControl.COLOR_FRAME;
	public static final Color COLOR_F4F4F4 = JHMCStyleTabControl.COLOR_F4F4F4;
	public static final Color COLOR_EEEEEE = JHMCStyleTabControl.COLOR_EEEEEE;
	public static final Color COLOR_333333 = JHMCStyleTabControl.COLOR_333333;
	public static final Color COLOR_BUTTON = JHMCButton.COLOR_BUTTON;
	public static final Color COLOR_DEEPBLUE = new Color(213, 224, 233); // as in SplashScreen

	public static final Font FONT = Fonts.FONT;
	public static final Font FONT_BIG = Fonts.FONT_BIG;
	public static final Font FONT_BIG_BOLD = Fonts.FONT_BIG_BOLD;

	/** A device specific action, offered in the device node's popup menu (Device.addFeature). */
	public interface Feature
	{
		String getName();
		void call();
	}

	protected final ContextManager m_contextManager;
	protected final Device m_device;

	protected ViewDriver(ContextManager i_contextManager, Device i_device)
	{
		m_contextManager = i_contextManager;
		m_device = i_device;
	}

	/** The generic view: one tab per attribute group. */
	public static ViewDriver createDummy(ContextManager i_contextManager, Device i_device)
	{
		return new GenericView(i_contextManager, i_device);
	}

	public abstract JHMCTabbedPane createControls()
	 throws HMCException_ConnectionFailure;

	/** Prepares the unlocking of protected strings; the generic view has none. */
	public void initUnlocking()
	{
	}

	/** Called before each string sent to the device; i_set is true for strings that set values. */
	public void unlockNextString(boolean i_set)
	 throws HMCException_ConnectionFailure
	{
	}

	/** @return	null: every string passes */
	public StringChecker getStringChecker()
	{
		return null;
	}

	/** @return	null: the device's own date/time method is used */
	public DateTimeManager getDateTimeManager()
	{
		return null;
	}

	public DeviceState getDeviceState()
	{
		return DeviceState.NORMAL;
	}

	/** @return	null: no initialization */
	public DeviceInitializer getDeviceInitializer()
	{
		return null;
	}

	//////////////////////////////////////////////////////////////////////////// helpers

	public static JButton createNavButton(String i_text)
	{
		return new JHMCButton(i_text);
	}

	/** Three fields hour, minute, second of width i_w, separated by ':' in gaps of i_gap. */
	public static JTextField[] paintHMS(JComponent i_jcomp, int i_x, int i_y, int i_w, int i_gap)
	{
		return paintFields(i_jcomp, i_x, i_y, new int[] {i_w, i_w, i_w}, i_gap, ":");
	}

	/** Three fields day, month, year, separated by '.'; the year field is i_wYear wide. */
	public static JTextField[] paintDMY(JComponent i_jcomp, int i_x, int i_y, int i_w, int i_gap, int i_wYear)
	{
		return paintFields(i_jcomp, i_x, i_y, new int[] {i_w, i_w, i_wYear}, i_gap, ".");
	}

	/**
	 * The fields are 20 pixels high, with a separator label of width i_gap between each pair. {35,
	 * 35, 35, 35} with gap 10 takes 4*35 + 3*10 = 170 pixels.
	 */
	private static JTextField[] paintFields(JComponent i_jcomp, int i_x, int i_y, int[] i_widths, int i_gap, String i_separator)
	{
		final JTextField[] fields = new JTextField[i_widths.length];
		int x = i_x;
		for(int i = 0; i < fields.length; i++)
		{
			if(i > 0)
			{
				final JLabel jlabel = new JLabel(i_separator, JLabel.CENTER);
				jlabel.setFont(FONT_BIG_BOLD);
				jlabel.setBounds(x, i_y, i_gap, 20);
				i_jcomp.add(jlabel);
				x += i_gap;
			}
			fields[i] = new JTextField();
			fields[i].setFont(FONT);
			fields[i].setBorder(new LineBorder(COLOR_FRAME));
			fields[i].setBounds(x, i_y, i_widths[i], 20);
			i_jcomp.add(fields[i]);
			x += i_widths[i];
		}
		return fields;
	}

	/**
	 * @param i_weekday	1 (monday) to 7 (sunday)
	 * @return	e.g. "Mon, 05.03.2024", the weekday in the current language
	 */
	public static String time_to_date(int i_day, int i_month, int i_year, int i_weekday)
	{
		// Weekday 7 (sunday) maps to 7 % 7 + 1 = 1, SUNDAY, and 1 (monday) to 2, MONDAY. Index 0
		// of the array is never used.
		final String[] weekdays = DateFormatSymbols.getInstance(Locale.forLanguageTag(Localizer.getLangID())).getShortWeekdays();
		// DateFormatSymbols counts from sunday (1) to saturday (7)
		return weekdays[i_weekday % 7 + 1] + ", " + Helper.two_digits_dec(i_day) + '.' + Helper.two_digits_dec(i_month) + '.' + Helper.four_digits_dec(i_year);
	}

	//////////////////////////////////////////////////////////////////////////// generic view

	/**
	 * One JHMCPanel per attribute group, titled device.localize("_" + group), with a label and
	 * controls per attribute and the buttons Set (commit) and Refresh. A group's contexts are read
	 * when its tab first comes on top; contexts with auto_update are read again by the panel's timer.
	 */
	private static final class GenericView
		extends ViewDriver
	{
		private static final int X_CONTROL = 230;

		GenericView(ContextManager i_contextManager, Device i_device)
		{
			super(i_contextManager, i_device);
		}

		public JHMCTabbedPane createControls()
		 throws HMCException_ConnectionFailure
		{
			final HashMap<String, JHMCPanel> panels = new HashMap<String, JHMCPanel>();
			final JHMCTabbedPane pane = new JHMCTabbedPane(m_device.toString()) {
				public void initializeTab(String i_group)
				 throws HMCException_ConnectionFailure
				{
					// Reads only the contexts not yet read; Refresh reads them all.
					refreshGroup(i_group, panels.get(i_group), false);
				}
				protected boolean commitChanges()
				{
					// Stops at the first panel whose commit fails; false makes beforeDispose
					// cancel the dispose.
					for(JHMCPanel panel : panels.values())
						if(panel.changesPending() && !commit(panel))
							return false;
					return true;
				}
			};
			final String[] groups = m_contextManager.getGroupNames();
			for(int i = 0; i < groups.length; i++)
			{
				final JHMCPanel panel = createPanel(groups[i]);
				panel.setName(groups[i]);
				panels.put(groups[i], panel);
				// The panel's name, not the tab text, is what initializeTab receives.
				pane.addTab(m_device.localize("_" + groups[i]), panel);
			}
			// addTab selects the tab added last
			if(groups.length > 0)
				pane.setSelected(0);
			return pane;
		}

		private JHMCPanel createPanel(final String i_group)
		{
			final JHMCPanel panel = new JHMCPanel();
			panel.setLayout(new BorderLayout());
			final JPanel jpanelContent = new JPanel();
			jpanelContent.setLayout(null);
			jpanelContent.setBackground(Color.white);
			final ViewManager viewManager = new ViewManager(i_group, m_contextManager);
			panel.addHMCListener(viewManager);

			boolean writable = false;
			// The rows go down from y = 20: a label row adds 30, an action or plain control 25,
			// and a wide control 30 plus its height.
			int y = 20;
			final ContextManager.Token[] tokens = m_contextManager.getAttribsByGroupName(i_group);
			for(int i = 0; i < tokens.length; i++)
			{
				final ContextManager.Token token = tokens[i];
				final AttributeContainer.MetaData meta = token.attconProxy.getMetaData();
				if(meta.name.startsWith("#"))
					continue; // internal, as in ContextManager.writeValues
				if(meta.type.equals("label"))
				{
					final JLabel jlabel = new JLabel(m_device.localize(meta.name));
					jlabel.setFont(FONT_BIG_BOLD);
					jlabel.setBounds(20, y + 5, 600, 20);
					jpanelContent.add(jlabel);
					y += 30;
					continue;
				}
				final JLabel jlabel = new JLabel(m_device.localize("_" + meta.name));
				jlabel.setFont(FONT);
				jlabel.setBounds(20, y, X_CONTROL - 30, 20);
				jpanelContent.add(jlabel);
				if(meta.type.equals("action"))
				{
					jpanelContent.add(createActionButton(token, y));
					y += 25;
					continue;
				}
				final JComponent[] controls;
				JComponent wide = null; // a control placed below its label
				if(meta.type.equals("boolean"))
				{
					final JCheckBox jcheckbox = new JCheckBox();
					jcheckbox.setOpaque(false);
					jcheckbox.setBounds(X_CONTROL, y, 20, 20);
					jpanelContent.add(jcheckbox);
					controls = new JComponent[] {jcheckbox, jpanelContent};
				}
				else if(meta.type.equals("choice"))
				{
					// The combo box and the value label share the same bounds; the control manager
					// gets both.
					final JComboBox jcombo = new JComboBox();
					jcombo.setFont(FONT);
					jcombo.setBounds(X_CONTROL, y, 250, 20);
					final JLabel jlabelValue = new JLabel();
					jlabelValue.setFont(FONT);
					jlabelValue.setBounds(X_CONTROL, y, 250, 20);
					jpanelContent.add(jcombo);
					jpanelContent.add(jlabelValue);
					controls = new JComponent[] {jcombo, jlabelValue};
				}
				else if(meta.type.equals("ipv4_addr"))
					controls = paintFields(jpanelContent, X_CONTROL, y, new int[] {35, 35, 35, 35}, 10, ".");
				else if(meta.type.equals("sat"))
					controls = new JComponent[] {wide = new ControlManager_sat.SatPanel(12)};
				else if(meta.type.equals("timezone") || meta.type.equals("plot"))
				{
					wide = new JPanel();
					wide.setSize(640, 400); // the timezone's manager makes it smaller
					controls = new JComponent[] {wide};
				}
				else
				{
					final JTextField jtext = new JTextField();
					jtext.setFont(FONT);
					jtext.setBounds(X_CONTROL, y, meta.type.equals("int") ? 100 : 250, 20);
					jpanelContent.add(jtext);
					controls = new JComponent[] {jtext};
				}
				if(wide != null)
				{
					wide.setLocation(20, y + 20);
					jpanelContent.add(wide);
				}
				viewManager.addControlManager(token.id, controls, panel);
				// Example: a plot panel 400 pixels high moves y by 430.
				y += wide != null ? 30 + wide.getHeight() : 25;
				// Labels and actions skip this line, so only real attributes can bring up the Set
				// button.
				writable |= !meta.readOnly;
			}
			// The height follows the rows, so the scroll pane scrolls when the rows do not fit.
			jpanelContent.setPreferredSize(new Dimension(680, y + 10));
			panel.add(new JScrollPane(jpanelContent), BorderLayout.CENTER);

			final JPanel jpanelButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
			jpanelButtons.setBackground(COLOR_F4F4F4);
			if(writable)
			{
				final JButton jbuttonSet = new JHMCButton(Localizer.localize("@STR_Set"));
				jbuttonSet.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt)
					{
						commit(panel);
					}
				});
				jpanelButtons.add(jbuttonSet);
			}
			final JButton jbuttonRefresh = new JHMCButton(Localizer.localize("@STR_Refresh"));
			jbuttonRefresh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						refreshGroup(i_group, panel, true);
					}
					catch(HMCException_ConnectionFailure exc)
					{
						exc.printStackTrace();
						ErrorDialog.show(exc.getError());
					}
				}
			});
			jpanelButtons.add(jbuttonRefresh);
			panel.add(jpanelButtons, BorderLayout.SOUTH);

			addAutoUpdate(i_group, panel);
			return panel;
		}

		/** An action attrib sends its context's set when the button is pressed. */
		private JButton createActionButton(final ContextManager.Token i_token, int i_y)
		{
			final JButton jbutton = new JHMCButton(m_device.localize("_" + i_token.attconProxy.getMetaData().name));
			jbutton.setLocation(X_CONTROL, i_y);
			jbutton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						i_token.contextRef.refreshIfNecessary();
						// a changed value marks the context dirty, so the commit sends it
						final StringData.Proxy data = (StringData.Proxy)i_token.attconProxy.aquireDataProxy();
						// Empty becomes "*" and anything else becomes "", so the value always
						// differs from before and the commit sends it.
						data.setValue(data.getValue().length() == 0 ? "*" : "");
						i_token.contextRef.commit();
					}
					catch(HMCException exc)
					{
						exc.printStackTrace();
						ErrorDialog.show(exc.getError());
					}
				}
			});
			return jbutton;
		}

		/** Reads the contexts of the group with an auto_update interval again, at the shortest one. */
		private void addAutoUpdate(String i_group, final JHMCPanel i_panel)
		{
			final List<Context> contexts = new ArrayList<Context>();
			// MAX_VALUE never reaches the timer: without auto_update contexts the method returns
			// first.
			int interval = Integer.MAX_VALUE;
			for(Iterator iter = m_contextManager.getContextsFromGroup(i_group).iterator(); iter.hasNext(); )
			{
				final Object context = iter.next();
				if(context instanceof XMLContext && ((XMLContext)context).auto_update)
				{
					contexts.add((Context)context);
					interval = Math.min(interval, ((XMLContext)context).auto_update_interval);
				}
			}
			if(contexts.isEmpty())
				return;
			// the timer is made first, so its first tick also comes after the interval
			i_panel.setTimerDelay(interval);
			i_panel.addTimerListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt)
				{
					try
					{
						// Every auto_update context of the group is read on each tick of the
						// shortest interval, including those with longer intervals.
						for(Context context : contexts)
							context.refresh();
						// pending edits are not overwritten
						if(!i_panel.changesPending() && !i_panel.isRefreshing())
							i_panel.refresh();
					}
					catch(HMCException_ConnectionFailure exc)
					{
						// On a tick a failure is only printed; no dialog is shown.
						exc.printStackTrace();
					}
				}
			});
		}

		/** Reads the group's contexts (all of them or those not yet read) and shows their values. */
		private void refreshGroup(String i_group, JHMCPanel i_panel, boolean i_all)
		 throws HMCException_ConnectionFailure
		{
			for(Iterator iter = m_contextManager.getContextsFromGroup(i_group).iterator(); iter.hasNext(); )
			{
				final Context context = (Context)iter.next();
				// Invalidating first makes refreshIfNecessary read the context even if it has been
				// read before.
				if(i_all)
					context.invalidate();
				context.refreshIfNecessary();
			}
			i_panel.refresh();
		}

		/** Passes the panel's values to the attributes and commits the device's contexts. */
		private boolean commit(JHMCPanel i_panel)
		{
			try
			{
				// Invalid input throws before anything is passed on, so nothing is written.
				if(!i_panel.isCommittable())
					throw new HMCException_ConfigurationErrors(i_panel.getErrors());
				i_panel.beforeCommit();
				// Commits every context of the device, not only this group's; afterwards only this
				// panel is shown anew.
				m_contextManager.commit();
				i_panel.refresh();
				return true;
			}
			catch(HMCException exc)
			{
				exc.printStackTrace();
				ErrorDialog.show(exc.getError());
				return false;
			}
		}
	}
}
