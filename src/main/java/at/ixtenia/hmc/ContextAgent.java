package at.ixtenia.hmc;

import at.ixtenia.tools.errors.HMCException_CommitFailed;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

/**
 * Contains context-specific commit() and refresh-methods.
 */
public interface ContextAgent
{


    /**
     * (Re)loads all data and reinitializes the context.
     */
    void refresh()
            throws HMCException_ConnectionFailure;

    /** Commits the data of this Context */
    void commit()
            throws HMCException_CommitFailed, HMCException_ConnectionFailure;

    /** Invalidates data in this context */
    void invalidate();


}
