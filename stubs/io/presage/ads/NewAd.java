/*
 * Holds an ad's ids, advertiser, link, tracker pattern and parameter map; the action, format-error
 * and format-event callbacks only append text lines to one list, which getEvents hands out itself
 * rather than as a copy.
 */
package io.presage.ads;

import io.presage.model.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Presage ad: its ids, advertiser and parameters; the actions and format events that
 * its page sends are kept in order.
 */
public class NewAd {

    public static class Advertiser {
        private final String id;
        private final String name;

        public Advertiser(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private final String id;
    private final String campaignId;
    private final Advertiser advertiser;
    private final String linkUrl;
    private final String clientTrackerPattern;
    private final Map<String, Parameter> parameters;
    private final List<String> events = new ArrayList<String>();

    public NewAd(String id, String campaignId, Advertiser advertiser, String linkUrl,
                 String clientTrackerPattern, Map<String, Parameter> parameters) {
        this.id = id;
        this.campaignId = campaignId;
        this.advertiser = advertiser;
        this.linkUrl = linkUrl;
        this.clientTrackerPattern = clientTrackerPattern;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getClientTrackerPattern() {
        return clientTrackerPattern;
    }

    public Parameter getOverridedParameter(String key) {
        return parameters.get(key);
    }

    public void onExecuteAction(String action) {
        events.add("action " + action);
    }

    public void onFormatError(String format, String type) {
        events.add("format error " + format + " " + type);
    }

    public void onFormatEvent(String event) {
        events.add("format event " + event);
    }

    /** What the page sent, in order. */
    public List<String> getEvents() {
        return events;
    }
}
