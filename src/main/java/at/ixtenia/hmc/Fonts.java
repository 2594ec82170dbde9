/*
 * Holds shared AWT fonts that all use one family and differ only in style and point size, from 8
 * to 14. The private constructor keeps the class a plain holder of constants.
 */
package at.ixtenia.hmc;

import java.awt.Font;

public final class Fonts
{

//////////////////////////////////////////////////////////////////////////////

  private static String SANS_ID = "Lucida Sans Regular";

  /**
   * SANS_ID is read only while the class is being initialized, so changing it later does not
   * change these fonts. If the family is not installed, AWT falls back to a default logical font.
   */
  public static final Font FONT_TINY           = new Font(SANS_ID, Font.BOLD, 8);
  public static final Font FONT_SMALLER        = new Font(SANS_ID, Font.BOLD, 9);
  public static final Font FONT_SMALL          = new Font(SANS_ID, Font.PLAIN,
    10);
  public static final Font FONT_SMALL_BOLD     = new Font(SANS_ID, Font.BOLD,
    10);
  public static final Font FONT_SMALL_ITALIC   = new Font(SANS_ID,
    Font.ITALIC, 10);
  public static final Font FONT                = new Font(SANS_ID, Font.PLAIN,
    11);
  public static final Font FONT_BOLD           = new Font(SANS_ID, Font.BOLD,
    11);
  public static final Font FONT_ITALIC         = new Font(SANS_ID,
    Font.ITALIC, 11);
  public static final Font FONT_BOLD_ITALIC    = new Font(SANS_ID,
    Font.BOLD | Font.ITALIC, 11);
  public static final Font FONT_BIG            = new Font(SANS_ID, Font.PLAIN,
    12);
  public static final Font FONT_BIG_BOLD       = new Font(SANS_ID, Font.BOLD,
    12);
  public static final Font FONT_HUGE           = new Font(SANS_ID, Font.PLAIN,
    14);
  public static final Font FONT_HEADING        = new Font(SANS_ID, Font.BOLD,
    14);
  /**
   * Same style and size as FONT_BIG_BOLD.
   */
  public static final Font STERNFONT           = new Font(SANS_ID, Font.BOLD,
    12);

///////////////////////////////////////////////////////////////////////////////

  private Fonts()
  {
  }

}
