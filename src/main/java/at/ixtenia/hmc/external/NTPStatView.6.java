package at.ixtenia.hmc.external;

import at.ixtenia.hmc.internals.Localizer;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public final class NTPStatView extends JPanel {
	// in which mode is the mouse?
	private enum MouseMode {
		NONE,
		DRAG_MODE,
		MARK_MODE
	}
		
	JScrollBar m_jsbar;
	/**
	 * True while initScrollBar changes the scrollbar itself, so its events are not taken as user
	 * scrolling.
	 */
	boolean m_overriding_scrollbar=false;
	
	// which mouse mode do we use atm?
	private MouseMode m_mouseMode=MouseMode.DRAG_MODE;
	// true if mouse button is pressed in drag mode
	private boolean m_dragging=false;
	// where the drag started
	private int m_drag_ax,m_drag_ay;
	// current y offset for time stamped drawing
	private double m_y_offset=0;
	
	// true while a range is being marked in mark mode
	private boolean marking=false;
	// start and end of the marked range
	private int m_mark_start;
	private int m_mark_end;
	
	// true if first line is painted
	boolean m_line_shown=false;
	// true if reference value line will be painted
	boolean m_h_line_shown=false;
	// end of first (vertical) line
	int m_line_x,m_line_y;
	
	static abstract class LineReader {
		abstract String readLine();
	}
	
	// the current loop data
	HashMap<String,Data[]> m_data=new HashMap<String,Data[]>();
	int first_mjd,first_day_millis,last_mjd,last_day_millis;
	// contains data
	boolean m_hasValues=false;
	
	// avg statistics, loop statistics
	double m_avg_time_offset;
	double m_avg_abs_time_offset;
	// standard deviation of time_offset
	double m_dev_time_offset;
	// standard deviation of time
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
	
	// avg statistics, peer statistics
	final HashMap<String,Double> m_peer_avg_time_offset=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_time_offset=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_time_offset=new HashMap<String,Double>();

	final HashMap<String,Double> m_peer_avg_delay=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_delay=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_delay=new HashMap<String,Double>();
	
	final HashMap<String,Double> m_peer_avg_dispersion=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_dispersion=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_dispersion=new HashMap<String,Double>();
	
	final HashMap<String,Double> m_peer_avg_jitter=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_min_jitter=new HashMap<String,Double>();
	final HashMap<String,Double> m_peer_max_jitter=new HashMap<String,Double>();
	
	int start_mjd=0;
	int start_day_millis=0;
	// index of the displayed time range
	int time_range=14;
	
	/** compare by time */
	final Comparator loopDataComparator_byTime=new Comparator<Data>() {
		@Override
		public int compare(Data lhs,Data rhs) {
			return lhs.compareTime(rhs);
		}
	};
	
	void calc_loop_statistics() {
		Data data[]=m_data.get("");
		// Loop statistics expect exactly one series stored under the empty key; any peer series
		// alongside it is a usage error.
		if(data==null || m_data.size()>1) throw new RuntimeException();
		
		int size=data.length;
		// With no samples every statistic is reset to 0, so stale values from an earlier data set
		// never stay visible.
		if(size==0) {
			m_hasValues=false;

			m_avg_time_offset=0;
			m_avg_abs_time_offset=0;
			m_dev_time_offset=0;
			m_dev_time=0;
			m_min_time_offset=0;
			m_max_time_offset=0;
			
			m_avg_freq_offset=0;
			m_min_freq_offset=0;
			m_max_freq_offset=0;
			
			m_avg_jitter=0;
			m_min_jitter=0;
			m_max_jitter=0;
			
			m_avg_stability=0;
			m_min_stability=0;
			m_max_stability=0;
			
			return;
		}
		m_hasValues=true;
		
		double avg_time_offset=0;
		double avg_abs_time_offset=0;
		double dev_time_offset=0;
		double var_time_offset=0;
		double var_time=0;
		double dev_time=0;
		double min_time_offset=0;
		double max_time_offset=0;
		
		double avg_freq_offset=0;
		double min_freq_offset=0;
		double max_freq_offset=0;
		
		double avg_jitter=0;
		double min_jitter=0;
		double max_jitter=0;
		
		double avg_stability=0;
		double min_stability=0;
		double max_stability=0;
		
		for(int i=0;i<size;i++) {
			double time_offset=data[i].time_offset;
			avg_time_offset+=time_offset;
			avg_abs_time_offset+=Math.abs(time_offset);
			// i==0 seeds min and max from the first sample, so negative values are handled without
			// a sentinel.
			if(i==0 || time_offset<min_time_offset) min_time_offset=time_offset;
			if(i==0 || time_offset>max_time_offset) max_time_offset=time_offset;
			
			double freq_offset=data[i].freq_offset;
			avg_freq_offset+=freq_offset;
			if(i==0 || freq_offset<min_freq_offset) min_freq_offset=freq_offset;
			if(i==0 || freq_offset>max_freq_offset) max_freq_offset=freq_offset;

			double jitter=data[i].jitter;
			avg_jitter+=jitter;
			if(i==0 || jitter<min_jitter) min_jitter=jitter;
			if(i==0 || jitter>max_jitter) max_jitter=jitter;

			double stability=data[i].stability;
			avg_stability+=stability;
			if(i==0 || stability<min_stability) min_stability=stability;
			if(i==0 || stability>max_stability) max_stability=stability;
		}
		avg_time_offset/=size;
		avg_abs_time_offset/=size;
		
		avg_freq_offset/=size;
		avg_jitter/=size;
		avg_stability/=size;

		// Second pass is needed because the deviation uses the mean computed in the first pass.
		for(int i=0;i<size;i++) {
			double time_offset=data[i].time_offset;
			double diff=time_offset-avg_time_offset;
			var_time_offset+=diff*diff;
			// Sum of squares about zero, not about the mean: dev_time is the root mean square of
			// the offsets. E.g. offsets 1 and 3 give 2.24 here but a deviation of 1.
			var_time+=time_offset*time_offset;
		}
		// Divides by size, not size-1, so a single sample yields a deviation of 0.
		var_time_offset/=size;
		dev_time_offset=Math.sqrt(var_time_offset);
		var_time/=size;
		dev_time=Math.sqrt(var_time);
		
		m_avg_time_offset=avg_time_offset;
		m_avg_abs_time_offset=avg_abs_time_offset;
		m_dev_time_offset=dev_time_offset;
		m_dev_time=dev_time;
		m_min_time_offset=min_time_offset;
		m_max_time_offset=max_time_offset;
		
		m_avg_freq_offset=avg_freq_offset;
		m_min_freq_offset=min_freq_offset;
		m_max_freq_offset=max_freq_offset;
		
		m_avg_jitter=avg_jitter;
		m_min_jitter=min_jitter;
		m_max_jitter=max_jitter;
		
		m_avg_stability=avg_stability;
		m_min_stability=min_stability;
		m_max_stability=max_stability;
	}
	
	void calc_peer_statistics() {
		boolean has_values=true;
		for(String name:m_data.keySet()) {
			// The empty key holds loop data; only named entries are peers.
			if(name.length()==0) continue;
			
			Data data[]=m_data.get(name);
			if(data==null) throw new RuntimeException();
			
			int size=data.length;
			// An empty peer gets zeros in every map so lookups by name still find an entry.
			if(size==0) {
				has_values=false;

				m_peer_avg_time_offset.put(name,Double.valueOf(0));
				m_peer_min_time_offset.put(name,Double.valueOf(0));
				m_peer_max_time_offset.put(name,Double.valueOf(0));

				m_peer_avg_delay.put(name,Double.valueOf(0));
				m_peer_min_delay.put(name,Double.valueOf(0));
				m_peer_max_delay.put(name,Double.valueOf(0));
				
				m_peer_avg_dispersion.put(name,Double.valueOf(0));
				m_peer_min_dispersion.put(name,Double.valueOf(0));
				m_peer_max_dispersion.put(name,Double.valueOf(0));
				
				m_peer_avg_jitter.put(name,Double.valueOf(0));
				m_peer_min_jitter.put(name,Double.valueOf(0));
				m_peer_max_jitter.put(name,Double.valueOf(0));
				continue;
			}
			
			// Set per peer, but overwritten below by has_values, so the final flag is false if any
			// peer is empty.
			m_hasValues=true;
			
			double avg_time_offset=0;
			double min_time_offset=0;
			double max_time_offset=0;

			double avg_delay=0;
			double min_delay=0;
			double max_delay=0;
			
			double avg_dispersion=0;
			double min_dispersion=0;
			double max_dispersion=0;
			
			double avg_jitter=0;
			double min_jitter=0;
			double max_jitter=0;
			
			for(int i=0;i<size;i++) {
				double time_offset=data[i].time_offset;
				avg_time_offset+=time_offset;
				if(i==0 || time_offset<min_time_offset) min_time_offset=time_offset;
				if(i==0 || time_offset>max_time_offset) max_time_offset=time_offset;

				double delay=data[i].delay;
				avg_delay+=delay;
				if(i==0 || delay<min_delay) min_delay=delay;
				if(i==0 || delay>max_delay) max_delay=delay;
				
				double dispersion=data[i].dispersion;
				avg_dispersion+=dispersion;
				if(i==0 || dispersion<min_dispersion) min_dispersion=dispersion;
				if(i==0 || dispersion>max_dispersion) max_dispersion=dispersion;

				double jitter=data[i].jitter;
				avg_jitter+=jitter;
				if(i==0 || jitter<min_jitter) min_jitter=jitter;
				if(i==0 || jitter>max_jitter) max_jitter=jitter;
			}
			avg_time_offset/=size;
			avg_delay/=size;
			avg_dispersion/=size;
			avg_jitter/=size;
			
			m_peer_avg_time_offset.put(name,Double.valueOf(avg_time_offset));
			m_peer_min_time_offset.put(name,Double.valueOf(min_time_offset));
			m_peer_max_time_offset.put(name,Double.valueOf(max_time_offset));
			
			m_peer_avg_delay.put(name,Double.valueOf(avg_delay));
			m_peer_min_delay.put(name,Double.valueOf(min_delay));
			m_peer_max_delay.put(name,Double.valueOf(max_delay));

			m_peer_avg_dispersion.put(name,Double.valueOf(avg_dispersion));
			m_peer_min_dispersion.put(name,Double.valueOf(min_dispersion));
			m_peer_max_dispersion.put(name,Double.valueOf(max_dispersion));
			
			m_peer_avg_jitter.put(name,Double.valueOf(avg_jitter));
			m_peer_min_jitter.put(name,Double.valueOf(min_jitter));
			m_peer_max_jitter.put(name,Double.valueOf(max_jitter));
		}
		// Also clears m_hasValues when there are no peers at all? No: has_values starts true, so
		// with no peers this sets true.
		m_hasValues=has_values;
	}
	
	/** getFirstIndexFromTime
	 * get first index belonging to time mjd,t in elems
	 * returns index or -1 if no such element exists */
	int getFirstIndexFromTime(int mjd,int day_millis,Data i_data[]) {
		// Returns -1 for an empty array before searching, so callers must check the result before
		// indexing.
		if(m_data==null || i_data.length==0) return -1;
		
		// binary search on the data; if the time is not found exactly,
		// the insertion point is the first element after that time
		Data data=new Data(mjd,day_millis,0,0,0,0,0,0,0);
		
		int result=Arrays.binarySearch(i_data,data,loopDataComparator_byTime);
		if(result>=0) return result;
		// binarySearch returns -(insertionPoint)-1 when not found; e.g. -4 gives index 3, the
		// first element later than the requested time.
		int index=-result-1;
		
		// An insertion point past the end means every element is earlier than the requested time,
		// so nothing qualifies.
		if(index==i_data.length) return -1; // not in this list
		return index;
	}	

	/**
	 * Ranges 0 to 13 are sub-day spans given by time_range_day_millis; ranges 14 to 25 are whole
	 * days. The two tables must stay in step with time_range_string.
	 */
	static int time_range_days(int range) {
		switch(range) {
		case 0: return 0;
		case 1: return 0;
		case 2: return 0;
		case 3: return 0;
		case 4: return 0;
		case 5: return 0;
		case 6: return 0;
		case 7: return 0;
		case 8: return 0;
		case 9: return 0;
		case 10: return 0;
		case 11: return 0;
		case 12: return 0;
		case 13: return 0;
		case 14: return 1;
		case 15: return 2;
		case 16: return 7;
		case 17: return 14;
		case 18: return 35;
		case 19: return 70;
		case 20: return 140;
		case 21: return 350;
		case 22: return 700;
		case 23: return 1400;
		case 24: return 3500;
		case 25: return 7000;
		default: throw new RuntimeException(); 
		}
	}
	
	/**
	 * Milliseconds part of the range length; e.g. range 9 is 30*60000 = 1800000 ms. Values up to
	 * 12 hours fit in int.
	 */
	static int time_range_day_millis(int range) {
		switch(range) {
		case 0: return 1000;
		case 1: return 2000;
		case 2: return 5000;
		case 3: return 10000;
		case 4: return 30000;
		case 5: return 60000;
		case 6: return 2*60000;
		case 7: return 5*60000;
		case 8: return 10*60000;
		case 9: return 30*60000;
		case 10: return 60*60000;
		case 11: return 2*60*60000;
		case 12: return 6*60*60000;
		case 13: return 12*60*60000;
		case 14: return 0;
		case 15: return 0;
		case 16: return 0;
		case 17: return 0;
		case 18: return 0;
		case 19: return 0;
		case 20: return 0;
		case 21: return 0;
		case 22: return 0;
		case 23: return 0;
		case 24: return 0;
		case 25: return 0;
		default: throw new RuntimeException(); 
		}
	}	

	/**
	 * Indices must match time_range_days and time_range_day_millis; anything outside 0 to 25
	 * throws.
	 */
	String time_range_string(int range) {
		switch(range) {
		case 0: return Localizer.localize("@STR_NTPStatView_1_second");
		case 1: return Localizer.localize("@STR_NTPStatView_2_seconds");
		case 2: return Localizer.localize("@STR_NTPStatView_5_seconds");
		case 3: return Localizer.localize("@STR_NTPStatView_10_seconds");
		case 4: return Localizer.localize("@STR_NTPStatView_30_seconds");
		case 5: return Localizer.localize("@STR_NTPStatView_60_seconds");
		case 6: return Localizer.localize("@STR_NTPStatView_2_minutes");
		case 7: return Localizer.localize("@STR_NTPStatView_5_minutes");
		case 8: return Localizer.localize("@STR_NTPStatView_10_minutes");
		case 9: return Localizer.localize("@STR_NTPStatView_30_minutes");
		case 10: return Localizer.localize("@STR_NTPStatView_60_minutes");
		case 11: return Localizer.localize("@STR_NTPStatView_2_hours");
		case 12: return Localizer.localize("@STR_NTPStatView_6_hours");
		case 13: return Localizer.localize("@STR_NTPStatView_12_hours");
		case 14: return Localizer.localize("@STR_NTPStatView_24_hours");
		case 15: return Localizer.localize("@STR_NTPStatView_2_days");
		case 16: return Localizer.localize("@STR_NTPStatView_7_days");
		case 17: return Localizer.localize("@STR_NTPStatView_2_weeks");
		case 18: return Localizer.localize("@STR_NTPStatView_5_weeks");
		case 19: return Localizer.localize("@STR_NTPStatView_10_weeks");
		case 20: return Localizer.localize("@STR_NTPStatView_20_weeks");
		case 21: return Localizer.localize("@STR_NTPStatView_50_weeks");
		case 22: return Localizer.localize("@STR_NTPStatView_100_weeks");
		case 23: return Localizer.localize("@STR_NTPStatView_200_weeks");
		case 24: return Localizer.localize("@STR_NTPStatView_500_weeks");
		case 25: return Localizer.localize("@STR_NTPStatView_1000_weeks");
		default: throw new RuntimeException(); 
		}
	}
	
	static class FileLineReader extends LineReader {
		final BufferedReader br;
		
		FileLineReader(String f_name) {
			try {
				br=new BufferedReader(new FileReader(f_name));	
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		String readLine() {
			try {
				// ready() false is taken as end of input: the reader is closed and null returned,
				// so later calls on the closed reader throw.
				if(br.ready()) return br.readLine();
				br.close();
				return null;
			} catch(Exception e) {
				throw new RuntimeException(e);
			}

		}
	}	

	/**
	 * Pads to two digits, e.g. 7 gives "07"; values outside 0 to 99 throw.
	 */
	public static String two_digits_dec(long i) {
		if(i<0 || i>99) throw new IllegalArgumentException("not a 2 decimal digit displayable value: "+i);
		return (i<10?"0":"")+i;
	}
	
	/**
	 * Pads to three digits, e.g. 7 gives "007" and 42 gives "042".
	 */
	public static String three_digits_dec(long i) {
		if(i<0 || i>999) throw new IllegalArgumentException("not a 3 decimal digit displayable value: "+i);
		return (i<100?"0":"")+(i<10?"0":"")+i;
	}
	
	private void initScrollBar() {
		// Length of the whole data set in ms, with days converted at 86400000 ms per day; the long
		// literal keeps the product from overflowing int.
		long diff=(last_mjd-first_mjd)*86400000L+last_day_millis-first_day_millis;
		long delta=time_range_days(time_range)*86400000L+time_range_day_millis(time_range);
		
		// width: 1000
		int extent;
		// The scrollbar is scaled to 1000 units; e.g. a 1-day view over 4 days of data gives an
		// extent of 250.
		extent=(int)(((double)delta)/((double)diff)*1000.0+0.5);
		// A view longer than the data is clamped to the full bar.
		extent=Math.min(extent,1000);
		
		int max_value=1000-extent;
		long offset=(start_mjd-first_mjd)*86400000L+start_day_millis-first_day_millis;
		
		int value=(int)(((double)offset)/((double)diff)*1000.0+0.5);
		// Keeps the thumb inside the bar: value plus extent must not pass 1000.
		if(value>max_value) value=max_value;
		if(value<0) value=0;
		
		try {
			// The flag lets the scroll listener ignore changes made here; finally resets it even
			// if a setter throws.
			m_overriding_scrollbar=true;
			// we don't want a scroll event on this
			m_jsbar.setValue(value);
			m_jsbar.getModel().setExtent(extent);
			// setting the value back again because setting
			// the extent can change the value
			m_jsbar.setValue(value);
		} finally {
			m_overriding_scrollbar=false;
		}
	}
	
	private void onMouseMovedOrDragged(MouseEvent evt) {
		onMouseMovedOrDragged(evt.getX(),evt.getY());
	}
	
	private void onMousePressed(MouseEvent evt) {
		if(m_mouseMode==MouseMode.DRAG_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1) {
				// Drag starts only inside the 800x400 plot area, which begins at x 100, y 40.
				if(evt.getX()>=100 && evt.getY()>=40 && evt.getX()<900 && evt.getY()<440) {
					m_dragging=true;
					m_drag_ax=evt.getX();
					m_drag_ay=evt.getY();
					
					// hide the line
					m_line_shown=false;
					repaint();
					
					setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
			}
		}
		if(m_mouseMode==MouseMode.MARK_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1) {
				// Coordinates are made relative to the plot area's top-left corner.
				int x=evt.getX()-100,y=evt.getY()-40;
				if(x>=0 && x<800 && y>=0 && y<400) {
					// begin new marking
					marking=true;
					m_mark_start=x;
					m_mark_end=x;
				}
			}
		}

		// Right click resets the vertical offset in any mouse mode; redraws only if it changed.
		if(evt.getButton()==MouseEvent.BUTTON3) {
			if(m_y_offset!=0) {
				m_y_offset=0;
				draw_table();
				repaint();
			}
		}
	}
	
	private void onMouseReleased(MouseEvent evt) {
		if(m_mouseMode==MouseMode.DRAG_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1 && m_dragging) {
				m_dragging=false;
				// set new line, show it
				int x=evt.getX()-100,y=evt.getY()-40;
				if(x>=0 && x<800 && y>=0 && y<400) {
					m_line_x=x;
					m_line_y=y;
					m_line_shown=true;
					m_h_line_shown=true;
					
					repaint();
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
			
		if(m_mouseMode==MouseMode.MARK_MODE) {
			if(evt.getButton()==MouseEvent.BUTTON1 && marking) {
				// stop marking
				int x=evt.getX()-100,y=evt.getY()-40;
				// The line stays hidden unless the release lands inside the plot.
				m_line_shown=false;
				if(x>=0 && x<800 && y>=0 && y<400) {
					// inside
					m_mark_end=x;

					// Marks can be dragged either way, so ends are ordered before fitting.
					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);
					time_fit_marking(left,right);
					
					m_line_shown=true;
					m_h_line_shown=true;
				}
				else if(x>=800 && y>=0 && y<400) {
					// right
					m_mark_end=799;

					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);

					time_fit_marking(left,right);
				}
				else if(x<0 && y>=0 && y<400) {
					// left
					m_mark_end=0;
					
					int left=Math.min(m_mark_start,m_mark_end);
					int right=Math.max(m_mark_start,m_mark_end);

					time_fit_marking(left,right);
				}
				marking=false;

				repaint();
			}
		}
	}
	
	//////////////////////////////////////////////////
	// UNITS /////////////////////////////////////////
	//////////////////////////////////////////////////
	
	private static final long scale_units[];
	private static final int scale_units_rel[];
	private static final int scale_units_mod[];
	private static final int scale_units_unit_shown[];
	private static final String scale_units_abbrev[];
}
