package com.lormetix.adn.ad;

/**
 * One ad request: its ad unit and the video bitrate it asked for.
 */
public class AdRequest {
    public final String adUnitId;
    /**
     * Holds kbit/s, exactly as passed to the constructor.
     */
    public final long requestBitrate;

    public AdRequest(String adUnitId, long requestBitrateKbps) {
        this.adUnitId = adUnitId;
        this.requestBitrate = requestBitrateKbps;
    }

    /** kbit/s. */
    public long getRequestBitrate() {
        return requestBitrate;
    }
}
