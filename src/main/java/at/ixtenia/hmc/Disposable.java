package at.ixtenia.hmc;

/**
 * For objects that need cleanup when no longer used.
 */
public interface Disposable
{

///////////////////////////////////////////////////////////////////////////////

   /** Needs to be called when this object is not needed anymore. */
  void dispose();

}
