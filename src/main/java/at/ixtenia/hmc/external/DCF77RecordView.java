/*
 * Displays one recorded DCF77 sample series in a frame. Each long packs a time in the bits above
 * bit 16 and a 16-bit value in the low bits. The samples are drawn as points joined by lines: time
 * sets the horizontal position between the first and last sample, and value/1024 sets the vertical
 * position. A slider widens the plot logarithmically from 1x to 1000x inside a horizontal scroll
 * pane. The Save button writes the id, timestamp, count and samples with object streams, and
 * show(File) reads that same layout back.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * DCF77 monitoring.
 */
public class DCF77RecordView extends JFrame {
    /**
     * Alpha 160 makes the id and date text translucent over the plot.
     */
    public static final Color BGTEXTCOL = new Color(0, 120, 70, 160);

    public static final Font BGTEXTFONT = new Font("SansSerif", Font.BOLD, 12);

    private final String m_id_string;
    /**
     * Lets the anonymous listeners refer to the frame, because inside them "this" is the listener.
     */
    private final DCF77RecordView m_this;

    /**
     * The data must have at least one element, since paint reads its first and last entries.
     */
    private DCF77RecordView(String i_id_string, long i_timestamp, final long[] i_data) {
        super(Localizer.localize("DCF77"));

        m_id_string = i_id_string;
        m_this = this;

        setUndecorated(false);
        setSize(640, 480);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // This offsets the window by a fixed 200 px rather than half its size. For example, a
        // 1920x1080 screen puts the top-left corner at (760, 340).
        setLocation(dim.width / 2 - 200,
                dim.height / 2 - 200);

        JPanel jpanel = new JPanel();
        jpanel.setLayout(new BorderLayout());

        JLabel jlabel = new JLabel("Recorded Data:");
        jpanel.add("North", jlabel);

        //-------bottom buttons -----------------------------
        JPanel jpanelButtons = new JPanel();
        jpanelButtons.setPreferredSize(new Dimension(100, 30));
        // With a null layout, the buttons keep the positions given by setLocation and setSize. The
        // preferred height of 30 leaves room for 20-px buttons placed at y=5.
        jpanelButtons.setLayout(null);
        // Replaced later: adding jpanelButtons to jpanelSouth removes it from this panel, and
        // jpanelSouth then takes the South slot.
        jpanel.add("South", jpanelButtons);

        JButton jbuttonSave = new JHMCButton(Localizer.localize("@STR_Save"));
        jbuttonSave.setLocation(5, 5);
        jbuttonSave.setSize(jbuttonSave.getPreferredSize().width, 20);
        jpanelButtons.add(jbuttonSave);
        jbuttonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FileDialog fd = new FileDialog(m_this, Localizer.localize("@STR_Save"), FileDialog.SAVE);
                fd.setFile("*.dcf");
                fd.setVisible(true);

                String s_dir = fd.getDirectory();
                String s_file = fd.getFile();
                // A null directory or file name means the dialog was cancelled, and nothing is
                // written.
                if (s_dir != null && s_file != null) {
                    String filename = s_dir + s_file;
                    try {
                        FileOutputStream fos = new FileOutputStream(filename);
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            try {
                                // The order is id, timestamp, sample count, then each sample.
                                // show(File) and main read the same order, so all three must
                                // change together.
                                oos.writeObject(m_id_string);
                                oos.writeLong(i_timestamp);
                                oos.writeInt(i_data.length);

                                for (int i = 0; i < i_data.length; i++)
                                    oos.writeLong(i_data[i]);
                            } finally {
                                // Closing the object stream flushes its buffer into fos before fos
                                // itself is closed.
                                oos.close();
                            }
                        } finally {
                            fos.close();
                        }
                    } catch (IOException exc) {
                        JOptionPane.showMessageDialog(m_this, "Error: " + exc);
                        exc.printStackTrace();
                    }
                }
            }
        });

        JButton jbuttonCancel = new JHMCButton(Localizer.localize("@STR_Close"));
        // Placed after the Save button: its width plus a 15 px offset, which is the 5 px margin
        // plus a 10 px gap.
        jbuttonCancel.setLocation(jbuttonSave.getWidth() + 15, 5);
        jbuttonCancel.setSize(jbuttonCancel.getPreferredSize().width, 20);
        // A null-layout panel ignores the constraint, so only setLocation decides where the button
        // sits.
        jpanelButtons.add(BorderLayout.SOUTH, jbuttonCancel);
        jbuttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
                close();
            }
        });

        //-------data panel and scroll pane -----------------------------

        final JPanel jpanelData = new JPanel() {
            // The whole plot is redrawn from i_data on every paint, scaled to the panel's current
            // size.
            public void paint(Graphics _g) {
                Graphics2D g = (Graphics2D)_g;
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                //
                int w = getWidth();
                int h = getHeight();

                g.setColor(Color.white);
                g.fillRect(0, 0, w, h);

                g.setColor(Color.black);
                final int length = i_data.length;
                // Example: the sample 0x30200 gives time 3 (0x30200 >> 16) and value 512 (low 16
                // bits), so it is plotted at half the panel height.
                int firstTime = (int)(i_data[0] >> 16);
                int lastTime = (int)(i_data[length - 1] >> 16);
                int timediff = lastTime - firstTime;
                // The floor of 1 avoids dividing by zero when every sample has the same time; all
                // points are then drawn at x=0.
                if (timediff < 1)
                    timediff = 1;
                int ax = 0, ay = 0;

                for (int i = 0; i < length; i++) {
                    long l = i_data[i];
                    int time = (int)(l >> 16);
                    // The mapping is linear. With firstTime 100, lastTime 300, time 200 and w 640,
                    // x is 320. The last sample lands exactly at w.
                    int x = (int)((double)(time - firstTime) / timediff * w);
                    int value = (int)(l & 0xffff);
                    // y grows downward, so larger values are drawn lower. Values above 1024 fall
                    // below the panel's bottom edge.
                    int y = (int)(value / 1024.0 * h);
                    // Draws a 3x3 box centred on the point. Only the first box is black, because
                    // the colour switches to dark grey below and is not reset.
                    g.drawRect(x - 1, y - 1, 3, 3);

                    if (i > 0) {
                        g.setColor(Color.darkGray);
                        g.drawLine(ax, ay, x, y);
                    }

                    ax = x;
                    ay = y;
                }

                //draw ID String and DateString in the background
                g.setColor(BGTEXTCOL);
                g.setFont(BGTEXTFONT);
                // Drawn after the plot, so the text overlays the data.
                g.drawString(m_id_string, 40, 20);
                g.drawString(new Date(i_timestamp) + " UTC", 40, 40);
            }
        };
        jpanelData.setBackground(Color.white);

        // The panel's height follows the viewport, so only a horizontal scrollbar is needed.
        JScrollPane jspane = new JScrollPane(jpanelData, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        jpanel.add(jspane, "Center");


        //-------slider panel -----------------------------
        final JSlider jslider = new JSlider(1, 1000);
        jslider.setPaintLabels(true);
        Dictionary<Integer, JComponent> map = new Hashtable();
        map.put(1, new JLabel("1x"));
        map.put(333, new JLabel("10x"));
        map.put(667, new JLabel("100x"));
        map.put(1000, new JLabel("1000x"));
        jslider.setLabelTable(map);
        jslider.setValue(1);
        jslider.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The slider stands above the button panel in the "South" slot.
        JPanel jpanelSouth = new JPanel(new BorderLayout());
        jpanelSouth.add(jslider, "Center");
        jpanelSouth.add(jpanelButtons, "South");
        jpanel.add(jpanelSouth, "South");

        final Runnable setPanelSize = new Runnable() {
            public void run() {
                final JViewport vp = jspane.getViewport();

                // Example: a 600 px viewport with the slider at 333 gives 600 × 9.93 + 0.5, about
                // 5958 px, while the height stays equal to the viewport's.
                int w = (int)(vp.getWidth() * zoom(jslider.getValue(), 1, 1000) + 0.5);
                int h = vp.getHeight();
                jpanelData.setPreferredSize(new Dimension(w, h));
                // revalidate makes the scroll pane pick up the new preferred size and adjust its
                // scrollbar.
                jpanelData.revalidate();
            }
        };
        getContentPane().add(jpanel);
        // Frame resizes and slider moves both recompute the width, so the zoom factor is always
        // applied to the current viewport.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                setPanelSize.run();
            }
        });
        jslider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                setPanelSize.run();
            }
        });
        setPanelSize.run();
    }

    /**
     * @param f DCF Rec file to open and view
     */
    public static void show(File f) throws IOException {
        // The streams are closed in finally blocks, and I/O errors reach the caller as
        // IOException.
        FileInputStream fin = new FileInputStream(f);
        try {
            ObjectInputStream ois = openRecordStream(fin);
            try {
                String id_str;
                try {
                    id_str = (String)ois.readObject();
                } catch (ClassNotFoundException exc) {
                    // ClassNotFoundException is rethrown unchecked, so callers only need to handle
                    // IOException.
                    throw new RuntimeException(exc);
                }

                long timestamp = ois.readLong();
                int data_length = ois.readInt();
                // The count read from the file sizes the array, so a negative count makes this
                // allocation throw.
                long[] data = new long[data_length];
                for (int idx = 0; idx < data_length; idx++)
                    data[idx] = ois.readLong();

                show(id_str, timestamp, data);
            } finally {
                ois.close();
            }
        } finally {
            fin.close();
        }

    }

    /**
     * a record file holds only a String and primitive values, so no class has to be resolved
     */
    private static ObjectInputStream openRecordStream(InputStream in) throws IOException {
        // Reading any serialized object other than a String or primitive data ends in
        // InvalidClassException. That is an IOException, so it passes to the caller like other
        // read errors.
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "unexpected class in DCF record file");
            }

            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("unexpected proxy class in DCF record file");
            }
        };
    }

    /**
     * The existence check reports a missing path as FileNotFoundException carrying the given name.
     */
    public static void show(String filename) throws IOException {
        File f = new File(filename);
        if (!f.exists())
            throw new FileNotFoundException(filename);

        show(f);
    }

    /**
     * @param id_string unique id-string
     * @param timestamp the timestamp
     * @param data      the data to display
     */
    public static void show(String id_string, long timestamp, long[] data) {
        // The constructor is private, so this is the only way to open a view, and each call
        // creates a separate frame.
        JFrame jframe = new DCF77RecordView(id_string, timestamp, data);
        jframe.setVisible(true);
    }

    /**
     * Hides the frame first and then releases its resources.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Reads one record from a fixed path, using the same layout and guarded stream as show(File),
     * and prints any exception.
     */
    public static void main(String[] args) {
        try {
            FileInputStream fis = new FileInputStream("C:\\documents and settings\\sample_user\\desktop\\HMC folder\\rec_120_correct_but hmm");
            try {
                ObjectInputStream in = openRecordStream(fis);
                try {
                    String id_str = (String)in.readObject();
                    long timestamp = in.readLong();
                    int data_length = in.readInt();
                    long[] data = new long[data_length];
                    for (int idx = 0; idx < data_length; idx++)
                        data[idx] = in.readLong();

                    show(id_str, timestamp, data);
                } finally {
                    in.close();
                }
            } finally {
                fis.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Computes min × (max/min)^((value−min)/(max−min)), so value=min gives min and value=max gives
     * max. Example: zoom(500, 1, 1000) = 1000^(499/999), about 31.5.
     */
    static final double zoom(double value, double min, double max) {
        double ret = min * Math.exp((value - min) / (max - min) * (Math.log(max / min)));
        return ret;
    }
}
