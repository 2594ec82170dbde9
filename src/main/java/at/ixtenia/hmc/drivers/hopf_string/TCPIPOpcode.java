package at.ixtenia.hmc.drivers.hopf_string;

/**
 * Opcodes for the TCPIPStringConnection.
 */
public enum TCPIPOpcode {
    /**
     * Data from the RAW serial stream data
     */
    OP_RAWDATA(0x1),
    /**
     * Error Messages
     */
    OP_ERROR(0x2),

    OP_ERRORVALUES(0x3),

    OP_STARTSCAN(0x4),

    OP_STOPSCAN(0x5),

    /**
     * a list of LAN cards of the server
     */
    OP_CARDLIST(0x6),

    /**
     * Values from 0x81 up are kept apart from the basic stream opcodes below 0x80.
     */
    OP_PCID(0x81),

    OP_STATSUBDEVS(0x83),

    OP_RAWDATASUBDEV(0x84),

    /**
     * The OP_NF_ group sits in the 0x10000 range, above every request opcode, so it can be told
     * apart by range.
     */
    OP_NF_KEEPALIVE(0x10011),
    OP_NF_SYSERROR(0x10012),
    OP_NF_CARDSTATUS(0x10013),
    OP_NF_SCNNEWCARD(0x10014),
    OP_NF_NUMCARDS(0x10015),

    /**
     * get the version from the server
     */
    OP_VERSION(0x100),
    /**
     * login operation
     */
    OP_LOGIN(0x101),
    /**
     * Glonass SAT
     */
    OP_GLON_SAT(0x200),

    /**
     * Glonass DEVICE
     */
    OP_GLON_DEVICE(0x201),

    /**
     * get Alsyslog ...
     */
    OP_GET_ALSYSLOG(0x300),

    /**
     * Set Alsyslog
     */
    OP_SET_ALSYSLOG(0x301),

    /**
     * Get Alemail
     */
    OP_GET_ALEMAIL(0x302),

    /**
     * Set Alemail
     */
    OP_SET_ALEMAIL(0x303),

    /**
     * Get Alsnmp traps
     */
    OP_GET_ALSNMPTRAPS(0x304),

    /**
     * Set Alsnmp traps
     */
    OP_SET_ALSNMPTRAPS(0x305),

    /**
     * Get messages
     */
    OP_GET_ALMSGS(0x306),

    /**
     * Set messages
     */
    OP_SET_ALMSGS(0x307),

    /**
     * Get alarm types for digital I/Os
     */
    OP_GET_ALDIOS(0x308),

    /**
     * Set alarm types for digital I/Os
     */
    OP_SET_ALDIOS(0x309);

    /**
     * numeric opcode value
     */
    public final int value;

    /**
     * The value must stay unique; two constants with the same value could not be told apart once
     * the opcode is sent as a number.
     */
    TCPIPOpcode(int value) {
        this.value = value;
    }
}
