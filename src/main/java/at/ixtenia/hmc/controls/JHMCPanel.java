/*
 * Serves as a tab page that tracks unsaved changes and validity for a set of registered
 * HMCListener children and reports changes to its owning JHMCTabbedPane. refresh, beforeCommit,
 * isCommittable and getErrors loop over those listeners, while notifyOfChange and
 * setChangesPending mark the panel and call hmcPanelChanged on the tabbed pane. A lazily created
 * Swing Timer runs only while the panel is the active tab and has not been stopped, and it
 * forwards ticks to external listeners only while isOnTop holds. dispose releases registered
 * disposables and the timer, and clears the listener set and sets it to null.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Disposable;
import at.ixtenia.hmc.HMCListener;
import at.ixtenia.tools.errors.HMCException_IllegalValue;
import at.ixtenia.tools.utilities.Helper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.Timer;



public class JHMCPanel
  extends JPanel
  implements Disposable, HMCListener
{



    /**
     * Fixed by the constructor; when true, notifyOfChange ignores edits, while setChangesPending
     * still sets the flag directly.
     */
    private final boolean isReadonlyPanel;
    
    private boolean m_changesPending = false;

    private JHMCTabbedPane m_tabbedPane;

    /**
     * Set through setActiveTab; it drives starting and stopping the timer and feeds isOnTop.
     */
    private boolean is_active_tab = false;

    /**
     * Set only by stopTimer and never cleared here, so once it is set, tab activation no longer
     * starts the timer.
     */
    private boolean stopped = false;

    private Timer m_timer;

    /**
     * HashSets, so iteration order is unspecified and a listener added twice is kept once.
     */
    private Set m_hmcListeners = new HashSet();
    
    private Set m_disposables = new HashSet();
    
    /**
     * Cached result of isCommittable, where null means not yet computed; notifyOfChange and
     * refresh reset it to null.
     */
    private Boolean m_isValid = null;




    public JHMCPanel() { isReadonlyPanel = false; }
    
    public JHMCPanel(boolean readonly) { isReadonlyPanel = readonly; }

    /**
     * Accepts a non-null pane exactly once; a second attach throws.
     */
    public void setJHMCTabbedPane (JHMCTabbedPane i_vtb)
    {
        if (i_vtb == null)
            throw new IllegalArgumentException ("null");

        if (m_tabbedPane != null)
            throw new RuntimeException ("Attempt to reinitialize a JHMCPanel");

        m_tabbedPane = i_vtb;

        if (is_active_tab)
            setActiveTab (is_active_tab);
    }

    public JHMCTabbedPane getJHMCTabbedPane()
    {
        return m_tabbedPane;
    }

    /**
     * Acts only when the value changes. Becoming active starts an existing timer unless it has
     * been stopped; becoming inactive stops it. The activeStateChanged hook runs in both cases.
     */
    public void setActiveTab (boolean active)
    {
        if (active != is_active_tab)
        {
            is_active_tab = active;

            if (m_timer != null)
            {
                if (is_active_tab && !stopped)
                {
                    if (! m_timer.isRunning())
                        m_timer.start();
                }
                else
                {
                    if (m_timer.isRunning())
                        m_timer.stop();
                }
            }
            activeStateChanged();
        }
    }


    public boolean changesPending()
    {
        return m_changesPending;
    }

    /**
     * Marks the panel dirty, drops the cached validity and informs the tabbed pane; read-only
     * panels ignore the call.
     */
    public void notifyOfChange()
    {
        if (! isReadonlyPanel)
        {
            m_changesPending = true;
            m_isValid = null;
            notifyJHMCTabbedPane();
        }
    }

    public void setChangesPending(boolean i_changesPending)
    {
        m_changesPending = i_changesPending;
        notifyJHMCTabbedPane();
    }
    
    public void notifyJHMCTabbedPane()
    {
        if (m_tabbedPane != null)
            m_tabbedPane.hmcPanelChanged (this);
    }

    /**
     * Empty hook for subclasses, called after each change of the active flag.
     */
    protected void activeStateChanged()
    {
    }


    /**
     * Listeners that receive the ticks of the single shared timer, in the order they were added.
     */
    private List m_externalTimerActionListeners = new ArrayList();

    private ActionListener m_timerActionListener = new ActionListener()
    {
        public void actionPerformed (ActionEvent evt)
        {
            // Ticks are passed on only while isOnTop holds, so a selected tab whose tabbed pane is
            // not on top forwards nothing.
            if (JHMCPanel.this.isOnTop())
            {
                Iterator iter = m_externalTimerActionListeners.iterator();
                ActionListener listener;

                while (iter.hasNext())
                {
                    listener = (ActionListener) iter.next();
                    listener.actionPerformed(evt);
                }
            }
        }
    };

    /**
     * The first call creates the timer with this delay and starts it only if the panel is active
     * and not stopped; later calls only change the delay.
     */
    public void setTimerDelay (int millis)
    {
        if (m_timer == null)
        {
            m_timer = new Timer (millis, m_timerActionListener);

            if (is_active_tab && !stopped)
                m_timer.start();
        }
        else
        {
            m_timer.setDelay (millis);
        }
    }

    public void addTimerListener (ActionListener listener)
    {
        if (m_timer == null)
        {
            // A timer created here uses 5000 ms unless setTimerDelay was called earlier.
            m_timer = new Timer (5000, m_timerActionListener);

            if (is_active_tab && !stopped)
                m_timer.start();
        }
        m_externalTimerActionListeners.add (listener);
    }

    public void removeTimerListener (ActionListener listener)
    {
        if (m_timer != null)
            m_externalTimerActionListeners.remove (listener);
    }

    /**
     * Needs a timer created earlier by setTimerDelay or addTimerListener.
     */
    public void stopTimer()
    {
        stopped = true;
        m_timer.stop();
    }


    private volatile boolean m_is_refreshing = false;

    public boolean isRefreshing()
    {
        return m_is_refreshing;
    }

    /**
     * Refuses re-entry, then calls refresh on each listener. It clears the pending flag through
     * setChangesPending, which also notifies the tabbed pane, and drops the cached validity. If a
     * listener throws, the changes stay pending, but the finally block still clears the refreshing
     * flag.
     */
    public void refresh()
    {
        if (m_is_refreshing)
            throw new RuntimeException ("refresh() invoked recursively in JHMCTabbedPane");

        try
        {
            m_is_refreshing = true;

            HMCListener listener;          
            Iterator iter = m_hmcListeners.iterator();
            while (iter.hasNext())
            {
                listener = (HMCListener) iter.next();
                listener.refresh();
            }
            setChangesPending (false);
            m_isValid = null;
        }
        finally
        {
            m_is_refreshing = false;
        }
    }

    /**
     * The first HMCException_IllegalValue from a listener ends the loop and propagates to the
     * caller.
     */
    public void beforeCommit() throws HMCException_IllegalValue
    {
        HMCListener listener;          
        Iterator iter = m_hmcListeners.iterator();
        while (iter.hasNext())
        {
            listener = (HMCListener) iter.next();
            listener.beforeCommit();
        }
    }
    
    public void addHMCListener(HMCListener listener)
    {
        m_hmcListeners.add(listener);
    }
    
    public void removeHMCListener(HMCListener listener)
    {
        m_hmcListeners.remove(listener);
    }
    
    /**
     * Without a tabbed pane, the panel's own active flag decides; with one, both this tab and the
     * pane must be on top.
     */
    public boolean isOnTop()
    {
        if (m_tabbedPane == null)
            return is_active_tab;
        if (is_active_tab && m_tabbedPane.isOnTop())
            return true;
        return false;
    }
    

    public void dispose()
    {
        // A failing disposable is printed and the loop moves on to the rest.
        Iterator iter = m_disposables.iterator();
        while (iter.hasNext())
        {
            try
            {
                Disposable disp = (Disposable) iter.next();
                disp.dispose();
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }
        
        if (m_timer != null)
        {
            m_timer.stop();
            m_externalTimerActionListeners.clear();
            // Setting m_timer to null means a later setTimerDelay or addTimerListener builds a
            // fresh timer.
            Helper.removeActionListeners(m_timer);
            m_timer = null;
        }
        
        m_hmcListeners.clear();
        m_hmcListeners = null;
    }

    public void addDisposable(Disposable i_disposable)
    {
        m_disposables.add(i_disposable);
    }
    
    public void removeDisposable(Disposable i_disposable)
    {
        m_disposables.remove(i_disposable);
    }

    public boolean isCommittable()
    {
        // cached until the next change or refresh
        if (m_isValid != null)
            return m_isValid.booleanValue();
        
        // Stops at the first listener that reports false; an empty listener set yields true.
        Iterator iter = m_hmcListeners.iterator();
        boolean valid = true;
        HMCListener hmclistener;
        
        while (iter.hasNext())
        {
            hmclistener = (HMCListener) iter.next();
            if (! hmclistener.isCommittable())
            {
                valid = false;
                break;
            }
        }
        
        m_isValid = (valid?Boolean.TRUE:Boolean.FALSE);

        return m_isValid.booleanValue();
    }

    /**
     * Concatenates every listener's errors in set iteration order. A listener that returns null
     * makes addAll throw a NullPointerException, which is caught, logged with the listener's class
     * and skipped.
     */
    public List getErrors()
    {
        List list = new ArrayList();
        
        Iterator iter = m_hmcListeners.iterator();
        HMCListener hmclistener;
        
        while (iter.hasNext())
        {
            hmclistener = (HMCListener) iter.next();
            try
            {
                list.addAll(hmclistener.getErrors());
            }
            catch (NullPointerException exc)
            {
                System.err.println ("Caught return of <null> error list.\n" +
                                    "Guilty HMCListener class: " + hmclistener.getClass());
                exc.printStackTrace();
            }
        }
        
        return list;
    }

}
