/*
 * Keeps a device's attributes and contexts, indexed by "group.attrib" id, by group, and in
 * insertion order, and moves their values between memory, a line-based text status format and
 * serialized object streams. integrateContext registers a context and feeds each of its attribute
 * proxies into add. commit, refresh, invalidate and getContextsFromGroup walk the registered
 * contexts, while getSnapshot, rollback(Snapshot) and dispose walk the attributes in insertion
 * order. Loading parses every value into a deep copy first and assigns the copies only after the
 * whole input has passed its checks, so a rejected file leaves the current values untouched.
 * commit runs the post-commit listeners once its context loop finishes without an exception.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.dialogs.YesNoDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.errors.HMCException_CommitFailed;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContextManager
{
	/**
	 * When true, commit deep-copies each context's attributes before committing and prints to
	 * stderr every attribute that differs afterwards.
	 */
	private static final boolean TEST_COMMIT = HMCMain.DEVELOPMENT_MODE;
	
	/**
	 * Maps a "group.attrib" id to its Token; a later add of the same id with a "label" type
	 * replaces the entry here.
	 */
	private final HashMap m_attribs = new HashMap ();
	/**
	 * Tokens in add order; getSnapshot and rollback(Snapshot) pair array slots with tokens by this
	 * position, so the list must not change between the two calls.
	 */
	private final ArrayList m_attribsSorted = new ArrayList ();
	/**
	 * Group name to an ArrayList of that group's tokens, in add order.
	 */
	private final HashMap m_attribsByGroup = new HashMap ();
	/**
	 * Set for constant-time membership; the list below keeps the first-seen order for
	 * getGroupNames.
	 */
	private final Set m_groupNames = new HashSet ();
	private final ArrayList m_groupNamesSorted = new ArrayList ();
	/**
	 * Key is groupName + '.' + context name, and each key holds exactly one Context instance; a
	 * different instance under an existing key is a conflict.
	 */
	private final Map m_contexts = new HashMap ();
	private final Device m_device;
	/**
	 * Called in registration order by callPostCommitListeners.
	 */
	private final LinkedList m_postCommitListeners = new LinkedList ();

	public ContextManager (Device i_device) {
		m_device = i_device;
	}

	public Device getDevice () {
		return m_device;
	}
	
	/**
	 * Immutable binding of an attribute id to its owning context and its attribute container
	 * proxy.
	 */
	public static final class Token
	{
		public final String id;
		public final Context contextRef;
		public final AttributeContainer.Proxy attconProxy;
		
		public Token (String i_id, Context i_contextRef, AttributeContainer.Proxy i_attconProxy)
		{
			id = i_id;
			contextRef = i_contextRef;
			attconProxy = i_attconProxy;
		}
	}
	
	/**
	 * Accepts ids like "clock.time" or "clock.#hidden": word characters, exactly one dot, and an
	 * optional '#' at the start of the attribute part.
	 */
	Pattern valid_id = Pattern.compile ("\\w+\\.#?\\w+");
	
	/**
	 * Registers one token under id after checking the id shape, duplicates, and that the token's
	 * context matches the id's group. A duplicate id is tolerated only when the new token's
	 * metadata type is "label"; then the map entry is replaced while the sorted list and the group
	 * list gain the new token as well.
	 */
	public void add (String id, Token i_token)
	{
		if (!valid_id.matcher (id).matches ())
			throw new IllegalArgumentException ("illegal 'group.attrib' id: " + id);
		
		if (m_attribs.get (id) != null  &&  !i_token.attconProxy.getMetaData().type.equals ("label"))
			throw new IllegalArgumentException ("attempting to add duplicate, id: " + id);
		
		String groupname;
		try {
			// Because valid_id already matched, the part before the dot exists, e.g. "clock.time"
			// gives "clock".
			groupname = id.split ("\\.")[0];
		} catch (IndexOutOfBoundsException exc) {
			throw new RuntimeException ("split(\".\")[0] failed for id " + id);
		}
		// For example group "clock" and context "main" give the key "clock.main".
		String contextKey = groupname + '.' + i_token.contextRef.getName ();
		Context context = i_token.contextRef;
		
		if (!context.getGroupName ().equals (groupname))
			throw new RuntimeException ("context.getGroupName() ('" + context.getGroupName ()
					+ "') doesn't fit groupname ('" + groupname + "')");

		// The first registration stores the context; re-adding the same instance is a no-op, which
		// lets integrateContext pre-register the context before adding its attributes.
		Context contextInMap = (Context) m_contexts.get (contextKey);
		if (contextInMap == null) {
			m_contexts.put (contextKey, context);
		} else if (contextInMap != context) {
			throw new RuntimeException ("Context Name Conflict: " + contextKey);
		}
		
		m_attribs.put (id, i_token);
		m_attribsSorted.add (i_token);
		ArrayList abg = (ArrayList) m_attribsByGroup.get (groupname);
		if (abg == null) {
			abg = new ArrayList ();
			m_attribsByGroup.put (groupname, abg);
		}
		abg.add (i_token);
		if (!m_groupNames.contains (groupname)) {
			m_groupNames.add (groupname);
			m_groupNamesSorted.add (groupname);
		}
	}

	/**
	 * Throws for an unknown id instead of returning null; use hasAttrib to probe.
	 */
	public Token get (String id)
	{
		Token token = (Token) m_attribs.get (id);
		if (token == null)
			throw new IllegalArgumentException ("no such attrib available, id: " + id);
		return token;
	}
	
	public boolean hasAttrib (String id)
	{
		Token token = (Token) m_attribs.get (id);
		if (token != null)
			return true;
		return false;
	}
	

	/**
	 * The id is the combined "group.contextName" key, the same one getContext expects.
	 */
	public boolean hasContext (String id)
	{
		Context context = (Context) m_contexts.get (id);
		if (context != null)
			return true;
		return false;
	}

	
	public Context getContext (String contextID)
	{
		Context context = (Context) m_contexts.get (contextID);
		if (context == null)
			throw new IllegalArgumentException ("no auch context available, id: " + contextID);
		return context;
	}

	
	/**
	 * Returns a fresh list, so callers may change it without touching the registry; order follows
	 * HashMap iteration, not registration.
	 */
	public List getAllContexts () {
		return new ArrayList (m_contexts.values ());
	}
	
	
	public Token[] getAttribsSorted () {
		return (Token[]) m_attribsSorted.toArray (new Token[m_attribsSorted.size ()]);
	}
	
	
	public String[] getGroupNames () {
		return (String[]) m_groupNamesSorted.toArray (new String[m_groupNamesSorted.size ()]);
	}

	
	public boolean hasGroupName (String groupName) {
		return m_groupNames.contains (groupName);
	}

	
	/**
	 * For an unknown group, prints the available group names to stderr before throwing.
	 */
	public Token[] getAttribsByGroupName (String groupname)
	{
		ArrayList al = (ArrayList) m_attribsByGroup.get (groupname);
		if (al == null) {
			System.err.println ("unavailable group name: " + groupname + "\n Available: ");
			for (Iterator iter = m_groupNames.iterator (); iter.hasNext ();)
				System.err.print (iter.next () + "  ");
			throw new IllegalArgumentException ("unavailable group name: " + groupname);
		}
		return (Token[]) al.toArray (new Token[al.size ()]);
	}

	
	/**
	 * Registers the context under its "group.name" key, then adds each attribute as a
	 * "group.attribName" token via add. Every attribute's metadata groupname must equal the
	 * context's group, otherwise both names are printed and a RuntimeException is thrown. If add
	 * throws partway through, the context and the attributes added before it stay registered.
	 */
	public void integrateContext (Context i_context)
	{
		String contextKey = i_context.getGroupName () + '.' + i_context.getName ();
		Context contextInMap = (Context) m_contexts.get (contextKey);
		if (contextInMap == null) {
			m_contexts.put (contextKey, i_context);
		} else if (contextInMap != i_context) {
			throw new RuntimeException ("Context Name Conflict: " + contextKey);
		}
		
		String groupName = i_context.getGroupName ();
		List attcons = i_context.getAttribs ();
		int size = attcons.size ();
		for (int i=0; i<size; ++i) {
			AttributeContainer.Proxy acon = (AttributeContainer.Proxy) attcons.get (i);
			if (!acon.getMetaData ().groupname.equals (groupName))	{
				System.err.println (
						"metadata groupname: " + acon.getMetaData ().groupname + ", groupName: " + groupName);
				throw new RuntimeException ("acon.getMetaData().groupname.equals(groupName)");
			}
			String id = groupName + '.' + acon.getMetaData ().name;
			add (id, new Token (id, i_context, acon));
		}
	}
	
	
	/**
	 * Writes the text format that readValues(BufferedReader, boolean) reads: a header line, the
	 * descriptor's toString line, one "id: value;" line per attribute, a blank line, then the
	 * count. Attributes whose name starts with '#' are neither written nor counted; for example
	 * two visible attributes and one "#x" produce a final line "2". Groups follow HashSet order,
	 * and within a group the add order.
	 */
	public void writeValues (PrintWriter pw) throws IOException
	{
		pw.println ("hmc device status v02.00");
		pw.println (m_device.deviceDescriptor);
		
		int numAttribs = 0;
		for (Iterator iterGroupNames = m_groupNames.iterator (); iterGroupNames.hasNext (); ) {
			String groupName = (String) iterGroupNames.next ();
			ArrayList attribs = (ArrayList) m_attribsByGroup.get (groupName);
			int size = attribs.size ();
			for (int i=0; i<size; ++i)
			{
				Token token = (Token) attribs.get (i);
				if (!token.attconProxy.getMetaData ().name.startsWith ("#")) {
					pw.printf ("%s: ", token.id);
					token.attconProxy.writeValue (pw);
					pw.println (';');
					numAttribs++;
				}
			}
		}
		
		pw.println ();
		pw.println (numAttribs);
	}
	

	/**
	 * error holds the message, or "" when built without one.
	 */
	public static final class CorruptFileException extends Exception
	{
		public final String error;
		public CorruptFileException () {
			error = "";
		}
		public CorruptFileException (String i_error) {
			super (i_error);
			error = i_error;
		}
	}
	

	/**
	 * Same as the three-argument form with return_old_values false, discarding the result.
	 */
	public void readValues (ObjectInputStream ois, boolean try_to_ignore)
		throws IOException, ClassNotFoundException, CorruptFileException
	{
		readValues (ois, try_to_ignore, false);
	}
	
	
	public void readValues (ObjectInputStream ois)
		throws IOException, ClassNotFoundException, CorruptFileException
	{
		readValues (ois, false);
	}
	
	
	/**
	 * Reads the serialized form: the prefix string "hmc device status v00.01", a DeviceDescriptor
	 * object, id/value pairs until an id equal to "\n", then an int count. The descriptor is
	 * checked with isCompatible unless try_to_ignore is set. If return_old_values is true, deep
	 * copies of the current values are returned as {id, DataObject} pairs in read order, ready for
	 * rollback(Object[]); otherwise null is returned.
	 */
	public Object[] readValues (ObjectInputStream ois, boolean try_to_ignore, boolean return_old_values)
		throws IOException, ClassNotFoundException, CorruptFileException
	{
		String prefix = (String) ois.readObject ();
		if (!prefix.equals ("hmc device status v00.01")) {
			throw new CorruptFileException ();
		}
		DeviceDescriptor devDesc = (DeviceDescriptor) ois.readObject ();
		if (!try_to_ignore) {
			String result = m_device.deviceDescriptor.isCompatible (devDesc);
			if (result.length () > 0)
				throw new CorruptFileException (result);
		}
		
		HashSet set = new HashSet ();
		LinkedList copies = new LinkedList ();
		int i = 0;
		while (true)
		{
			String id = (String) ois.readObject ();
			if (id.equals ("\n"))
				break;
			if (set.contains (id))
				throw new CorruptFileException ();
			i++;
			
			Token token = (Token) m_attribs.get (id);
			if (token == null)
				throw new CorruptFileException ("no such attrib available, id: " + id);
			// The value is read into a deep copy, so the live attribute keeps its value until the
			// whole stream has been checked.
			DataObject copy = token.attconProxy.aquireDataProxy ().aquireDeepDataCopy ();
			copy.readValue (ois);
			copies.add (new Object[] {id, copy});
		}

		// The count must equal the number of pairs read, e.g. three pairs followed by 3.
		int numAttribs = ois.readInt ();
		if (i != numAttribs)
			throw new CorruptFileException ();
		
		Object[] old_values;
		// The old values are copied after parsing but before any assignment, so they hold the
		// state from before this load.
		if (return_old_values) {
			old_values = new Object[copies.size ()];
			int k = 0;
			for (Iterator iter = copies.iterator (); iter.hasNext (); ) {
				String oid = (String) ((Object[]) iter.next ())[0];
				Token tokenCur = (Token) m_attribs.get (oid);
				old_values[k++] = new Object[] {oid, tokenCur.attconProxy.aquireDataProxy ().aquireDeepDataCopy ()};
			}
		} else
			old_values = null;
		
		// Assignment runs only once every entry has been parsed and the count matched.
		for (Iterator iter = copies.iterator (); iter.hasNext (); ) {
			Object[] token = (Object[]) iter.next ();
			String id = (String) token[0];
			DataObject copy = (DataObject) token[1];
			Token tokenOrig = (Token) m_attribs.get (id);
			tokenOrig.attconProxy.aquireDataProxy ().assignData (copy);
		}
		
		return old_values;
	}
	
	
	/**
	 * Matches an id of word characters and dots, a colon, and a value running up to the last ';'
	 * on the line, with whitespace allowed around them. Example: "  clock.time : 12:00 ;" gives id
	 * "clock.time" and a value that trims to "12:00".
	 */
	Pattern pattern_attrib_line = Pattern.compile ("\\s*((\\w|\\.)+)\\s*:\\s*(.+);\\s*");
	
	/**
	 * Reads the text form written by writeValues into deep copies and assigns them only after the
	 * blank line and the count check have passed.
	 */
	public Object[] readValues (BufferedReader reader, boolean try_to_ignore) 
		throws IOException, CorruptFileException
	{
		String prefix = reader.readLine ();
		if (!prefix.equals ("hmc device status v02.00")) {
			throw new CorruptFileException ();
		}
		// fromString throws a RuntimeException, not CorruptFileException, when the descriptor line
		// doesn't match its pattern.
		DeviceDescriptor devDesc = DeviceDescriptor.fromString (reader.readLine ());
		if (!try_to_ignore) {
			String result = m_device.deviceDescriptor.isCompatible (devDesc);
			if (result.length () > 0)
				throw new CorruptFileException (result);
		}
		// Unlike the isCompatible check above, the device type must match even when try_to_ignore
		// is set.
		if (!devDesc.deviceType.equals (this.getDevice ().deviceDescriptor.deviceType))
			throw new CorruptFileException ("Device Type: " + devDesc.deviceType);
		
		HashSet set = new HashSet ();
		LinkedList copies = new LinkedList ();
		int i = 0;
		while (true)
		{
			// The blank line written by writeValues ends the attribute section.
			String line = reader.readLine ().trim ();
			if (line.length () == 0)
				break;
			
			Matcher matcher = pattern_attrib_line.matcher (line);
			if (!matcher.matches ())
				throw new CorruptFileException ("pattern_attrib_line doesn't match: " + line);
			String id = line.substring (matcher.start (1), matcher.end (1));
			String value = line.substring (matcher.start (3), matcher.end (3)).trim ();

			System.err.printf ("line: [%s]\nid: [%s], value: [%s]\n", line, id, value);
			
			if (set.contains (id))
				throw new CorruptFileException ("set already contains id: " + id);
			i++;
			
			Token token = (Token) m_attribs.get (id);
			if (token == null)
				throw new CorruptFileException ("no such attrib available, id: " + id);
			DataObject copy = token.attconProxy.aquireDataProxy ().aquireDeepDataCopy ();
			copy.readValue (value);
			copies.add (new Object[] {id, copy});
		}
		
		// A non-numeric count line makes parseInt throw NumberFormatException.
		int numAttribs = Integer.parseInt (reader.readLine ());
		if (i != numAttribs)
			throw new CorruptFileException ();
		
		boolean return_old_values = false;
		Object[] old_values;
		if (return_old_values)
			old_values = copies.toArray (new Object[copies.size ()]);
		else
			old_values = null;
		
		for (Iterator iter = copies.iterator (); iter.hasNext (); ) {
			Object[] token = (Object[]) iter.next ();
			String id = (String) token[0];
			DataObject copy = (DataObject) token[1];
			Token tokenOrig = (Token) m_attribs.get (id);
			tokenOrig.attconProxy.aquireDataProxy ().assignData (copy);
		}
		
		return old_values;
	}
	
	/**
	 * Expects {id, DataObject} pairs such as those returned by readValues with return_old_values,
	 * and assigns each one back in array order; every id must be registered.
	 */
	public void rollback (Object[] old_values)
	{
		for (int i=0, size=old_values.length; i<size; ++i) {
			Object[] token = (Object[]) old_values[i];
			String id = (String) token[0];
			DataObject copy = (DataObject) token[1];
			Token tokenOrig = (Token) m_attribs.get (id);
			tokenOrig.attconProxy.aquireDataProxy ().assignData (copy);
		}
	}
	
	
	/**
	 * Commits every registered context that isn't invalidated. An uninitialized context is
	 * committed only if the user answers yes to the dialog, and is skipped otherwise. An exception
	 * from a context's commit ends the loop, so the remaining contexts and the listeners don't
	 * run.
	 */
	public void commit () throws HMCException_ConnectionFailure, HMCException_CommitFailed
	{
		for (final Iterator iterContexts = m_contexts.values ().iterator (); iterContexts.hasNext ();)
		{
			final Context context = ((Context) iterContexts.next ());
			
			if (context.isInvalidated ())
				continue;

			if (!context.isUninitialized ()
					|| YesNoDialog.showDialog (Localizer.localize ("@STR_CommitUninitializedValuesQuestion")))
			{
				if (!TEST_COMMIT) {
					context.commit ();
				} else {
					List listAttribs = context.getAttribs ();
					Iterator iterAttribs = listAttribs.iterator ();
					final int size = listAttribs.size ();
					// Deep copies taken before the commit, indexed by the attribute's position in
					// the context's list.
					Object[] before = new Object[size];

					int i = 0;
					while (iterAttribs.hasNext ())
						before[i++] = ((DataObject.Proxy) iterAttribs.next ()).aquireDeepDataCopy ().getProxy ();

					context.commit ();

					// compare the attributes after the commit with the copies taken before
					listAttribs = context.getAttribs ();
					iterAttribs = listAttribs.iterator ();
					// The positional comparison below relies on the list keeping its size across
					// the commit.
					Errors._assert (listAttribs.size () == size);
					i = 0;
					Object next;
					while (iterAttribs.hasNext ()) {
						next = iterAttribs.next ();
						// Compares each attribute with the copy at the same position; differences
						// are only logged, never thrown.
						if (!before[i++].equals (next)) {
							AttributeContainer.Proxy acont_before = (AttributeContainer.Proxy) before[i - 1];
							AttributeContainer.Proxy acont_after = (AttributeContainer.Proxy) next;
							System.err.println ("\n\n======\nDiffering Attribute!"
									+ "\nContext: " + context.getName ()
									+ "\nAttribute before: id:" + acont_before.getMetaData ().id + ", toString(): "
											+ acont_before.toString ()
									+ "\nAttribute after: id:" + acont_after.getMetaData ().id + ", toString(): "
											+ acont_after.toString ());
						}
					}
					
				}
			}
		}
		callPostCommitListeners ();
	}
	
	
	/**
	 * Refreshes each context in HashMap order; the first connection failure stops the remaining
	 * ones.
	 */
	public void refresh () throws HMCException_ConnectionFailure
	{
		for (Iterator iter = m_contexts.values ().iterator (); iter.hasNext ();)
			((Context) iter.next ()).refresh ();
	}
	
	
	/**
	 * Deep copies of all attribute data, index-aligned with the token list at the time getSnapshot
	 * ran; opaque to callers.
	 */
	public class Snapshot
	{
		private final DataObject[] dataObjects;
		private Snapshot (DataObject[] i_dataObjects) { dataObjects = i_dataObjects; }
	}
	
	/**
	 * For example three registered tokens give an array of three copies, slot 0 belonging to the
	 * first token added.
	 */
	public Snapshot getSnapshot ()
	{
		int size = m_attribsSorted.size ();
		DataObject[] dataObjects = new DataObject[size];
		for (int idx=0; idx<size; ++idx) {
			DataObject.Proxy proxy = ((Token) m_attribsSorted.get (idx)).attconProxy.aquireDataProxy ();
			dataObjects[idx] = proxy.aquireDeepDataCopy ();
		}
		
		return new Snapshot (dataObjects);
	}
	
	public class RollbackException extends Exception
	{
		RollbackException (Exception cause)
		{
			super (cause);
		}
	};
	
	/**
	 * Assigns each snapshot slot back to the token at the same index, after asserting the sizes
	 * match. A RuntimeException during assignment is wrapped in RollbackException, and the slots
	 * assigned before it keep their restored values.
	 */
	public void rollback (Snapshot snapshot) throws RollbackException
	{
		try {
			int size = m_attribsSorted.size ();
			Errors._assert (snapshot.dataObjects.length == size);
			for (int idx=0; idx<size; ++idx) {
				DataObject.Proxy proxy = ((Token) m_attribsSorted.get (idx)).attconProxy.aquireDataProxy ();
				proxy.assignData (snapshot.dataObjects[idx]);
			}
		} catch (RuntimeException exc) {
			throw new RollbackException (exc);
		}
	}
	
	
	/**
	 * Marks every context invalidated, after which commit skips it.
	 */
	public void invalidate ()
	{
		for (Iterator iter = m_contexts.values ().iterator (); iter.hasNext ();)
			((Context) iter.next ()).invalidate ();
	}
	
	/**
	 * For an unknown group, prints the group list and a stack trace and returns an empty list
	 * instead of throwing, unlike getAttribsByGroupName.
	 */
	public List getContextsFromGroup (String groupName)
	{
		if (!m_groupNames.contains (groupName)) {
			System.err.println ("\n===\navailable groups:");
			for (int i=0, size=m_groupNamesSorted.size (); i<size; ++i)
				System.err.println (m_groupNamesSorted.get (i));
			new RuntimeException ("Unknown group name: " + groupName + " in context manager for device "
					+ getDevice ().name).printStackTrace ();
			return new ArrayList ();
		}
		
		List list = new ArrayList ();
		for (Iterator iter = m_contexts.values ().iterator (); iter.hasNext ();) {
			Context context = (Context) iter.next ();
			if (context.getGroupName ().equals (groupName))
				list.add (context);
		}
		return list;
	}
	
	/**
	 * Disposes the data object of each token in add order.
	 */
	public void dispose ()
	{
		for (Iterator iter = m_attribsSorted.iterator (); iter.hasNext ();)
			((Token) iter.next ()).attconProxy.disposeDataObject ();
	}
	
	
	public interface PostCommitListener {
		public void postCommit (ContextManager i_contextManager);
	}

	public void addPostCommitListener (PostCommitListener i_pcl) {
		m_postCommitListeners.add (i_pcl);
	}

	/**
	 * Called at the end of commit, after the context loop.
	 */
	private void callPostCommitListeners () {
		for (Iterator iter = m_postCommitListeners.iterator (); iter.hasNext ();)
			((PostCommitListener) iter.next ()).postCommit (this);
	}
}
