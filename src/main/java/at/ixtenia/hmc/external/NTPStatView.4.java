package at.ixtenia.hmc.external;

import at.ixtenia.hmc.internals.Localizer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class NTPStatView extends JPanel {
	private static final class TemporalCollisionException extends RuntimeException {
	}
	/** Fields of Data-record that can be drawn */
	enum DataField {
		TIME_OFFSET, FREQ_OFFSET, JITTER, STABILITY, DELAY, DISPERSION
	}

	HashMap<String, Data[]> m_data = new HashMap<String, Data[]>(); // Currently loaded data

	JLabel m_jlabelTime;

	Graphics2D m_g;

	// Abolsute limits of the data
	int first_mjd;
	int first_day_millis;
	int last_mjd;
	int last_day_millis;
	boolean m_initialized_time_limits = false;

	ArrayList<Data>[] m_values_shown = createLooopDataArrayListArray(); // Data-points held

	double m_zoom_time; // Pixel per s
	double m_zoom_ppm; // Pixel per ppm
	static final Font FONT;

	static abstract class LineReader {
		abstract String readLine();
	}

	static Color frame_color;

	int start_mjd = 0;
	int start_day_millis = 0;
	int time_range = 14;

	private double m_y_offset = 0;

	void draw_data(DataField[] fields, final String name) {
		final int y_offset = (int) m_y_offset;
		final Data data[] = m_data.get(name);
		final int num_fields = fields.length;
		// Only the unnamed data set, stored under the empty key, fills the per-pixel lists of
		// shown values.
		final boolean update_values_shown = "".equals(name);
		if (num_fields == 0) {
			return;
		}
		if (data != null && data.length > 0) {
			final int index_first = getFirstIndexFromTime(start_mjd, start_day_millis, data);
			int end_mjd = start_mjd + time_range_days(time_range);
			int end_day_millis = start_day_millis + time_range_day_millis(time_range);
			// Carry whole days out of the millisecond part so that day_millis stays below one day.
			end_mjd += end_day_millis / (24 * 3600 * 1000);
			end_day_millis %= 24 * 3600 * 1000;
			final Data limit = new Data(end_mjd, end_day_millis, 0, 0, 0, 0, 0, 0, 0);
			final long delta = (limit.mjd - start_mjd) * (24 * 3600 * 1000L) + (limit.day_millis - start_day_millis);
			// Nothing is drawn when the window ends at or before the first sample, or when no
			// start index is found.
			if (index_first >= 0 && limit.compareTime(data[0]) > 0) {
				final Shape old_clip = m_g.getClip();
				m_g.setClip(100, 40, 800, 400);
				try { int size = data.length;
				int index = index_first;
				final int n[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					n[idx_field] = 0;
				}
				final long sum[] = new long[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					sum[idx_field] = 0;
				}
				final int ax[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					ax[idx_field] = -1;
				}
				final int ay[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					ay[idx_field] = 0;
				}
				final int min[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					min[idx_field] = 0;
				}
				final int max[] = new int[num_fields];
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					max[idx_field] = 0;
				}
				boolean finished = false;
				if (update_values_shown) {
					// Each of the 800 pixel columns keeps the samples drawn in it; they are
					// cleared before being filled again.
					for (int i = 0; i < 800; i++) {
						m_values_shown[i].clear();
					}
				}
				loop: while (true) {
					final double dbl_x;
					if (index < data.length) {
						// X position is the fraction of the visible window elapsed times the
						// 800-pixel plot width; e.g. a point 3.5 days into a 14-day window lands
						// at x = 200.
						dbl_x = ((double) (data[index].mjd - start_mjd) * (24 * 3600 * 1000L) + (data[index].day_millis - start_day_millis)) / delta * 800;
					} else {
						dbl_x = 0;
					}
					// Points at or past the right edge end the walk, which relies on data being
					// sorted by time; an unsorted array would stop drawing early.
					if (index >= data.length || dbl_x >= 800) { break loop; }
					final int x = (int)dbl_x;
					if (update_values_shown) {
						if (x >= 0 && x < 800) {
							m_values_shown[x].add(data[index]);
						}
					}
					for (int idx_field = 0; idx_field < num_fields; idx_field++) {
						DataField field = fields[idx_field];
						final int rgb = getFieldRGB(field, name);
						// Zero sits at y = 200 within the plot, shifted by the vertical offset;
						// larger values go upward because screen y grows downward.
						double d_y = 200 - (getFieldZoom(field) * getFieldValue(data[index], field) + 0.5) + y_offset;
						// Clamping keeps extreme values within the range the int cast and drawing
						// code can handle; the clip region hides anything outside the plot anyway.
						if (d_y < -400) {
							d_y = -400;
						} else if (d_y > 800) {
							d_y = 800;
						}
						final int y = (int)d_y;
						// Several points can share one pixel column; when the column changes, the
						// previous column is flushed as a vertical min–max bar, and a lone point
						// also gets a small square so it stays visible.
						if (x != ax[idx_field]) {
							if (n[idx_field] > 0) {
								drawline(100 + ax[idx_field], 40 + min[idx_field], 100 + ax[idx_field], 40 + max[idx_field], rgb);
								if (n[idx_field] == 1) {
									int avg = (int) (sum[idx_field] / n[idx_field]);
									int fl_x = 100 + ax[idx_field] - 1;
									int fl_y = 40 + avg - 1;
									fl(fl_x, fl_y, fl_x + 2, fl_y + 2, rgb);
								}
							}
							n[idx_field] = 0;
							sum[idx_field] = 0;
						}
						// A connecting line is drawn only when moving right from a column that was
						// already drawn; ax starts at -1, so the first point draws no line.
						if (!finished && x > ax[idx_field] && ax[idx_field] >= 0) {
							drawline(100 + ax[idx_field], 40 + ay[idx_field], 100 + x, 40 + y, rgb);
						}
						if (n[idx_field] == 0 || y < min[idx_field]) {
							min[idx_field] = y;
						}
						if (n[idx_field] == 0 || y > max[idx_field]) {
							max[idx_field] = y;
						}
						n[idx_field]++;
						sum[idx_field] += y;
						ax[idx_field] = x;
						ay[idx_field] = y;
					}
					++index;
				}
				// The last column is never flushed inside the loop, so its min–max bar and
				// single-point marker are drawn here.
				for (int idx_field = 0; idx_field < num_fields; idx_field++) {
					final DataField field = fields[idx_field];
					final int rgb = getFieldRGB(field, name);
					if (n[idx_field] > 0) {
						drawline(100 + ax[idx_field], 40 + min[idx_field], 100 + ax[idx_field], 40 + max[idx_field], rgb);
						if (n[idx_field] == 1) {
							int avg = (int) (sum[idx_field] / n[idx_field]);
							int fl_x = 100 + ax[idx_field] - 1;
							int fl_y = 40 + avg - 1;
							fl(fl_x, fl_y, fl_x + 2, fl_y + 2, rgb);
						}
					}
				}
				} finally {
					// The clip is restored in finally so that later drawing outside the plot area
					// still works if drawing throws.
					m_g.setClip(old_clip);
				}
			}
		}
	}

	void draw_scale_time() {
		final int y_offset = (int) m_y_offset;
		m_g.setColor(Color.black);
		final int zero_height = 200 + y_offset;
		// Tick spacing in pixels depends on the zoom; y_start is aligned to the zero line and
		// pushed below the top margin of 20 pixels.
		final int step = step_for_zoom(m_zoom_time);
		int y_start;
		y_start = zero_height % step;
		while (y_start < 20) {
			y_start += step;
		}
		final int y_end = 390;
		double max = 0;
		String unit = "s";
		// Find largest value:
		for (int i = y_start; i < y_end; i += step) {
			max = Math.max(max, Math.abs((zero_height - i) / m_zoom_time));
		}
		// The unit is scaled down to ms or µs when the largest label is below 1, so labels avoid
		// long runs of leading zeros.
		double factor = 1;
		if (max < 1) {
			max *= 1000;
			factor *= 1000;
			unit = "ms";
			if (max < 1) {
				max *= 1000;
				factor *= 1000;
				unit = "\u00b5s";
			}
		}
		drawStringRightBounded(m_g, new StringBuilder().append("t[").append(unit).append("]").toString(), 85, 40);
		// The widest label without its minus sign sets a common width, so all labels line up when
		// drawn.
		int len = 0;
		for (int i = y_start; i < y_end; i += step) {
			double value = (factor * ((zero_height - i) / m_zoom_time));
			len = Math.max(len, len_without_minus(double_to_string(value)));
		}
		setFont(FONT);
		for (int i = y_start; i < y_end; i += step) {
			final int y = 40 + i;
			double value = (factor * ((zero_height - i) / m_zoom_time));
			drawStringRightBounded(m_g, double_to_string(value, len), 85, y + 5);
		}
		m_g.setColor(frame_color);
		for (int i = y_start; i < y_end; i += step) {
			m_g.drawLine(95, 40 + i, 99, 40 + i);
		}
	}

	void draw_scale_ppm() {
		final int y_offset = (int) m_y_offset;
		m_g.setColor(Color.black);
		final int zero_height = 200 + y_offset;
		m_g.setFont(FONT);
		m_g.drawString("ppm", 915, 40);
		final int step = step_for_zoom(m_zoom_ppm);
		int y_start;
		// Ticks line up with the zero line the same way as on the time scale, using the ppm zoom.
		y_start = zero_height % step;
		while (y_start < 20) {
			y_start += step;
		}
		final int y_end = 390;
		int len = 0;
		for (int i = y_start; i < y_end; i += step) {
			double value = ((zero_height - i) / m_zoom_ppm);
			len = Math.max(len, len_without_minus(double_to_string(value)));
		}
		m_g.setFont(FONT);
		for (int i = y_start; i < y_end; i += step) {
			final int y = 40 + i;
			double value = ((zero_height - i) / m_zoom_ppm);
			m_g.setFont(FONT);
			m_g.drawString(double_to_string(value, len), 910, y + 5);
		}
		m_g.setColor(frame_color);
		for (int i = y_start; i < y_end; i += step) {
			m_g.drawLine(95, 40 + i, 99, 40 + i);
		}
	}

	class avg_min_max {
		double avg;
		double min;
		double max;
	}

	/**
	 * Averages a block of num values starting at idx * num; e.g. idx 2 and num 5 read
	 * offsets[10..14]. A num of 0 is rejected because the division would have no meaning.
	 */
	void calc_avgminmax(int idx, int num, double offsets[], avg_min_max result) {
		if (num == 0) {
			throw new RuntimeException("Empty interval in calc_avgminmax!");
		}
		double avg = 0, min = 0, max = 0;
		idx *= num;
		for (int i = 0; i < num; i++) {
			final double val = offsets[idx + i];
			avg += val;
			if (i == 0 || val < min) {
				min = val;
			}
			if (i == 0 || val > max) {
				max = val;
			}
		}
		avg /= num;
		result.avg = avg;
		result.min = min;
		result.max = max;
	}

	String double_to_2_digits_after(double d) {
		// Rounding to six decimals first, then cutting after seven characters past the point,
		// limits the length; a sign is always added so positive and negative values align.
		String s = Double.toString(Math.round(d * 1E6) / 1E6);
		int i;
		for (i = 0; s.charAt(i) != '.'; i++) {
			;
		}
		if (s.length() >= i + 8) {
			s = s.substring(0, i + 8);
		}
		// A single digit after the point, such as "1.5", is padded to "1.50".
		if (s.charAt(s.length() - 2) == '.') {
			s += '0';
		}
		if (s.charAt(0) != '-') {
			s = "+" + s;
		}
		return s;
	}

	class DMY {
		int day;
		int month;
		int year;
	}

	DMY mjd_to_dmy(int mjd) {
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		// MJD 0 is 17 Nov 1858 in UTC; adding the day count gives the calendar date. The time is
		// reset to 0 first so no leftover fields shift the result.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		DMY dmy = new DMY();
		dmy.day = cal.get(Calendar.DAY_OF_MONTH);
		dmy.month = cal.get(Calendar.MONTH) + 1;
		dmy.year = cal.get(Calendar.YEAR);
		return dmy;
	}

	static String time_string(int mjd, int day_millis) {
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);

		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y)
				.append(", ").append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':')
				.append(two_digits_dec(s)).append('.').append(three_digits_dec(ms)).toString();
	}

	String time_string(long mjd_millis) {
		// Splits a total millisecond count into whole days and the millisecond within the day;
		// e.g. 86 400 500 gives day 1 and 500 ms.
		int mjd = (int) (mjd_millis / (24 * 3600 * 1000L));
		int day_millis = (int) (mjd_millis % (24 * 3600 * 1000L));
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
				.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':').append(two_digits_dec(s)).append('.')
				.append(three_digits_dec(ms)).toString();
	}

	/**
	 * unit_shown chooses the coarsest part shown: 0 seconds, 1 minutes, 2 hours, 3 date, 4
	 * month/year, 5 year only. Any other value throws an exception.
	 */
	String time_string_reduced(int mjd, int day_millis, int unit_shown) {
		int year = 1858;
		int month = 11;
		int day = 17;
		int hour = 0;
		int minute = 0;
		int second = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(0);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.add(Calendar.DAY_OF_MONTH, mjd);
		cal.add(Calendar.MILLISECOND, day_millis);

		int d = cal.get(Calendar.DAY_OF_MONTH);
		int mon = cal.get(Calendar.MONTH) + 1;
		int y = cal.get(Calendar.YEAR);
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		if (unit_shown == 0) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).append(':').append(two_digits_dec(s)).toString();
		} else if (unit_shown == 1) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append(':').append(two_digits_dec(min)).toString();
		} else if (unit_shown == 2) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).append(", ")
					.append(two_digits_dec(h)).append('h').toString();
		} else if (unit_shown == 3) {
			return new StringBuilder().append(two_digits_dec(d)).append('.').append(two_digits_dec(mon)).append('.').append(y).toString();
		} else if (unit_shown == 4) {
			return new StringBuilder().append(two_digits_dec(mon)).append('/').append(y).toString();
		} else if (unit_shown == 5) {
			return Integer.toString(y);
		} else {
			throw new IllegalArgumentException();
		}
	}

	@SuppressWarnings("unchecked")
	final Comparator loopDataComparator_byTime = new Comparator<Data>() {
		@Override
		public int compare(Data lhs, Data rhs) {
			return lhs.compareTime(rhs);
		}
	};

	/**
	 * Reads lines of space-separated fields: MJD, seconds of day, time offset, frequency offset,
	 * jitter, stability and a poll exponent. Every line must be at least as late as the previous
	 * one.
	 */
	void aquire_loopstat_data(LineReader lr) {
		String name = "";
		String s;
		ArrayList<Data> loopData = new ArrayList<Data>(); // Currently loaded data
		Data lastRead = null;
		while ((s = lr.readLine()) != null) {
			String v[] = s.split(" ");
			int mjd = Integer.parseInt(v[0]);
			// Seconds of day are rounded to whole seconds before being turned into milliseconds,
			// so fractions of a second are lost.
			int day_millis = (int) (1000 * Math.round(Double.parseDouble(v[1])));
			double time_offset = Double.parseDouble(v[2]);
			double freq_offset = Double.parseDouble(v[3]);
			double jitter = Double.parseDouble(v[4]);
			double stability = Double.parseDouble(v[5]);
			// The poll field is a base-2 exponent; e.g. 6 gives an interval of 64.
			double poll_interval = Math.pow(2, Integer.parseInt(v[6]));
			// Check for illegal data:
			if (lastRead != null) {
				if (mjd < lastRead.mjd || ((mjd == lastRead.mjd) && (day_millis < lastRead.day_millis))) {
					throw new RuntimeException(Localizer.localize("@STR_NTPStatView_Illegal_Data"));
				}
			}
			loopData.add(new Data(mjd, day_millis, time_offset, freq_offset, jitter, stability, poll_interval, 0, 0));
			lastRead = loopData.get(loopData.size() - 1);
		}
		if (loopData.size() == 0) {
			return;
		}
		final Data data[] = m_data.get("");
		if (data != null && data.length > 0) {
			// New data that begins after the current last time is appended; data that ends before
			// the first sample is put in front. No sort is needed in either case.
			if (loopData.get(0).compareTime(last_mjd, last_day_millis) > 0) {
				// Read new data
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				combined.addAll(loopData);
				loopData = combined;
			} else if (loopData.get(loopData.size() - 1).compareTime(data[0]) < 0) {
				// Read old data
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				combined.addAll(0, loopData);
				loopData = combined;
			} else {
				// Overlapping data: merge, sort and reject duplicate times
				ArrayList<Data> combined = new ArrayList<Data>(data.length + loopData.size());
				for (int i = 0, size = data.length; i < size; i++) {
					combined.add(data[i]);
				}
				combined.addAll(loopData);
				Collections.sort(combined, loopDataComparator_byTime);
				Data last = combined.get(0);
				for (int i = 1, size = combined.size(); i < size; i++) {
					Data current = combined.get(i);
					// After sorting, two samples with equal times count as a collision, and the
					// whole load is dropped by throwing.
					if (last.compareTime(current) >= 0) {
						throw new TemporalCollisionException();
					}
					last = current;
				}
				loopData = combined;
			}
		}

		if (loopData.size() > 0) {
			// Overall limits only grow; the first load sets them without comparing.
			if (!m_initialized_time_limits || (loopData.get(0).mjd < first_mjd)
					|| ((loopData.get(0).mjd == first_mjd) && (loopData.get(0).day_millis < first_day_millis))) {
				first_mjd = loopData.get(0).mjd;
				first_day_millis = loopData.get(0).day_millis;
			}
			if (!m_initialized_time_limits || (loopData.get(loopData.size() - 1).mjd > last_mjd)
					|| ((loopData.get(loopData.size() - 1).mjd == last_mjd) && (loopData.get(loopData.size() - 1).day_millis > last_day_millis))) {
				last_mjd = loopData.get(loopData.size() - 1).mjd;
				last_day_millis = loopData.get(loopData.size() - 1).day_millis;
			}

			m_initialized_time_limits = true;
		}
		// Each load moves the view back to the earliest sample held.
		start_mjd = first_mjd;
		start_day_millis = first_day_millis;

		int end_mjd = start_mjd + time_range_days(time_range);
		int end_day_millis = start_day_millis + time_range_day_millis(time_range);
		end_mjd += end_day_millis / (24 * 3600 * 1000);
		end_day_millis %= 24 * 3600 * 1000;
		// A start of exactly MJD 0 at midnight is treated as having no data, and the label is
		// cleared.
		if (start_mjd > 0 || start_day_millis > 0) {
			m_jlabelTime.setText(time_string(start_mjd, start_day_millis) + " - " + time_string(end_mjd, end_day_millis));
		} else {
			m_jlabelTime.setText("");
		}

		// The merged set replaces the unnamed entry before statistics and listeners run, so they
		// see the new data.
		m_data.put("", loopData.toArray(new Data[loopData.size()]));

		calc_loop_statistics();
		call_update_listeners();
	}
}
