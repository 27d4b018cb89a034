/*
 * Holds one feed item's data and answers the item views' questions about it. The type checks
 * compare type with the TYPE constants, so a null or unknown type fails all of them. Several
 * getters fall back to other data: tracking values to the attached ad, the image to the first
 * album image, the detail link to one built from section, and the liking, sharing and authorship
 * checks to the item that refersTo points at.
 */
package flipboard.model;

import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import flipboard.service.Account;
import flipboard.service.User;

/**
 * One item of a section's feed as the server sends it: a post (with its image, album or inline
 * video), a group of items (a numbered list), a link to a section, or the rate-me card.
 */
public class FeedItem {
    public static final String TYPE_POST = "post";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_RATE_ME = "rateMe";
    public static final String TYPE_NATIVE_AD = "nativeAd";
    public static final String TYPE_STORYBOARD = "storyboard";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_FOLLOW_DISCOVERY = "followDiscovery";

    public String type;
    public String id;
    public String title;
    public String excerptText;
    public String language;
    public String authorDisplayName;
    public String authorUid;
    public String authorUsername;
    public String callToActionText;
    public String publisher;
    public String sourceURL;
    private String sourceDomain;
    public String socialId;
    public String service;
    public String imageAttribution;
    public String displayStyle;
    public String h264URL;
    public String videoSiteURL;
    public boolean liked;
    public boolean canShareLink = true;
    public boolean canLike = true;
    public boolean canShare = true;
    public boolean canReply = true;
    public int commentCount;
    public boolean isStoryBoard;
    public boolean isVideoAd;
    public boolean hideCaretIcon;
    public Image image;
    /** An album's images. */
    public List<Image> albumImages;
    /** A group's items. */
    public List<FeedItem> items;
    public List<FeedSectionLink> sectionLinks;
    public List<FeedSectionLink> relatedTopics;
    /** The section a section-link item opens. */
    public TocSection section;
    public FeedItem refersTo;
    public Ad flintAd;
    public Ad.MetricValues metricValues;
    public String clickValue;
    public List<String> clickTrackingUrls;
    /**
     * Being transient, the Facebook ad object is skipped by Gson's default settings and by Java
     * serialisation.
     */
    public transient com.facebook.ads.NativeAd facebookNativeAd;

    public String getType() {
        return type;
    }

    public String getIdString() {
        return id;
    }

