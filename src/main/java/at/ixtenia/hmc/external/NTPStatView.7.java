package at.ixtenia.hmc.external;

import at.ixtenia.hmc.internals.Localizer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public final class NTPStatView extends JPanel {

	private enum MouseMode {
		NONE, DRAG_MODE, MARK_MODE
	}
	
	JScrollBar m_jsbar;
	JLabel m_jlabelTimeRange;
	JLabel m_jlabelTime;
	JButton m_jbuttonPlus;
	JButton m_jbutton24h;
	JButton m_jbuttonMinus;
	
	boolean m_overriding_scrollbar = false;
	
	boolean m_line_shown = false;
	boolean m_h_line_shown = false;
	int m_line_x;
	int m_line_y;
	
	int first_mjd;
	int first_day_millis;
	int last_mjd;
	int last_day_millis;
	
	double m_avg_time_offset;
	double m_min_time_offset;
	double m_max_time_offset;
	double m_avg_freq_offset;
	double m_min_freq_offset;
	double m_max_freq_offset;
	double m_avg_jitter;
	double m_min_jitter;
	double m_max_jitter;
	double m_avg_stability;
	double m_min_stability;
	double m_max_stability;
	
	static final Font FONT;
	
	/*
	 * Start of the displayed time range.
	 */
	int start_mjd = 0;
	int start_day_millis = 0;
	/*
	 * Index of the displayed time range.
	 */
	int time_range = 14;

	private MouseMode m_mouseMode = MouseMode.DRAG_MODE;
	private boolean m_dragging = false;
	private int m_drag_ax, m_drag_ay;
	/*
	 * Vertikaler Versatz der Anzeige, wird beim Ziehen mit der Maus angepasst.
	 */
	private double m_y_offset = 0;
	private boolean marking = false;
	private int m_mark_end;

	
	private void onMouseMovedOrDragged(int mouse_x, int mouse_y) {
		if (m_mouseMode == MouseMode.DRAG_MODE && m_dragging) {
			long diff = (last_mjd - first_mjd)*86400000L + last_day_millis - first_day_millis;
			/*
			 * Adjust x-axis display.
			 */
			int new_x = mouse_x;
			int new_y = mouse_y;
			if (new_x != m_drag_ax) {
				int pixels = m_drag_ax - new_x;
				/*
				 * Implementiere verschieben des Anzeigebereichs. Move for
				 * pixels. 
				 */
				int end_mjd = start_mjd + time_range_days(time_range);
				int end_day_millis = start_day_millis + time_range_day_millis(time_range);
				end_mjd += end_day_millis / 86400000;
				end_day_millis %= 86400000;
				Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
				long delta = (limit.mjd - start_mjd)*86400000L + (limit.day_millis - start_day_millis);
				int value = m_jsbar.getValue();
				int extent = m_jsbar.getModel().getExtent();
				// The scrollbar runs on a fixed 0..1000 scale and the plot is 800 pixels wide. A
				// drag of `pixels` moves the view by pixels*delta/800 ms. That shift is then
				// scaled to the whole data span `diff`. For example, with a 1-day window
				// (86,400,000 ms), an 80 px drag moves the view 8,640,000 ms; if the data spans 10
				// days, the scrollbar value grows by 10.
				double dbl_time_diff_millis = pixels*delta/800.0;
				// Stays at zero when `diff` is zero only if the shift is also zero; the cast
				// truncates toward zero.
				value += (int)(dbl_time_diff_millis / diff * 1000);
				if (value < 0) {
					value = 0;
				}
				if (value > 1000 - extent) {
					value = 1000 - extent;
				}
				long time_diff_days = 0;
				long time_diff_millis = (long)(dbl_time_diff_millis + 0.5);
				/*
				 * Addiere time_diff_millis auf [start_mjd, start_day_millis]
				 */
				long new_start_mjd = start_mjd;
				long new_start_day_millis = start_day_millis + time_diff_millis;
				// Java's % keeps the sign of a negative dividend, so negative millis are borrowed
				// from the day count first; day_millis always ends up in 0..86399999.
				while (new_start_day_millis < 0) {
					new_start_mjd--;
					new_start_day_millis += 86400000L;
				}
				new_start_mjd += new_start_day_millis / 86400000L;
				new_start_day_millis %= 86400000L;
				/*
				 * Prevent last [mjd,day_millis] from being less than first
				 * displayed screen.
				 */
				long max_mjd = last_mjd, max_day_millis = last_day_millis;
				// The latest allowed start is the last sample minus the displayed span, so the
				// window never runs past the data.
				max_day_millis -= delta;
				while (max_day_millis < 0) {
					max_mjd--;
					max_day_millis += 86400000L;
				}
				max_mjd += max_day_millis / 86400000L;
				max_day_millis %= 86400000L;
				if (new_start_mjd > max_mjd || (new_start_mjd == max_mjd && new_start_day_millis > max_day_millis)) {
					new_start_mjd = max_mjd;
					new_start_day_millis = max_day_millis;
				}
				/*
				 * Prevent first [mjd,day_millis] from being less than the
				 * first possible time.
				 */
				if (new_start_mjd < first_mjd || (new_start_mjd == first_mjd && new_start_day_millis < first_day_millis)) {
					new_start_mjd = first_mjd;
					new_start_day_millis = first_day_millis;
				}
				// The flag is true only while start and the scrollbar value are written here. The
				// finally block resets it even if a setter throws.
				m_overriding_scrollbar = true;
				try {
					start_mjd     = (int)new_start_mjd;
					start_day_millis = (int)new_start_day_millis;
					m_jsbar.setValue(value);
					m_drag_ax = new_x;
					if (start_mjd > 0 || start_day_millis > 0) {
						m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
					} else {
						m_jlabelTime.setText("");
					}
				} finally {
					m_overriding_scrollbar = false;
				}
			}
			if (new_y != m_drag_ay) {
				m_y_offset += new_y - m_drag_ay;
				m_drag_ay = new_y;
				normalize_y_offset();
			}
			draw_table();
			repaint();
		}
		if (m_mouseMode == MouseMode.MARK_MODE && marking) {
			// The plot area starts at (100, 40) and is 800 by 400 pixels. The mark end is clamped
			// to 0..799, but only while the pointer is within the plot's vertical band; above or
			// below it, the mark is left unchanged.
			int x = mouse_x - 100;
			int y = mouse_y - 40;
			if (x >= 0 && x < 800
					&& y >= 0 && y < 400) {
				if (marking) {
					m_mark_end = x;
					repaint();
				}
			} else if (x >= 800
					&& y >= 0 && y < 400) {
				if (marking) {
					m_mark_end = 799;
					repaint();
				}
			} else if (x < 0
					&& y >= 0 && y < 400) {
				if (marking) {
					m_mark_end = 0;
					repaint();
				}
			}
		}
		// The hover line is shown only when not dragging. While marking, the horizontal line stays
		// hidden, and the vertical line sticks to the nearer edge.
		if (!m_dragging) {
			int x = mouse_x - 100;
			int y = mouse_y - 40;
			if (x >= 0 && x < 800
					&& y >= 0 && y < 400) {
				m_line_x = x;
				m_line_y = y;
				m_line_shown = true;
				if (!marking) {
					m_h_line_shown = true;
				}
				repaint();
			} else if (marking) {
				if (x >= 800
						&& y >= 0 && y < 400) {
					m_line_x = 799;
					m_line_shown = true;
					m_h_line_shown = false;
					repaint();
				} else if (x < 0
						&& y >= 0 && y < 400) {
					m_line_x = 0;
					m_line_shown = true;
					m_h_line_shown = false;
					repaint();
				}
			} else {
				if (m_line_shown) {
					m_line_shown = false;
					repaint();
				}
			}
		} else {
			/*
			 * To hide an existing line.
			 */
			if (m_line_shown) {
				repaint();
			}
			m_line_shown = false;
		}
	}
	
	/**
	 * `left` and `right` are pixel columns in 0..799 of the plot. The method zooms to the smallest
	 * range index in 0..20 that holds the marked span and centres the span within it.
	 */
	void time_fit_marking(int left, int right) {
		/*
		 * Hole Start- und Endzeitpunkt der derzeitigen Darstellung als
		 * langen Tageswert.
		 */
		int end_mjd = start_mjd + time_range_days(time_range);
		int end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / 86400000;
		end_day_millis %= 86400000;
		
		/*
		 * Erzeuge Start- und Endzeitpunkt als Timestamp
		 */
		long ts_start = (long)start_mjd*86400000 + start_day_millis;
		long ts_end = (long)end_mjd*86400000 + end_day_millis;
		
		/*
		 * Differenz zwischen Start und Ende des angezeigten Diagrammbereichs.
		 */
		Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
		long delta = (limit.mjd - start_mjd)*86400000L + (limit.day_millis - start_day_millis);

		/*
		 * Hole den linken und rechten Rand des Markierungsbereichs als
		 * Zeitpunkte.
		 */
		
		long ts_left = ts_start + (long)(((double)delta*left) / 800.0 + 0.5);
		long ts_right = ts_start + (long)(((double)delta*right) / 800.0 + 0.5);
		long diff = ts_right - ts_left;
		/*
		 * Suche kleinste passende Timerange
		 */
		int new_time_range = -1;
		// A range is taken only if it is strictly larger than the marked span. If none of the 21
		// ranges fits, a RuntimeException is thrown.
		for (int i = 0; i <= 20; i++) {
			long range_size = time_range_days(i)*86400000L + time_range_day_millis(i);
			if (range_size > diff) {
				new_time_range = i;
				break;
			}
		}
		if (new_time_range == -1) {
			throw new RuntimeException();
		}
		time_range = new_time_range;
		/*
		 * Stelle sicher daß der Markierungsbereich etwa in der Mitte
		 * des neuen Diagrammbereichs liegt.
		 */
		/*
		 * new_start_ts enthält jetzt den Zeitstempel der nötig ist, um
		 * den angezeigten Bereich ungefähr mittig zur Markierung zu setzen.
		 */
		delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);
		// The spare time is split evenly on both sides. For example, a 6 h mark in a 24 h range
		// starts 9 h before the mark.
		long new_start_ts = ts_left - (delta - diff)/2;
		/*
		 * Startdatum setzen...
		 */
		start_mjd = (int)(new_start_ts / 86400000);
		start_day_millis = (int)(new_start_ts % 86400000);
		/*
		 * Teste ob Enddatum zu weit rechts ist.
		 */
		end_mjd = start_mjd + time_range_days(time_range);
		end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / 86400000;
		end_day_millis %= 86400000;
		// When the window would pass the last sample, it is shifted left so that it ends exactly
		// there.
		if (end_mjd > last_mjd || (end_mjd == last_mjd && end_day_millis > last_day_millis)) {
			end_mjd = last_mjd;
			end_day_millis = last_day_millis;
			long end_millis = end_mjd*86400000L + end_day_millis;
			long new_time_delta = time_range_days(time_range)*86400000L + time_range_day_millis(time_range);
			long start_millis = end_millis - new_time_delta;
			start_mjd = (int)(start_millis / 86400000L);
			start_day_millis = (int)(start_millis % 86400000L);
		}
		/*
		 * Stelle sicher, daß Startdatum gültig ist.
		 */
		if (start_mjd < first_mjd || (start_mjd == first_mjd && start_day_millis < first_day_millis)) {
			start_mjd = first_mjd;
			start_day_millis = first_day_millis;
		}
		
		if (start_mjd > 0 || start_day_millis > 0) {
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
		} else {
			m_jlabelTime.setText("");
		}
		/*
		 * Aktualisiere ButtonEnabled-Status.
		 */
		m_jbuttonPlus.setEnabled(time_range > 0);
		m_jbutton24h.setEnabled(time_range != 14);
		m_jbuttonMinus.setEnabled(time_range < 20);
		initScrollBar();
		m_jlabelTimeRange.setText(time_range_string(time_range));
		/*
		 * Aktualisiere das Diagramm.
		 */
		draw_table();
		repaint();
	}

	/**
	 * A one-character string counts as length 0, so double_to_string(d, len) always pads such a
	 * string.
	 */
	int len_without_minus(String s) {
		if (s.length() == 1) {
			return 0;
		}
		int len = s.length();
		if (s.charAt(0) == '-') {
			return len - 1;
		}
		return len;
	}
	
	/**
	 * Appends zeros until the length, not counting a leading minus, reaches `len`. For example,
	 * "1.5" with len 5 gives "1.500". Longer strings are returned as they are.
	 */
	String double_to_string(double d, int len) {
		String s = double_to_string(d);
		int s_len = len_without_minus(s);
		if (s_len >= len) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		for (int i = s_len; i < len; i++) {
			sb.append('0');
		}
		return sb.toString();
	}
	
	/**
	 * Takes value in seconds, returns string scaled
	 * to an appropriate unit (s, ms or \u00b5s).
	 *
	 * @param sec Value in seconds.
	 * @return String with double_to_string(double) and time metric.
	 */
	static String seconds_to_string(double sec) {
		String unit = "s";
		
		// Scales by 1000 at most twice. For example, 0.0005 s becomes 500.000 µs.
		if (Math.abs(sec) < 1) {
			sec *= 1000;
			unit = "ms";
			if (Math.abs(sec) < 1) {
				sec *= 1000;
				unit = "\u00b5s";
			}
		}
		
		return double_to_string(sec) + ' ' + unit;
	}
	
	/**
	 * Keeps three significant digits after the leading zeros of the fraction, and three decimals
	 * for values of 1 or more. For example, 0.0123 gives digits 1+3=4 and converted 123, printed
	 * as "0.0123".
	 */
	static String double_to_string(double d) {
		StringBuilder sb = new StringBuilder();
		
		int sign = (d < 0) ? -1 : 1;
		d *= sign;
		/*
		 * Calculate number of digits.
		 * log10(0.1) = -1 = number of preceeding zeros
		 */
		double d_digits = -Math.log10(d);
		int digits = (int)d_digits;
		/*
		 * Check for zero value.
		 */
		if (d_digits > 10) {	// --> 0.00..0001 ; 10 0's therefor
			return "0.0";	// --> zero
		}
		/*
		 * Check for value greater than 1 (--> digits < 0).
		 */
		if (digits < 0) {
			digits = 0;
		}
		/*
		 * Allow 3 more digits at last.
		 */
		digits += 3;
		/*
		 * Round value to integer in order to not lose
		 * any information on multiplication.
		 */
		long converted = (long)(d*Math.pow(10, digits) + 0.5);
		long e10 = 1;
		for (int i = 0; i < digits; i++) {
			e10 *= 10;
		}
		if (sign == -1) {
			sb.append('-');
		}
		/*
		 * Calculate the parts left and right of
		 * the decimal point.
		 */
		sb.append(Long.toString(converted/e10));
		sb.append('.');
		long mod = converted % e10;
		// Adding e10 keeps the leading zeros of the fraction. For example, 123 + 10000 gives
		// "10123", and dropping the first character leaves "0123".
		mod += e10;		// Now it has one more
					// digit than required.
		String s_mod = Long.toString(mod);
		/*
		 * Remove first digit, which is an 1
		 * due to the addition.
		 */
		if (s_mod.length() > 1) {	// Paranoia...
			sb.append(s_mod.substring(1));
		}
		
		return sb.toString();
	}

	/**
	 * Calculate a step value for the given zoom.
	 */
	int step_for_zoom(double zoom) {
		// Brings the step into 20..100 by powers of ten. A division can then drop it to about 10,
		// so doubling lifts it to at least 15. For example, 101 becomes 10.1 and then 20.2, giving
		// 20; 0.35 becomes 35.
		double step = zoom;
		while (step < 20) {
			step *= 10;
		}
		while (step > 100) {
			step /= 10;
		}
		
		/*
		 * Make sure the step is at least 15.
		 */
		while (step < 15) {
			step *= 2;
		}
		return (int)(step + 0.5);
	}
		
	/**
	 * Output with right border in x-position.
	 */
	void drawStringRightBounded(Graphics g, String s, int x, int y) {
		// The width is measured with the font set before the call, and FONT is applied only
		// afterwards, so the right edge is exact only when both fonts match.
		Rectangle2D rect = g.getFont().getStringBounds(s, ((Graphics2D)g).getFontRenderContext());
		int w = (int)Math.ceil(rect.getWidth());
		g.setFont(FONT);
		g.drawString(s, x - w, y);
	}

	
	void print_statistics(Graphics g) {
		// The four columns are 140 px apart, with a title row and three value rows 15 px apart.
		int x = 360;
		int y = 635;
		
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_time_offset"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + seconds_to_string(m_avg_time_offset), x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + seconds_to_string(m_min_time_offset), x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + seconds_to_string(m_max_time_offset), x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_frequency_offset"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				double_to_string(m_avg_freq_offset) + " ppm", x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				double_to_string(m_min_freq_offset) + " ppm", x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				double_to_string(m_max_freq_offset) + " ppm", x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_jitter"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + seconds_to_string(m_avg_jitter), x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + seconds_to_string(m_min_jitter), x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + seconds_to_string(m_max_jitter), x, y + 45);
		
		x += 140;
		g.setColor(Color.black);
		g.setFont(FONT);
		g.drawString(Localizer.localize("@STR_NTPStatView_stability"), x, y);
		g.drawString(Localizer.localize("@STR_NTPStatView_avg") + ": " + 
				double_to_string(m_avg_stability) + " ppm", x, y + 15);
		g.drawString(Localizer.localize("@STR_NTPStatView_min") + ": " + 
				double_to_string(m_min_stability) + " ppm", x, y + 30);
		g.drawString(Localizer.localize("@STR_NTPStatView_max") + ": " + 
				double_to_string(m_max_stability) + " ppm", x, y + 45);
	}

	/**
	 * Scales each of the three low bytes to 3/4 and keeps the top byte. For example, 200 becomes
	 * 150.
	 */
	int lower_rgb(int rgb) {
		int r = rgb & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = (rgb >> 16) & 0xFF;
		r = r * 3 / 4;
		g = g * 3 / 4;
		b = b * 3 / 4;
		return (rgb & 0xFF000000) | r | (g << 8) | (b << 16);
	}

	/**
	 * Moves each of the three low bytes two thirds of the way toward 255 and keeps the top byte.
	 * For example, 60 becomes 255 - 65 = 190.
	 */
	int brighten_rgb(int rgb) {
		int r = 255 - (rgb & 0xFF);
		int g = 255 - ((rgb >> 8) & 0xFF);
		int b = 255 - ((rgb >> 16) & 0xFF);
		r /= 3; g /= 3; b /= 3;
		return (rgb & 0xFF000000) | (255 - r) | ((255 - g) << 8) | ((255 - b) << 16);
	}

}
