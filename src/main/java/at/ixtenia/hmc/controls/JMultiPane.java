/*
 * Stacks several components in one panel and shows only one at a time, each wrapped either in a
 * borderless, transparent scroll pane or in a plain BorderLayout panel, depending on the
 * constraints given to add. addImpl and remove keep three structures in step: the map from each
 * added component to its wrapper, the list of wrappers, and the ordered list of components.
 * setVisibleComponent hides the previous wrapper, shows the new one and keeps the visible
 * component at the front of the ordered list, which paintComponents relies on. An internal empty
 * panel is added first, so the pane always has something to show.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.tools.utilities.Errors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class JMultiPane extends JPanel  {

	public static final Constraints SCROLLING_ON = new Constraints("SCROLLING_ON");
	public static final Constraints SCROLLING_OFF = new Constraints("SCROLLING_OFF");
	
	
	/**
	 * Wrappers in the order they were added; the resize listener uses this list to size every
	 * wrapper.
	 */
	private ArrayList m_jcomponents = new java.util.ArrayList();
	/**
	 * Added components, not their wrappers; the visible one is kept at index 0 and the others
	 * follow it.
	 */
	private LinkedList m_sortedList = new LinkedList();
	/**
	 * Maps each added component to its wrapper, and is also the test for whether a component has
	 * been added.
	 */
	private HashMap m_map = new HashMap();
	private final JPanel m_dummy;
	private Component m_visibleComponent;

	public JMultiPane()
	{
		super();
		setBorder(null);
		m_dummy = new JPanel();
		m_dummy.setName("JMultiPane.m_dummy");
		m_dummy.setOpaque(false);
		// needed so that this component will never be empty (also in initialization)
		add(m_dummy, SCROLLING_ON);
		m_visibleComponent = m_dummy;
		// Listener die die verschiedenen Componenten in der Größe anpasst
		addComponentListener(new ComponentAdapter(){
		
			/* (non-Javadoc)
			 * @see java.awt.event.ComponentAdapter#componentResized(java.awt.event.ComponentEvent)
			 */
			public void componentResized(ComponentEvent arg0)
			{
				if(m_jcomponents.isEmpty())
					return;
				
				// setLayout is a no-op, so no layout manager sizes the wrappers; each one is given
				// this panel's full size here.
				int size = m_jcomponents.size();
				for(int i=0;i<size;i++)
				{
					Component comp = (Component)m_jcomponents.get(i);
					Dimension dim = getSize();
					comp.setSize(dim);
				}
				
				// Switching to the empty panel and back hides and re-shows the current wrapper,
				// with invalidate and repaint after each step, so it is drawn again at its new
				// size; m_sortedList keeps its order because the second switch swaps the two front
				// entries back.
				Component orig = m_visibleComponent;
				setVisibleComponent(m_dummy);
				invalidate();
				repaint();
				setVisibleComponent(orig);
				invalidate();
				repaint();
			}
		});
	}

	protected void addImpl(Component i_comp, Object i_constraints, int i_idx ) {
		// Test for illegal Arguments
		if(i_comp == null)
			throw new NullPointerException();
		// Adding the same component twice is silently ignored.
		if(m_map.containsKey(i_comp))
			return;
		if(i_constraints != null && !(i_constraints instanceof Constraints))
			throw new IllegalArgumentException("Illegal constraints type for JMultiPane: "+i_constraints.getClass() );
		
		boolean scrolling;
		// Constraints does not override equals, so these are identity checks against the two
		// constants; null counts as SCROLLING_ON.
		if( SCROLLING_ON.equals(i_constraints) || i_constraints == null)
		{
			scrolling = true;
		}
		else if(SCROLLING_OFF.equals(i_constraints))
		{
			scrolling = false;
		}
		else
		{
			throw new IllegalArgumentException("Unknown JMultiPane.Constraints Value: "+i_constraints);
		}
		
		if(i_comp instanceof JComponent)
		{
			((JComponent)i_comp).setBorder(null);
		}
		
		if(scrolling)
		{
        JScrollPane jspane =  new JScrollPane(i_comp,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jspane.setName("containing jspane for "+i_comp.getName());
        jspane.setWheelScrollingEnabled(true);
        JScrollBar jsb = jspane.getVerticalScrollBar();
        // Vertical scrolling moves 20 pixels per unit step.
        jsb.setUnitIncrement(20);
        // Placed at the origin with this panel's size because no layout manager does it, and kept
        // hidden until setVisibleComponent shows it.
        jspane.setLocation(0, 0);
        jspane.setSize(getSize());
        jspane.setVisible(false);
        jspane.setBorder(null);
        jspane.setOpaque(false);
        jspane.getViewport().setOpaque(false);
        // Only the wrapper becomes a child of this panel; i_comp is reached through m_map.
        super.addImpl(jspane, i_constraints, i_idx);
        m_jcomponents.add(jspane);
        m_sortedList.addLast(i_comp);
        m_map.put(i_comp, jspane);
        jspane.getVerticalScrollBar().setValue(0);
		}
		else
		{
			JPanel jpanel = new JPanel();
			jpanel.setName("containing jpanel for "+i_comp.getName());
			jpanel.setLayout(new BorderLayout());
			jpanel.add(i_comp,BorderLayout.CENTER);
			jpanel.setLocation(0, 0);
			jpanel.setSize(getSize());
			jpanel.setVisible(false);
			jpanel.setBorder(null);
			jpanel.setOpaque(false);
			super.addImpl(jpanel, i_constraints, i_idx);
			m_jcomponents.add(jpanel);
			m_sortedList.addLast(i_comp);
			m_map.put(i_comp, jpanel);

			
		}


		// The empty panel's wrapper is counted too, so this holds only for the empty panel itself
		// and the first real component, which are shown at once. For example, adding A and then B
		// makes A visible, while B stays hidden until it is selected.
		if(m_jcomponents.size() <= 2)
		{
			setVisibleComponent(i_comp);
			invalidate();
			repaint();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Container#remove(java.awt.Component)
	 */
	public void remove(Component i_comp)
	{
		if(i_comp == null)
		{
			(new NullPointerException("cannot remove foreign component (i_comp == null)")).printStackTrace();
			return;
		}
		
		// The lookup is by the added component, not its wrapper; a component that was never added
		// is reported and ignored.
		JComponent pane = (JComponent)m_map.get(i_comp);
		if(pane == null)
		{
			System.err.println("cannot remove foreign component (pane == null): "+i_comp.hashCode());
			return;
		}
		
		// Before the visible component goes, a neighbour is shown. The visible one sits at index
		// 0, so index 1 is chosen: for [A, B, dummy], removing A shows B and leaves [B, dummy].
		if(m_jcomponents.size() > 1)
			if( i_comp == m_visibleComponent )
			{
				// get old-index
				int idx = m_sortedList.indexOf(i_comp); 
				if(idx < 0)
				{
					System.err.println("cannot remove foreign component (idx < 0)");
					return;					
				}
				
				if(idx == 0)
					setVisibleComponent((JComponent)m_sortedList.get(1));
				else
					setVisibleComponent((JComponent)m_sortedList.get(idx-1));
			}

		m_jcomponents.remove(pane);
		m_sortedList.remove(i_comp);
		m_map.remove(i_comp);
		super.remove(pane);
	}
	
	/**
	 * Closed set of constraint values: the constructor is private, so SCROLLING_ON and
	 * SCROLLING_OFF are the only instances, and toString supplies the name used in error messages.
	 */
	public static final class Constraints
	{
		
		private final String m_name;

		private Constraints(String i_name)
		{
			m_name = i_name;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			return m_name;
		}
		
	}

	/**
	 * Null selects the empty panel; a component that was never added throws
	 * IllegalArgumentException before anything changes.
	 */
	public void setVisibleComponent(Component i_comp)
		{
		if(i_comp == null)
			i_comp = m_dummy;
			
		Component containingComp = (Component)m_map.get(i_comp);
		if(containingComp == null)
			throw new IllegalArgumentException("Cannot Show Component in JMultiPane (not added): "+i_comp);
	
		if(m_visibleComponent != i_comp)
		{
			if(m_visibleComponent != null)
			{
				((Component)m_map.get(m_visibleComponent)).setVisible(false);
				int idx_viscom = m_sortedList.indexOf(m_visibleComponent);
				// Usual case: the current component is at the front, so the two entries trade
				// places and i_comp becomes index 0. For example, showing C in [A, B, C] gives [C,
				// B, A].
				if(idx_viscom == 0)
				{
					int idx_comp = m_sortedList.indexOf(i_comp);
					// The check passed to Errors._assert expects i_comp not to be at the front
					// already, which follows from it differing from the visible component.
					Errors._assert(idx_comp != 0); // otherwise (idx_viscom == idx_comp == 0)
					
					// SWAP
					m_sortedList.set(idx_comp, m_visibleComponent);
					m_sortedList.set(0, i_comp);

				}
				else
					(new Exception("m_visibleComponent at index "+idx_viscom)).printStackTrace();

			}
			else
			{
				// get old-index
				int idx = m_sortedList.indexOf(i_comp); 
				// Nothing was visible yet (the first call, from addImpl), so i_comp is moved to
				// the front rather than swapped.
				if(idx != 0)
				{
					// remove from list
					m_sortedList.remove(idx);
					// move to front
					m_sortedList.addFirst(i_comp);
				}

				// be sure
				Errors._assert(m_sortedList.indexOf(i_comp) == 0);
				
			}
			
		}
		else
		{
			// Re-showing the current component leaves the list unchanged; the index is only
			// checked.
			int idx_viscom = m_sortedList.indexOf(m_visibleComponent);
			if(idx_viscom != 0)
				(new Exception("m_visibleComponent at index "+idx_viscom)).printStackTrace();
		}
		containingComp.setVisible(true);
		m_visibleComponent = i_comp;
		
		// The index is only checked and logged to standard error; nothing is corrected here.
		int idx = m_sortedList.indexOf(i_comp); 
		if(idx != 0)
			System.err.println("\nm_sortedList.indexOf(i_comp)" + m_sortedList.indexOf(i_comp)+"\n");
		
		repaint();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Container#setLayout(java.awt.LayoutManager)
	 */
	public void setLayout(LayoutManager layout)
	{
		// no Layout will be set
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
	}


	/* (non-Javadoc)
	 * @see java.awt.Container#paintComponents(java.awt.Graphics)
	 */
	public void paintComponents(Graphics g)
	{
		// Paints only the wrapper of the component at index 0, which setVisibleComponent keeps as
		// the visible one.
		if(m_sortedList.isEmpty())
			return;
		
		Component comp = (Component) m_map.get(m_sortedList.get(0));
		comp.paint(g);
	}
	
	public Component getVisibleComponent()
	{
		return m_visibleComponent;
	}
	
}
