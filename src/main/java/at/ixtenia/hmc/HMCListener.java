package at.ixtenia.hmc;

import at.ixtenia.tools.errors.HMCException_IllegalValue;

import java.util.List;

/**
 * Implemented by views that show and edit device data; the commit code calls them.
 */
public interface HMCListener
{

///////////////////////////////////////////////////////////////////////////////

  /**
   * A (frequently called) method to ensure the refreshment of the displayed
   * device state(s).
   */
  void refresh();

///////////////////////////////////////////////////////////////////////////////

  /**
   * This method is called before the changes in this HMCListener are committed.
   * Time to validate the inserted data.
   *
   * @exception HMCException_IllegalValue thrown if any information is invalid
   */
  void beforeCommit() throws HMCException_IllegalValue;

///////////////////////////////////////////////////////////////////////////////

  /**
   * @return Returns true if these changes can be committed, false otherwise.
   */
  boolean isCommittable();

///////////////////////////////////////////////////////////////////////////////

  /**
   * @return List of errors
   */
  List getErrors();

///////////////////////////////////////////////////////////////////////////////

}
