/*
 * A mutable holder for one radio cell's registration, identity and signal values, filled through
 * setters and read back through getters. The no-argument constructor starts several fields at
 * sentinels (-1, Integer.MAX_VALUE or an empty string) that differ from real readings. The copy
 * constructor duplicates all seventeen fields. toString prints every field for logging and turns
 * ratType into a name through a private switch.
 */
package com.example.networktool;

/**
 * Represents a single cell in the radio network
 */
public class RadioCellInfo {
    // Core parameters
    private int networkType;
    /**
     * Stored as an out-of-service flag, so a freshly built object, with false here, reports in
     * service through isInService.
     */
    private boolean isOos;
    private int roamingType;
    private int channelNumber;
    private String operatorNumeric;
    private int dataRegState;

    // Cell parameters
    private int pci;            // Physical Cell Identifier
    private int freq;           // Frequency
    private int band;           // Band
    private int bandwidth;      // Bandwidth
    private int tac;            // Tracking Area Code
    private long cellId;        // Cell ID
    private int ratType;        // Radio Access Technology Type

    // Signal parameters
    private int rsrp;           // Reference Signal Received Power
    private int snr;            // Signal-to-Noise Ratio

    // Mobile country and network codes
    private String mcc;
    private String mnc;

    /**
     * Creates an empty RadioCellInfo object
     */
    public RadioCellInfo() {
        // Default values
        this.networkType = 0;
        this.isOos = false;
        this.roamingType = 0;
        this.channelNumber = 0;
        this.operatorNumeric = "";
        this.dataRegState = 0;
        // pci, freq, tac and cellId start at -1 to mark them unset, but band, bandwidth,
        // networkType and ratType start at 0, so an unset band cannot be told apart from a
        // reported 0 by its value alone.
        this.pci = -1;
        this.freq = -1;
        this.band = 0;
        this.bandwidth = 0;
        this.tac = -1;
        this.cellId = -1;
        // Integer.MAX_VALUE marks rsrp and snr as not measured; toString prints it as 2147483647,
        // and adding two such values, for example when averaging, overflows to a negative int.
        this.rsrp = Integer.MAX_VALUE;
        this.snr = Integer.MAX_VALUE;
        this.ratType = 0;
        this.mcc = "";  // Initialize as empty string
        this.mnc = "";  // Initialize as empty string
    }

    /**
     * Copy constructor
     *
     * @param source The RadioCellInfo to copy
     */
    public RadioCellInfo(RadioCellInfo source) {
        // A null source fails at once with IllegalArgumentException instead of a
        // NullPointerException partway through the copy.
        if (source == null) {
            throw new IllegalArgumentException("Source RadioCellInfo cannot be null");
        }

        this.networkType = source.networkType;
        this.isOos = source.isOos;
        this.roamingType = source.roamingType;
        this.channelNumber = source.channelNumber;
        // Strings are copied by reference, which is enough because Java strings are immutable; the
        // setters replace the reference rather than change the string.
        this.operatorNumeric = source.operatorNumeric;
        this.dataRegState = source.dataRegState;
        this.pci = source.pci;
        this.freq = source.freq;
        this.band = source.band;
        this.bandwidth = source.bandwidth;
        this.tac = source.tac;
        this.cellId = source.cellId;
        this.ratType = source.ratType;
        this.rsrp = source.rsrp;
        this.snr = source.snr;
        this.mcc = source.mcc;  // Copy MCC field
        this.mnc = source.mnc;  // Copy MNC field
    }

    // Getters
    public boolean isInService() { return !isOos; }
    public int getRatType() { return ratType; }
    public int getPci() { return pci; }
    public int getFreq() { return freq; }
    public int getNetworkType() { return networkType; }
    public int getRoamingType() { return roamingType; }
    public int getChannelNumber() { return channelNumber; }
    public String getOperatorNumeric() { return operatorNumeric; }
    public int getDataRegState() { return dataRegState; }
    public int getBand() { return band; }
    public int getBandwidth() { return bandwidth; }
    public int getTac() { return tac; }
    public long getCellId() { return cellId; }
    public int getRsrp() { return rsrp; }
    public int getSnr() { return snr; }
    public String getMcc() { return mcc; }
    public String getMnc() { return mnc; }

    // Setters
    public void setNetworkType(int networkType) { this.networkType = networkType; }
    public void setIsOos(boolean isOos) { this.isOos = isOos; }
    public void setRoamingType(int roamingType) { this.roamingType = roamingType; }
    public void setChannelNumber(int channelNumber) { this.channelNumber = channelNumber; }
    /**
     * Accepts null; a null value then prints as "null" in toString, unlike the empty-string
     * default.
     */
    public void setOperatorNumeric(String operatorNumeric) { this.operatorNumeric = operatorNumeric; }
    public void setDataRegState(int dataRegState) { this.dataRegState = dataRegState; }
    public void setPci(int pci) { this.pci = pci; }
    public void setFreq(int freq) { this.freq = freq; }
    public void setBand(int band) { this.band = band; }
    public void setBandwidth(int bandwidth) { this.bandwidth = bandwidth; }
    public void setTac(int tac) { this.tac = tac; }
    public void setCellId(long cellId) { this.cellId = cellId; }
    public void setRatType(int ratType) { this.ratType = ratType; }
    public void setRsrp(int rsrp) { this.rsrp = rsrp; }
    public void setSnr(int snr) { this.snr = snr; }
    /**
     * As with operatorNumeric, null is accepted and printed as "null", while an unset code prints
     * as nothing after "mcc=" or "mnc=".
     */
    public void setMcc(String mcc) { this.mcc = mcc; }
    public void setMnc(String mnc) { this.mnc = mnc; }

    @Override
    public String toString() {
        // Every field is printed raw except ratType, which goes through
        // getAccessNetworkTypeString. An unset object prints pci=-1, rsrp=2147483647 and
        // ratType=UNKNOWN(0).
        return "CellInfo{" +
                " pci=" + pci +
                ", freq=" + freq +
                ", bandwidth=" + bandwidth +
                ", band=" + band +
                ", tac=" + tac +
                ", ratType=" + getAccessNetworkTypeString(ratType) +
                ", rsrp=" + rsrp +
                ", snr=" + snr +
                ", networkType=" + networkType +
                ", isOos=" + isOos +
                ", dataRegState=" + dataRegState +
                ", cellId=" + cellId +
                ", roamingType=" + roamingType +
                ", mcc=" + mcc +
                ", mnc=" + mnc +
                ", channelNumber=" + channelNumber +
                ", operatorNumeric=" + operatorNumeric +
                '}';
    }

    // Helper method to convert ratType int to string
    private String getAccessNetworkTypeString(int ratType) {
        // Only 1 to 7 have names; for example 3 gives "EUTRAN", while the default 0, a negative
        // value or 8 falls to the default branch, which keeps the raw number, such as
        // "UNKNOWN(8)".
        switch (ratType) {
            case 1: return "GERAN";
            case 2: return "UTRAN";
            case 3: return "EUTRAN";
            case 4: return "CDMA2000";
            case 5: return "WLAN";
            case 6: return "NGRAN";
            case 7: return "NR";
            default: return "UNKNOWN(" + ratType + ")";
        }
    }
}
