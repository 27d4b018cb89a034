package flipboard.model;

import java.util.List;

/** The ad an item carries (a "flint" ad) with the metrics it reports. */
public class Ad {
    public String ad_id;
    public String ad_type;
    public List<String> impression_tracking_urls;
    public MetricValues metric_values;

    public MetricValues getMetricValues() {
        return metric_values;
    }

    /** The metric URLs of an ad, one for each thing it measures. */
    public static class MetricValues {
        public String tap_to_expand;
        public String viewed;
        public String playback_percent_25;
    }
}
