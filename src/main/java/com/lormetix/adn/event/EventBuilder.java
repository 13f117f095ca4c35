package com.lormetix.adn.event;

import com.lormetix.adn.ad.AdRequest;

public abstract class EventBuilder {
    /** The fields every event about an ad request carries. */
    public static EventParams fromRequest(AdRequest request) {
        // Only the ad unit id. The request's bitrate is not among these fields.
        return new EventParams().put("ad_unit_id", request.adUnitId);
    }
}
