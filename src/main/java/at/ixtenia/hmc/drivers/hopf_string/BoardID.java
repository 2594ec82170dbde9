package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.PCIDInfo;
import at.ixtenia.tools.utilities.Helper;

/**
   This class identifies a board by its
   <I> type number </I> and <I> card number </I>.
*/

public final class BoardID {
    public final int    type;
    public final int    number;
    public final String card_id;

    // PCI device info of the board
    public final PCIDInfo   pcid_info;
    
    public BoardID(int i_type, int i_number, PCIDInfo i_pcid_info) {
	type        = i_type;
	number      = i_number;
	// card_id is four hex digits, two each for type and number; for example type 3 and number 10
	// give "030A" if two_digits_hex prints uppercase.
	card_id     = Helper.two_digits_hex(type)+Helper.two_digits_hex(number);

	pcid_info   = i_pcid_info;
    } // ctor
    

    /** Two BoardIDs are equal iff they have the same <I> type </I>  
	and <I> number </I>.
    */
    public boolean equals(Object i_other) {
	if ( i_other == null )
	    return false;
	if ( !(i_other instanceof BoardID) )
	    return false;
	BoardID other = (BoardID)i_other;
	// pcid_info plays no part in equality, so two boards that differ only in PCI info count as the
	// same board.
	if ((type == other.type) && (number == other.number))
	    return true;
	else
	    return false;
    } // equals
    
    // hashcode: 256 * number + type
    public int hashCode() {
	// This matches equals on type and number. Numbers cannot collide while type stays in 0..255;
	// for example type 3 and number 2 give 515.
	return type + 256 * number;
    }
    

    /**
     * This is cached lazily and holds the same text as card_id. It is safe only because type and
     * number are final.
     */
    private String m_id = null;

    // a string describing this board (type + number in hex)
    public String toString() {
	if (m_id == null)
	    m_id = Helper.two_digits_hex(type)+Helper.two_digits_hex(number);
	return m_id;
    } // toString
} // class BoardID
