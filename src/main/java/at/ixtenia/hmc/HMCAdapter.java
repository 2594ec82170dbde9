/*
 * Gives HMCListener do-nothing defaults so that subclasses override only what they need. refresh
 * and beforeCommit do nothing, getErrors returns an empty list and isCommittable returns true.
 */
package at.ixtenia.hmc;

import at.ixtenia.tools.errors.HMCException_IllegalValue;

import java.util.LinkedList;
import java.util.List;

public abstract class HMCAdapter implements HMCListener
{

///////////////////////////////////////////////////////////////////////////////

  /**
   * Does nothing by default.
   */
  public void refresh()
  {
  }

///////////////////////////////////////////////////////////////////////////////

  public void beforeCommit() throws HMCException_IllegalValue
  {
  }

///////////////////////////////////////////////////////////////////////////////

  public List getErrors()
  {
    // A new list is returned on each call, so callers may add to it.
    return new LinkedList();
  }

///////////////////////////////////////////////////////////////////////////////

  public boolean isCommittable()
  {
    return true;
  }

///////////////////////////////////////////////////////////////////////////////

}
