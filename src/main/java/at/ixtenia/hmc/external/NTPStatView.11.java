package at.ixtenia.hmc.external;
import at.ixtenia.hmc.internals.Localizer;
import java.awt.Font;
import javax.swing.JLabel;
import javax.swing.JPanel;

// This file shows part of the NTPStatView class: its fields and the nested OverviewPanel,
// which builds the labels that list the time, frequency, jitter and stability statistics.
// Members used here but declared elsewhere in the class:
//   static String double_to_string(double d)
//   static String seconds_to_string(double sec)
public final class NTPStatView extends JPanel {
	
	
	
	static final Font FONT;
	static final Font FONT_BOLD;
	
	
	/**
	 * Lists the statistics of one NTPStatView as absolutely placed labels inside m_jpanelLoops.
	 */
	static final class OverviewPanel extends JPanel {
		private final JPanel m_jpanelLoops;
		private final NTPStatView m_lsv_loop;
		
		/**
		 * Builds four sections (time offset, frequency offset, jitter, stability), each with a
		 * bold heading and caption/value rows, from the statistics held in m_lsv_loop. Example:
		 * the time offset heading sits at y 20, its six rows at y 45 to 145, and the frequency
		 * heading at 185.
		 */
		final void update_loop() {
			int x = 10;
			int y = 20;
			int x_text  = 10;
			int x_value = 220;
			
			// Every call rebuilds the panel from scratch; without this removal each update would
			// stack a second set of labels on top of the old ones.
			m_jpanelLoops.removeAll();
			
			// With no statistics the panel is left empty: the labels were already removed above,
			// so stale values never remain visible, but no revalidate or repaint happens here.
			if(!m_lsv_loop.m_hasValues) return;
			
			// Absolute positioning is required because every label below is placed with
			// setLocation and sized with setSize; a layout manager would override those bounds.
			m_jpanelLoops.setLayout(null);
			JLabel jlabel;
			final int y_diff = 20;
			
			// TIME OFFSET:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_time_offset"));
			jlabel.setFont(FONT_BOLD);
			// With a null layout a label has no size until one is set, so each label is sized to
			// its preferred size or it would not be drawn at all.
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			// Headings advance by 25 rather than y_diff, so the first row of a section sits 5
			// pixels further below its bold heading than rows sit below each other.
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			// Time-offset and jitter values pass through seconds_to_string, while frequency and
			// stability values use double_to_string, so the two groups are formatted differently.
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			// Values start at a fixed x of 220, so a localized caption wider than about 210 pixels
			// runs into its value; captions are not measured against this column.
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			// The caption adds a symbolic form after the localized text, here the mean of the
			// absolute offset, which is written into the code and not localized.
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_avg_abs"))).append(", <|\u0394t|>:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_abs_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_dev_delta_t"))).append(", \u03c3[\u0394t]:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_dev_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_dev_t"))).append(", \u03c3[t]:").toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_dev_time));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_min_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_max_time_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			// A double step of 40 pixels leaves a blank row before the next section heading,
			// against the 20-pixel step between rows inside a section.
			y += 20 * 2;
			
			// FREQUENCY OFFSET:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_frequency_offset"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			// The later headings use x instead of x_text; both are 10, so all headings line up,
			// but changing only one of them would shift some headings.
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_avg_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_min_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_max_freq_offset));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += 20 * 2;
			
			// JITTER:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_jitter"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_avg_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_min_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(seconds_to_string(m_lsv_loop.m_max_jitter));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += 20 * 2;
			
			// STABILITY:
			
			jlabel = new JLabel(Localizer.localize("@STR_NTPStatView_stability"));
			jlabel.setFont(FONT_BOLD);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x, y);
			m_jpanelLoops.add(jlabel);
			y += 25;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_average"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_avg_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_minimum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_min_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
			
			y += y_diff;
			
			jlabel = new JLabel(new StringBuilder(String.valueOf(Localizer.localize("@STR_NTPStatView_maximum"))).append(':').toString());
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_text, y);
			m_jpanelLoops.add(jlabel);
			
			jlabel = new JLabel(double_to_string(m_lsv_loop.m_max_stability));
			jlabel.setFont(FONT);
			jlabel.setSize(jlabel.getPreferredSize());
			jlabel.setLocation(x_value, y);
			m_jpanelLoops.add(jlabel);
		}
	}
	
	/**
	 * update_loop shows nothing while this is false, so the statistics below must be filled in
	 * before it is set to true.
	 */
	boolean m_hasValues = false;
	double m_avg_time_offset;
	double m_avg_abs_time_offset;
	double m_dev_time_offset;
	double m_dev_time;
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
	
	
}
