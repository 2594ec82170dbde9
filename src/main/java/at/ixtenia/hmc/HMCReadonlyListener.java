package at.ixtenia.hmc;

import at.ixtenia.tools.errors.HMCException_IllegalValue;

import java.util.LinkedList;
import java.util.List;

/**
 * A HMCReadonlyListener is an implementation of the HMCListener interface that
 * has nothing to change in the Device. Thus beforeCommit does nothing,
 * getErrors returns an empty list and isCommittable returns true, to make
 * implementing HMCReadonlyListeners easier for the programmer.
 */
public abstract class HMCReadonlyListener implements HMCListener
{

///////////////////////////////////////////////////////////////////////////////

  /**
   * The implementation of this method has to refresh the data displayed on the
   * HMCListener.
   */
  public abstract void refresh();

///////////////////////////////////////////////////////////////////////////////

  /**
   * Does nothing.
   *
   * @exception HMCException_IllegalValue thrown if any information is invalid
   */
  public final void beforeCommit() throws HMCException_IllegalValue
  {
  }

///////////////////////////////////////////////////////////////////////////////

  public List getErrors()
  {
    // A new list on every call, so callers may change it.
    return new LinkedList();
  }

///////////////////////////////////////////////////////////////////////////////

  public boolean isCommittable()
  {
    return true;
  }

///////////////////////////////////////////////////////////////////////////////

}
