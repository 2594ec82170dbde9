package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Disposable;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.devices.HMCTreeCellRenderer;
import at.ixtenia.hmc.dialogs.CommitDialog;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The controls of one device: a tab strip whose tabs are JHMCPanels (the colours come from
 * JHMCStyleTabControl). While the pane is active (its device node selected) the panel of the
 * selected tab is the active one; the first time a panel comes on top, initializeTab is called
 * with the panel's name. The edit state is the worst one of the panels: 0 normal, 1 changes,
 * 2 invalid changes (see HMCTreeCellRenderer).
 */
public class JHMCTabbedPane
	extends JHMCStyleTabControl
	implements Disposable
{
	/** the stars drawn behind a device's name in the tree (at most 12 x 18 pixels) */
	public static final Image imageSternChanges
		= ImageLoader.loadImageFromResource("pics/buttons/stern_changes.png");
	public static final Image imageSternInvalid
		= ImageLoader.loadImageFromResource("pics/buttons/stern_invalid.png");

	private final String m_deviceID;
	private final List<JComponent> m_components = new ArrayList<JComponent>();
	private final List<JHMCPanel> m_panels = new ArrayList<JHMCPanel>();
	private final Set<JHMCPanel> m_initialized = new HashSet<JHMCPanel>();
	private boolean m_active = false;
	private boolean m_disposed = false;

	/**
	 * @param i_deviceID	names the device in the question whether to commit (beforeDispose)
	 */
	public JHMCTabbedPane(String i_deviceID)
	{
		m_deviceID = i_deviceID;
	}

	@Override
	public TabID addTab(String i_tabText, JComponent i_jcomponent)
	{
		// Kept in the order of addTab so that the index from getSelected() picks the component;
		// removeTab keeps the list in line.
		m_components.add(i_jcomponent);
		if(i_jcomponent instanceof JHMCPanel)
		{
			((JHMCPanel)i_jcomponent).setJHMCTabbedPane(this);
			m_panels.add((JHMCPanel)i_jcomponent);
		}
		return super.addTab(i_tabText, i_jcomponent);
	}

	@Override
	public void removeTab(JComponent i_jcomponent)
	{
		m_components.remove(i_jcomponent);
		m_panels.remove(i_jcomponent);
		super.removeTab(i_jcomponent);
	}

	@Override
	public void setSelected(int idx)
	{
		super.setSelected(idx);
		try
		{
			updateActiveTab();
		}
		catch(HMCException_ConnectionFailure exc)
		{
			exc.printStackTrace();
			ErrorDialog.show(exc.getError());
		}
	}

	public void setActive(boolean i_active)
	 throws HMCException_ConnectionFailure
	{
		m_active = i_active;
		updateActiveTab();
	}

	private void updateActiveTab()
	 throws HMCException_ConnectionFailure
	{
		// After dispose, selection and activation changes have no effect.
		if(m_disposed)
			return;
		final int selected = getSelected();
		// An index outside the list selects no component, so every panel becomes inactive.
		final JComponent top = selected >= 0 && selected < m_components.size() ? m_components.get(selected) : null;
		for(JHMCPanel panel : m_panels)
			panel.setActiveTab(m_active && panel == top);
		// Set.add is false for a panel already initialized, so initializeTab runs only on its
		// first time on top.
		if(m_active && top instanceof JHMCPanel && m_initialized.add((JHMCPanel)top))
		{
			boolean success = false;
			try
			{
				initializeTab(top.getName());
				success = true;
			}
			finally
			{
				// tried again the next time the tab comes on top
				if(!success)
					m_initialized.remove(top);
			}
		}
	}

	/**
	 * Called the first time the tab of the panel named i_name comes on top; a view reads the
	 * panel's values here.
	 */
	public void initializeTab(String i_name)
	 throws HMCException_ConnectionFailure
	{
	}

	/**
	 * Commits the pending changes of all panels (answer "yes" in beforeDispose).
	 * @return	true iff all were committed; without an override nothing is.
	 */
	protected boolean commitChanges()
	{
		return false;
	}

	public boolean isOnTop()
	{
		return m_active && !m_disposed;
	}

	public int getEditState()
	{
		int state = HMCTreeCellRenderer.STATE_NORMAL;
		for(JHMCPanel panel : m_panels)
		{
			if(panel.changesPending())
				state = Math.max(state, panel.isCommittable() ? HMCTreeCellRenderer.STATE_CHANGES : HMCTreeCellRenderer.STATE_INVALID);
		}
		return state;
	}

	public void hmcPanelChanged(JHMCPanel i_panel)
	{
		repaint();
		if(MainFrame.getInstance() != null)
			MainFrame.getInstance().notifyTree();
	}

	/**
	 * Asks whether pending changes are to be committed.
	 * @return	true iff the dispose is to be canceled.
	 */
	public boolean beforeDispose()
	{
		if(getEditState() == HMCTreeCellRenderer.STATE_NORMAL)
			return false;
		switch(CommitDialog.showDialog(m_deviceID))
		{
			case CommitDialog.RESULT_YES:
				// A failed commit cancels the dispose, so the changes are kept.
				return !commitChanges();
			case CommitDialog.RESULT_NO:
				return false;
			// Any other answer, such as cancel, keeps the pane.
			default:
				return true;
		}
	}

	public void dispose()
	{
		// Set first, so updateActiveTab ignores later selection calls.
		m_disposed = true;
		for(JHMCPanel panel : m_panels)
		{
			panel.setActiveTab(false);
			panel.dispose();
		}
		m_panels.clear();
		m_initialized.clear();
	}
}