    public boolean isPost() {
        return TYPE_POST.equals(type);
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    public boolean isSectionLink() {
        return TYPE_SECTION.equals(type);
    }

    public boolean isFollowDiscovery() {
        return TYPE_FOLLOW_DISCOVERY.equals(type);
    }

    public boolean isRateMe() {
        return TYPE_RATE_ME.equals(type);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getStrippedTitle() {
        return strip(title);
    }

    public String getStrippedExcerptText() {
        return strip(excerptText);
    }

    /**
     * Despite its name, this stores the text unchanged; the HTML is stripped only when
     * getStrippedExcerptText reads it.
     */
    public void setStrippedExcerptText(String text) {
        excerptText = text;
    }

    public String getDescription() {
        return getStrippedExcerptText();
    }

    public String getLanguage() {
        return language;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getImageAttribution() {
        return imageAttribution;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /** The domain of the item's source: as the server names it, else the host of its URL. */
    public String getSourceDomain() {
        // A domain sent by the server wins. Otherwise the host is parsed from sourceURL on every
        // call without caching, and a URL that HttpUrl cannot parse, such as one without an http
        // or https scheme, gives null.
        if (sourceDomain != null || sourceURL == null) return sourceDomain;
        okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(sourceURL);
        return url != null ? url.host() : null;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getService() {
        return service;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public String getH264URL() {
        return h264URL;
    }

    public TocSection getSection() {
        return section;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    /** The item's own tracking values, else those of the ad it shows. */
    public Ad.MetricValues getMetricValues() {
        // The item's own values win even when the ad has some. The ad's values are used only when
        // the item has none and an ad is attached. The two getters below follow the same rule.
        return metricValues != null || flintAd == null ? metricValues : flintAd.getMetricValues();
    }

    public String getClickValue() {
        return clickValue != null || flintAd == null ? clickValue : flintAd.getClick_value();
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls != null || flintAd == null ? clickTrackingUrls : flintAd.getClick_tracking_urls();
    }

    /** The item itself when it carries an inline H.264 video. */
    public FeedItem getInlineH264VideoItem() {
        return h264URL != null ? this : null;
    }

    /** The item itself when it carries an inline H.264 video or a YouTube video. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        // The YouTube check is a case-sensitive substring match anywhere in videoSiteURL.
        if (h264URL != null) return this;
        return videoSiteURL != null && videoSiteURL.contains("youtube") ? this : null;
    }

    public Image getAvailableImage() {
        if (image != null) return image;
        // Without a main image, the first album image stands in. An empty or null album gives
        // null.
        return albumImages != null && !albumImages.isEmpty() ? albumImages.get(0) : null;
    }

    public boolean hasImage() {
        return getAvailableImage() != null;
    }

    public String getLargestUrl() {
        Image available = getAvailableImage();
        return available != null ? available.getLargestAvailableUrl() : null;
    }

    /** The image a section-link card shows: its own, else the linked section's. */
    public Image getCoverImage() {
        // A new Image is built only when the item has no image and the linked section has an image
        // URL. Only its largeURL is set, so getLargestAvailableUrl returns that URL.
        if (image != null || section == null || section.imageUrl == null) return image;
        Image cover = new Image();
        cover.largeURL = section.imageUrl;
        return cover;
    }

    /** Up to [max] images that may be cropped: the album's, else the item's own image. */
    public List<Image> getCroppableImages(int max) {
        List<Image> result = new ArrayList<>();
        // An album, even an empty one, takes precedence over image, so an empty album yields an
        // empty list even when image is set.
        List<Image> all = albumImages != null ? albumImages : (image != null ? Collections.singletonList(image) : Collections.<Image>emptyList());
        for (Image each : all) {
            // Images hinted nocrop are skipped, and adding stops at max. For example, max 2 over
            // an album of crop, nocrop, crop, crop returns the first and third images. A max of
            // zero or less gives an empty list.
            if (result.size() < max && each.canCrop()) result.add(each);
        }
        return result;
    }

    public FeedSectionLink getTopicSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (FeedSectionLink.TYPE_TOPIC.equals(link.type)) return link;
            }
        }
        return null;
    }

    /** The link to the section this item is about (for a section-link card). */
    public FeedSectionLink getDetailSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // The first link whose type is not topic wins, including one with a null type.
                // Only when there is none is a link built from section, copying its id, title,
                // feed type, image and description.
                if (!FeedSectionLink.TYPE_TOPIC.equals(link.type)) return link;
            }
        }
        if (section == null) return null;
        FeedSectionLink link = new FeedSectionLink();
        link.remoteid = section.remoteid;
        link.title = section.title;
        link.feedType = section.feedType;
        link.imageURL = section.imageUrl;
        link.description = section.description;
        return link;
    }

    public List<FeedSectionLink> getRelatedTopics() {
        // Never null: a missing list becomes an immutable empty list, so callers must not add to
        // it.
        return relatedTopics != null ? relatedTopics : Collections.<FeedSectionLink>emptyList();
    }

    public FeedItem getPrimaryItem() {
        // An item that refers to another item hands liking, sharing and authorship to that item;
        // otherwise the item is its own primary item.
        return refersTo != null ? refersTo : this;
    }

    public FeedItem getItemForFlipboardLike() {
        FeedItem primary = getPrimaryItem();
        return primary.canLike && primary.socialId != null ? primary : null;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean canShareUrl() {
        FeedItem primary = getPrimaryItem();
        return primary.canShare && primary.sourceURL != null;
    }

    public boolean canSaveImage() {
        return hasImage();
    }

    public boolean isAuthor(User user) {
        if (user == null) return false;
        FeedItem primary = getPrimaryItem();
        // The uid is checked first. After that, the username is compared with the screen name of
        // the user's flipboard account, so a user without that account matches only by uid.
        if (primary.authorUid != null && primary.authorUid.equals(user.getUid())) return true;
        Account account = user.getAccount("flipboard");
        return primary.authorUsername != null && account != null && primary.authorUsername.equals(account.profile.getScreenname());
    }

    private static String strip(String html) {
        if (html == null) return null;
        // Html.fromHtml drops tags and decodes entities, and trim removes the line breaks that
        // block tags leave at the ends. For example, <p>Hi &amp; bye</p> gives Hi & bye.
        return Html.fromHtml(html).toString().trim();
    }
}
