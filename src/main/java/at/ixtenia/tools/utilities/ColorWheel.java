package at.ixtenia.tools.utilities;

import java.awt.Color;

/**
 * getColor returns null until turn has been called once.
 */
public class ColorWheel {
	private int m_index=0;
	private Color m_color;
	
	public void turn(){
		m_index++;
		// Index cycles through 0..98, one full period of 99 steps.
		m_index %= 99;
		m_color = calculateColor(m_index);
	}
	public Color getColor(){
		return m_color;
	}

	// private methods
	private static Color calculateColor(int idx){

		// c = a*cos(2*PI*x/n + phase) + b, with a phase shift per channel
		final int a=32, b=223;
		
		// Each channel stays within 223±32, i.e. 191..255, valid for Color; example: idx 0 gives
		// red 255.
		int r = (int)(a*Math.cos(Math.PI*2*idx/99) )+b;
		// Phase offsets of 33 and 66 are radians, not steps.
		int g = (int)(a*Math.cos(Math.PI*2*idx/99+33) )+b;
		int b_ = (int)(a*Math.cos(Math.PI*2*idx/99+66) )+b;
				
		return new Color(r,g,b_);
	}
}
