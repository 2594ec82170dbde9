package at.ixtenia.hmc;

import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CommitFailed;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the "Grandfather"-class of all Contexts.
 */
public abstract class Context
{


    /**
     * Useable to get informed from every dirtified field.
     */
    public static interface DirtyListener
    {


        /** Called to indicate a change of the object's data */
        void dirtyFlagged(Context i_context);


    }


    /**
     * Interface of methods to be notified before and after commit().<br/>
     * <br/>
     * (f.e. to track the status of the submitted data).
     */
    public static interface CommitListener
    {


        /** Called just before commit is executed */
        void beforeCommit(Context i_context);


        /**
         * Called after commit executed.<br/><br/>
         *
         * i_SUCCESS is false if the commit did not succeed.
         */
        void afterCommit(Context i_context, boolean i_SUCCESS);


    }


    protected final LinkedList m_dirtyListeners = new LinkedList();
    protected boolean m_dirtyFlag = false;

    protected boolean m_invalid = true;
    protected boolean m_uninitialized = true;

    public abstract boolean isReadonly();

    public abstract boolean isManuallyCommitted();

    public abstract String getName();

    public abstract String getGroupName();

    public abstract List getAttribs();

    protected Context()
    {
    }

    /**
     * Commit changes
     *
     * @returns true if the commit was successfull, false otherwise
     */
    protected abstract boolean performCommit()
            throws HMCException_ConnectionFailure, HMCException_CommitFailed;

    private ArrayList m_commitListeners = new ArrayList();

    /**
     * Refreshes all attribute data.
     */
    public final void refresh()
            throws HMCException_ConnectionFailure
    {
        boolean loaded = false;
        try
        {
            // The flag is set during loading so that updates fired by refreshImpl are treated as
            // dirty; it is cleared only if loading completes.
            m_dirtyFlag = true;
            refreshImpl();
            loaded = true;
            m_uninitialized = false;
            m_dirtyFlag = false;
        }
        finally
        {
            // The context is marked valid only when refreshImpl completes, so a failed refresh
            // leaves it invalid and commit refuses.
            m_invalid = !loaded;
        }
    }

    protected abstract void refreshImpl()
            throws HMCException_ConnectionFailure;

    /**
     * Adds a listener to the context, which gets notified on changes to
     * an attribute of a manually committed context.
     *
     * @param i_dirtyListener The listener notified
     */
    public final void addDirtyListener(DirtyListener i_dirtyListener)
    {
        if(i_dirtyListener == null)
        {
            // Errors.error is called for a null listener, but the null is still added afterwards.
            Errors.error("null added as a commit listener");
        }
        m_dirtyListeners.add(i_dirtyListener);
    }

    public void updated(UpdateEvent evt)
    {
        // Updates that did not change a value are ignored entirely.
        if(evt.value_changed)
        {
            m_dirtyFlag = true;
            // Manually committed contexts only tell the dirty listeners; all others commit at
            // once, on every value change.
            if(isManuallyCommitted())
            {
                final int size = m_dirtyListeners.size();
                for(int i=0; i<size; i++)
                {
                    final DirtyListener l = 
                    (DirtyListener)m_dirtyListeners.get(i);
                    l.dirtyFlagged(this);
                }
            }
            else
            {
                try
                {
                    commit();
                }
                catch(HMCException exc)
                {
                    // Commit failures cannot be thrown from a listener callback, so they are
                    // printed and shown to the user instead.
                    exc.printStackTrace();
                    ErrorDialog.show(exc.getError());
                }
            }
        }
    }

    public final boolean commit()
            throws HMCException_ConnectionFailure, HMCException_CommitFailed
    {
        // A context that was invalidated and not refreshed refuses to commit and throws.
        if(m_invalid == true)
        {
            throw new HMCException_CommitFailed(
                Localizer.localize("@STR_InvalidContext") + ": " + getName()
            );
        }

        // The size is read once, so listeners added during commit get no calls in this round.
        final int size = m_commitListeners.size();
        for(int i=0; i<size; i++)
        {
            final CommitListener l = 
            (CommitListener)m_commitListeners.get(i);
            l.beforeCommit(this);
        }

        // If performCommit throws, afterCommit is never called, although beforeCommit has already
        // run.
        final boolean succeeded = performCommit();

        for(int i=0; i<size; i++)
        {
            final CommitListener l = 
            (CommitListener)m_commitListeners.get(i);
            l.afterCommit(this, succeeded);
        }

        return succeeded;
    }

    /**
     * Adds a listener notified before and after commit() returned.
     *
     * @param i_commitListener Listener to be added
     */
    public final void addCommitListener(final CommitListener i_commitListener)
    {
        if(i_commitListener == null)
        {
            Errors.error("null added as a commit listener");
        }
        m_commitListeners.add(i_commitListener);
    }

    public void invalidate()
    {
        m_invalid = true;
    }

    public boolean isInvalidated()
    {
        return m_invalid;
    }

    public boolean isUninitialized()
    {
        return m_uninitialized;
    }

    public void refreshIfNecessary()
            throws HMCException_ConnectionFailure
    {
        if(m_invalid)
        {
            refresh();
        }
    }


    /** @returns true if the fields of this context have changed */
    public boolean isDirtyFlagged()
    {
        return m_dirtyFlag;
    }


}
