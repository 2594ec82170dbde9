/*
 * Static helpers that parse and check day.month.year dates and hour:minute:second times, pad
 * numbers to fixed-width decimal or hex text, search DOM node lists, collapse whitespace, convert
 * hex and decimal digit characters, and read text resources. Each date or time parser matches the
 * text against one of the precompiled patterns and parses the captured groups to ints. Some
 * parsers then pass the numbers through isValidDate, and results come back in the immutable hms or
 * dmy holders. The parsers report bad input by printing a stack trace and returning null or false,
 * while the fixed-width formatters throw IllegalArgumentException when the value is out of range.
 */
package at.ixtenia.tools.utilities;

import at.ixtenia.hmc.MainFrame;

import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Helper {

  /**
   * Maps a DOM node type constant to a readable label and returns "Other Node Type" for any code
   * not listed.
   */
  public static String node_type_name(int node_type) {
    switch(node_type) {
      case Node.ELEMENT_NODE:
        return "Element Node";
      case Node.ATTRIBUTE_NODE:
        return "Attribute Node";
      case Node.TEXT_NODE:
        return "Text node";
      case Node.CDATA_SECTION_NODE:
        return "CDATA Section Node";
      case Node.ENTITY_REFERENCE_NODE:
        return "Entity Reference Node";
      case Node.ENTITY_NODE:
        return "Entity Node";
      case Node.PROCESSING_INSTRUCTION_NODE:
        return "Entity Node";
      case Node.COMMENT_NODE:
        return "Comment Node";
      case Node.DOCUMENT_NODE:
        return "Document Node";
      case Node.DOCUMENT_TYPE_NODE:
        return "Document Type Node";
      case Node.DOCUMENT_FRAGMENT_NODE:
        return "document fragment Node";
      case Node.NOTATION_NODE:
        return "Notation Node";
      default:
        return "Other Node Type";
    }
  }
  
  /**
   * All three fields, including the hour, accept 00 through 59 with exactly two digits, so
   * "35:10:00" matches and "7:05:00" does not.
   */
  private static Pattern pattern_time = Pattern.compile("([0-5][0-9]):([0-5][0-9]):([0-5][0-9])");
  /**
   * Same fields without separators, e.g. "123045" captures 12, 30 and 45.
   */
  private static Pattern pattern_time_raw = Pattern.compile("([0-5][0-9])([0-5][0-9])([0-5][0-9])");
  /**
   * Each field may also be the literal "FF", which parseTime_Allow0xffSuppression turns into -1;
   * the pattern is case-sensitive, so only uppercase FF matches.
   */
  private static Pattern pattern_time_allow_0xFF = Pattern.compile("([0-5][0-9]|FF)([0-5][0-9]|FF)([0-5][0-9]|FF)");
  /**
   * Day and month take one or two digits, each dot may be followed by spaces, and the year must
   * have four digits from 1000 to 2999, e.g. "3. 7.2021".
   */
  private static Pattern pattern_europeanDate = Pattern.compile("([0-9][0-9]?)\\. *([0-9][0-9]?)\\. *([1-2][0-9][0-9][0-9])"); 
  /**
   * Unseparated form with a two- or four-digit year; backtracking settles the split, e.g.
   * "1072021" first tries month "72", which leaves "021" that cannot be a year, and so ends as day
   * 10, month 7, year 2021.
   */
  private static Pattern pattern_europeanDate_raw = Pattern.compile("([0-9][0-9]?)([0-9][0-9]?)(([1-2][0-9])?[0-9][0-9])");
  /**
   * Like the raw pattern, but any field may be "FF"; a two-digit year is widened later by the
   * parser that uses this pattern.
   */
  private static Pattern pattern_europeanDate_allow_0xFF = Pattern.compile("([0-9][0-9]?|FF)([0-9][0-9]?|FF)(([1-2][0-9])?[0-9][0-9]|FF)");
  
  /**
   * Returns the date with day and month padded to two digits, e.g. " 3. 7.2021 " becomes
   * "03.07.2021", or null when the text does not match or the date is not on the calendar, such as
   * 31.4.2021.
   */
  public static String normalizeEuropeanDate(String date) {
    Matcher m = pattern_europeanDate.matcher(date.trim());
    if (!m.matches())
      return null;
    // The pattern admits only short digit groups, so parseInt gets in-range values; the catch only
    // prints the exception and falls through to null.
    try {
      String sday = m.group(1);
      int day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea = Integer.parseInt(syea);
      if (!isValidDate(day, mon, yea))
        return null;
      return ((day < 10 ? "0" : "") + day + '.' + (mon < 10 ? "0" : "") + mon + '.' + yea);
    } catch (RuntimeException exc) {
      exc.printStackTrace();
    }
    return null;
  }
    
  /**
   * Makes the same checks as normalizeEuropeanDate but returns only whether they passed.
   */
  public static boolean isValidEuropeanDate(String date) {
    Matcher m = pattern_europeanDate.matcher(date.trim());
    if (!m.matches())
      return false;
    try {
      String sday = m.group(1);
      int day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea = Integer.parseInt(syea);
      if (!isValidDate(day, mon, yea))
        return false;
      return true;
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return false;
  }
  
  /**
   * Immutable hour, minute and second; the constructor does no range check, and a field is -1 when
   * the FF parser found "FF" in it.
   */
  public static class hms {
    public final int hour;
    public final int minute;
    public final int second;
    
    public hms(int i_hour, int i_minute, int i_second) {
      hour = i_hour;
      minute = i_minute;
      second = i_second;
    }
  }
  
  /**
   * Immutable day, month and year plus a validity flag. The three-argument constructor sets valid
   * to true without checking, so the flag is meaningful only where the caller passes the result of
   * isValidDate.
   */
  public static class dmy {
    public final int day;
    public final int month;
    public final int year;
    public final boolean valid;
    
    public dmy(int i_day, int i_month, int i_year) {
      day = i_day;
      month = i_month;
      year = i_year;
      valid = true;
    }

    public dmy(int i_day, int i_month, int i_year, boolean i_valid) {
      day = i_day;
      month = i_month;
      year = i_year;
      valid = i_valid;
    }
  }
  
  /**
   * Parses "hh:mm:ss"; beyond the pattern's 00 to 59 range nothing is checked, and a mismatch
   * prints a stack trace to standard output and returns null.
   */
  public static hms parseTime(String time) {
    Matcher m = pattern_time.matcher(time.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching time string: " + time).printStackTrace(System.out);
      return null;
    }
    try {
      String shour = m.group(1);
      int hour = Integer.parseInt(shour);
      String sminute = m.group(2);
      int minute = Integer.parseInt(sminute);
      String ssecond = m.group(3);
      int second = Integer.parseInt(ssecond);
      return new hms(hour, minute, second);
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Any field written as "FF" becomes -1, e.g. "12FF30" gives hour 12, minute -1, second 30.
   */
  public static hms parseTime_Allow0xffSuppression(String time) {
    Matcher m = pattern_time_allow_0xFF.matcher(time.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching time string: " + time).printStackTrace(System.out);
      return null;
    }
    try {
      String shour = m.group(1);
      int hour;
      if (shour.equalsIgnoreCase("FF"))
        hour = -1;
      else
        hour = Integer.parseInt(shour);
      String sminute = m.group(2);
      int minute;
      if (sminute.equalsIgnoreCase("FF"))
        minute = -1;
      else
        minute = Integer.parseInt(sminute);
      String ssecond = m.group(3);
      int second;
      if (ssecond.equalsIgnoreCase("FF"))
        second = -1;
      else
        second = Integer.parseInt(ssecond);
      return new hms(hour, minute, second);
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Parses six digits without separators, e.g. "083015" gives 8, 30 and 15.
   */
  public static hms parseTime_raw(String time) {
    Matcher m = pattern_time_raw.matcher(time.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching date string: " + time).printStackTrace(System.out);
      return null;
    }
    try {
      String shour = m.group(1);
      int hour;
      if (shour.equalsIgnoreCase("FF"))
        hour = -1;
      else
        hour = Integer.parseInt(shour);
      String sminute = m.group(2);
      int minute;
      if (sminute.equalsIgnoreCase("FF"))
        minute = -1;
      else
        minute = Integer.parseInt(sminute);
      String ssecond = m.group(3);
      int second;
      if (ssecond.equalsIgnoreCase("FF"))
        second = -1;
      else
        second = Integer.parseInt(ssecond);
      return new hms(hour, minute, second);
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }
  
  /**
   * Returns null for a date that fails isValidDate, so a non-null result always has valid set to
   * true.
   */
  public static dmy parseEuropeanDate(String date) {
    Matcher m = pattern_europeanDate.matcher(date.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching date string: " + date).printStackTrace(System.out);
      return null;
    }
    try {
      String sday = m.group(1);
      int day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea = Integer.parseInt(syea);
      if (!isValidDate(day, mon, yea))
        return null;
      return new dmy(day, mon, yea);
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Keeps impossible dates and records the check in the valid flag, e.g. "30.2.2024" gives dmy(30,
   * 2, 2024, false).
   */
  public static dmy parseEuropeanDate_AllowIllegalDate(String date) {
    Matcher m = pattern_europeanDate.matcher(date.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching date string: " + date).printStackTrace(System.out);
      return null;
    }
    try {
      String sday = m.group(1);
      int day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea = Integer.parseInt(syea);
      return new dmy(day, mon, yea, isValidDate(day, mon, yea));
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * A two-digit year is not widened, so "010721" gives year 21, and isValidDate applies the leap
   * rule to year 21.
   */
  public static dmy parseEuropeanDate_raw(String date) {
    Matcher m = pattern_europeanDate_raw.matcher(date.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching date string: " + date).printStackTrace(System.out);
      return null;
    }
    try {
      String sday = m.group(1);
      int day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea = Integer.parseInt(syea);
      return new dmy(day, mon, yea, isValidDate(day, mon, yea));
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Fields of "FF" become -1 and the date is not calendar-checked, so valid is always true; e.g.
   * "150324" gives 15, 3 and 2024.
   */
  public static dmy parseEuropeanDate_Allow0xffSuppression(String date) {
    Matcher m = pattern_europeanDate_allow_0xFF.matcher(date.trim());
    if (!m.matches()) {
      new RuntimeException("non-matching date string: " + date).printStackTrace(System.out);
      return null;
    }
    try {
      String sday = m.group(1);
      int day;
      if (sday.equalsIgnoreCase("FF"))
        day = -1;
      else
        day = Integer.parseInt(sday);
      String smon = m.group(2);
      int mon;
      if (smon.equalsIgnoreCase("FF"))
        mon = -1;
      else
        mon = Integer.parseInt(smon);
      String syea = m.group(3);
      int yea;
      if (syea.equalsIgnoreCase("FF"))
        yea = -1;
      else {
        yea = Integer.parseInt(syea);
        // The pattern makes any four-digit year at least 1000, so only two-digit years are widened
        // here, e.g. 24 becomes 2024.
        if (yea < 100)
          yea += 2000;
      }
      return new dmy(day, mon, yea);
    } catch (RuntimeException exc) {
      exc.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Leap years are divisible by 4 but not by 100, unless also divisible by 400, so February 2000
   * has 29 days and February 1900 has 28. Any month outside 1 to 12 is invalid.
   */
  public static boolean isValidDate(int day, int mon, int yea) {
    int maxday;
    switch (mon) {
      case 2:
        maxday = (yea % 4 == 0 && (yea % 100 != 0 || yea % 400 == 0)) ? 29 : 28;
        break;
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 10:
      case 12:
        maxday = 31;
        break;
      case 4:
      case 6:
      case 9:
      case 11:
        maxday = 30;
        break;
      default:
        return false;
    }
    if (day < 1 || day > maxday)
      return false;
    return true;
  }    
  
  /**
   * Pads 0 to 9 with a leading zero, e.g. 7 becomes "07"; values outside 0 to 99 throw.
   */
  public static String two_digits_dec(long i) {
    if (i < 0L || i > 99L)
      throw new IllegalArgumentException("not a 2 decimal digit displayable value: " + i);
    return (i < 10L ? "0" : "") + i;
  }

  /**
   * Pads like two_digits_dec but falls back to the plain number outside 0 to 99, e.g. 123 gives
   * "123" and -5 gives "-5".
   */
  public static String min_two_digits_dec(long i) {
    if (i < 0L || i > 99L)
      return Long.toString(i);
    return (i < 10L ? "0" : "") + i;
  }
  
  /**
   * Splits the value into hundreds and remainder, so 2024 gives "20" + "24" and 7 gives "00" +
   * "07"; values of 10000 and above, and negatives, throw because one of the parts leaves 0 to 99.
   */
  public static String four_digits_dec(long i) {
    return two_digits_dec(i / 100L) + two_digits_dec(i % 100L);
  }
  
  /**
   * Pads with a space instead of a zero, e.g. 7 becomes " 7".
   */
  public static String two_digits_dec_spaced(long i) {
    if (i < 0L || i > 99L)
      throw new IllegalArgumentException("not a 2 decimal digit displayable value: " + i);
    return (i < 10L ? " " : "") + i;
  }
  
  /**
   * Uppercase hex, e.g. 10 gives "0A" and 255 gives "FF"; values outside 0 to 255 throw.
   */
  public static String two_digits_hex(int i) {
    if (i < 0 || i > 0xFF)
      throw new IllegalArgumentException("not a 2 hexadecimal digit displayable value: " + i);
    return (i < 0x10 ? "0" : "") + Long.toString(i, 16).toUpperCase();
  }

  /**
   * Left-pads with zeros to n characters, e.g. (42, 5) gives "00042". A number longer than n
   * throws only when it is negative or above 255; otherwise it comes back unpadded, e.g. (123, 2)
   * gives "123".
   */
  public static String n_digits_dec(long i, int n) {
    String[] a = new String[1];
    String s = Long.toString(i);
    StringBuffer sb = new StringBuffer(n);
    int nullslen = n - s.length();
    if (nullslen < 0 && (i < 0 || i > 0xFF))
      throw new IllegalArgumentException("not a " + n + " decimal digit displayable value: " + i);
    while (sb.length() < nullslen)
      sb.append("0");
    sb.append(s.toUpperCase());
    return sb.toString();
  }

  /**
   * Hex variant, e.g. (255, 4) gives "00FF"; (200, 1) gives "C8" because 200 is within 255, while
   * (4095, 2) throws.
   */
  public static String n_digits_hex(long i, int n) {
    String[] a = new String[1];
    String s = Long.toString(i, 16);
    StringBuffer sb = new StringBuffer(n);
    int nullslen = n - s.length();
    if (nullslen < 0 && (i < 0 || i > 0xFF))
      throw new IllegalArgumentException("not a " + n + " hexadecimal digit displayable value: " + i);
    while (sb.length() < nullslen)
      sb.append("0");
    sb.append(s.toUpperCase());
    return sb.toString();
  }

  /**
   * Looks at every node type and compares names exactly; each element is cast to Node, so a
   * non-Node element causes a ClassCastException. Returns null when nothing matches.
   */
  public static final Node get_first(Collection nodes, String name) {
    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      Node node = (Node)iter.next();
      if (node.getNodeName().equals(name))
        return node;
    }
    return null;
  }

  /**
   * Unlike the Collection overload, only element nodes can match.
   */
  public static final Node get_first(NodeList nodes, String name) {
    int size = nodes.getLength();
    for (int i=0; i < size; i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
        return node;
    }
    return null;
  }
  
  /**
   * Each run of whitespace becomes one space, including runs at either end, so "  a\t\nb " becomes
   * " a b ".
   */
  public static String reduce_ws(String s) {
    StringBuffer sb = new StringBuffer();
    boolean ws = false;
    for (int i=0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!Character.isWhitespace(c)) {
        ws = false;
        sb.append(c);
      } else {
        if (!ws) {
          sb.append(' ');
        }
        ws = true;
      }
    }
    return sb.toString();
  }

  /**
   * Trims first and writes a space only before the next non-white character, so "  a\t\nb "
   * becomes "a b".
   */
  public static String strip_ws(String s) {
    s = s.trim();
    StringBuffer buf = new StringBuffer();
    boolean waswhite = false;
    for (int i=0, len=s.length(); i < len; i++) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c)) {
        waswhite = true;
      } else {
        if (waswhite) {
          buf.append(' ');
          waswhite = false;
        }
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Character.isDigit also accepts non-ASCII Unicode digits, not just '0' to '9'.
   */
  public static boolean is_hex_digit_uppercase(char ch) {
    if (!Character.isDigit(ch) && (ch < 'A' || ch > 'F'))
      return false;
    return true;
  }

  public static boolean is_hex_digit_lowercase(char ch) {
    if (!Character.isDigit(ch) && (ch < 'a' || ch > 'f'))
      return false;
    return true;
  }
  
  public static boolean is_hex_digit(char ch) {
    if (!Character.isDigit(ch) && (ch < 'A' || ch > 'F') && (ch < 'a' || ch > 'f'))
      return false;
    return true;
  }

  /**
   * Identity transform with antialiasing and fractional metrics both turned off.
   */
  public static final FontRenderContext defaultFontRenderContext = new FontRenderContext(new AffineTransform(), false, false);
  
  /**
   * Only ASCII digits and letters are accepted, so 'c' gives 12, and any other character throws
   * with its code in the message.
   */
  public static byte hexDigitValue(char ch) {
    if (ch >= '0' && ch <= '9')
      return (byte)((int)ch - (int)'0');
    ch = Character.toUpperCase(ch);
    if (ch >= 'A' && ch <= 'F')
      return (byte)(10 + (int)ch - (int)'A');
    throw new IllegalArgumentException("'" + ch + "' (" + ((int)ch) + ")");
  }
  
  public static byte decDigitValue(char ch) {
    if (ch >= '0' && ch <= '9')
      return (byte)((int)ch - (int)'0');
    throw new IllegalArgumentException("'" + ch + "' (" + ((int)ch) + ")");
  }

  /**
   * Wraps InterruptedException in an unchecked exception so callers need no checked handling.
   */
  public static void sleep(int millis) throws RuntimeException {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException exc) {
      throw new RuntimeException(exc);
    }
  }
  
  /**
   * Left-pads with '0' to length num, e.g. ("7", 3) gives "007"; a longer input throws.
   */
  public static String fillup_zero(String s, int num) {
    int len = s.length();
    if (len == num)
      return s;
    else if (len > num)
      throw new IllegalArgumentException("s.length > num");
    StringBuilder sb = new StringBuilder();
    for (int i=0, size=num-len; i < size; i++)
      sb.append('0');
    sb.append(s);
    return sb.toString();
  }
  
  /**
   * Works from the array returned by getActionListeners, so removing listeners does not disturb
   * the loop, and afterwards asserts that none remain.
   */
  public static void removeActionListeners(Timer timer) {
    ActionListener[] actionListeners = timer.getActionListeners();
    for (int idx=0, size=actionListeners.length; idx < size; idx++)
      timer.removeActionListener(actionListeners[idx]);
    Errors._assert(timer.getActionListeners().length == 0);    
  }
  
  /**
   * Reads "ddmmyy" into day, month and a year in the 2000s, e.g. "150324" gives "15.03.2024".
   * Non-digits make parseInt throw, and the date is not calendar-checked.
   */
  public static String create_european_date_from_ddmmyy(String ddmmyy) {
    Errors._assert(ddmmyy.length() == 6);
    int day = Integer.parseInt(ddmmyy.substring(0, 2));
    int month = Integer.parseInt(ddmmyy.substring(2, 4));
    int year = 2000 + Integer.parseInt(ddmmyy.substring(4, 6));
    String s = two_digits_dec(day) + '.' + two_digits_dec(month) + '.' + year;
    return s;
  }
  
  /**
   * A leading slash is stripped, so "/x/a.txt" and "x/a.txt" name the same resource. It is looked
   * up from the classpath root through MainFrame's class and read as UTF-8.
   */
  public static String readTextFileFromResource(String resourceID) throws IOException {
    URL url = null;
    if (resourceID.startsWith("/"))
      resourceID = resourceID.substring(1);
    url = MainFrame.class.getResource("/" + resourceID);
    BufferedReader in = null;
    if (url == null) {
      //resource not found in classpath - try local file
      File f = new File("./");
      // Falls back to a path under the working directory joined with backslashes; if that file
      // does not exist, FileInputStream throws FileNotFoundException, which is an IOException.
      String file = f.getCanonicalPath() + "\\" + resourceID.replace('/', '\\');
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    } else
      in = new BufferedReader(new InputStreamReader(url.openStream(), "utf-8"));
    StringBuilder sb = new StringBuilder();
    // The text is read to the end of the stream as it is, and the reader is never closed.
    char[] buf = new char[4096];
    int n;
    while ((n = in.read(buf)) != -1)
      sb.append(buf, 0, n);
    return sb.toString();
  }
  
  /**
   * Puts each element on its own line via StringBuilder.append, so null shows as "null", and adds
   * one more newline, so an empty array gives "\n".
   */
  public static String toString(Object[] array) {
    StringBuilder sb = new StringBuilder();
    for (int i=0, size=array.length; i < size; i++) {
      sb.append(array[i]);
      sb.append('\n');
    }
    sb.append('\n');
    return sb.toString();
  }
    
  /**
   * changes control-characters to <nnn>
   */
  public static String beautify(String s) {
    // Only characters below space are replaced, e.g. "a\tb" becomes "a<9>b"; DEL and everything
    // from space upward are kept.
    if (s == null)
      return "<null>";
    StringBuffer b = new StringBuffer();
    for (int i=0, size=s.length(); i < size; i++) {
      char c = s.charAt(i);
      if (c >= ' ')
        b.append(c);
      else {
        b.append("<" + ((int)c) + ">");
      }
    }
    return b.toString();
  }
 
  /**
   * E.g. (byte)0xF0 is -16, and adding 256 gives 240.
   */
  public static int ubyte(byte b) { //convert signed byte into unsigned
    int i = b;
    if (i < 0) 
      i += 256;
    return i;
  }
  
  /**
   * Prints 240.
   */
  public static void main(String[] args) {
    System.out.println(ubyte((byte)0xF0));
  }
  
}
