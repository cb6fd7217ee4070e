package app.listing;

/**
 * Plain holder for one channel row. Every getter returns the value exactly as passed to the
 * constructor, null included. Only position can change after construction.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class ChannelItem {
    private int position;
    private String category;
    private String code;
    private String name;
    private String number;
    private String streamUrl;
    private String schedule;
    private String logoUrl;
    private String type;
    private String language;
    private String quality;
    private String region;
    private String description;
    private String sourceUrl;
    private String tags;
    private String epg;

    // The fourth and seventeenth arguments are accepted but not stored
    public ChannelItem(String code, String name, String tags,
                       String ignored, String description, String logoUrl,
                       String schedule, String number, String category,
                       String language, String streamUrl, String type,
                       String epg, String region, String quality,
                       String sourceUrl, String ignoredTail, int position) {
        this.code = code;
        this.name = name;
        this.tags = tags;
        this.description = description;
        this.logoUrl = logoUrl;
        this.category = category;
        this.number = number;
        this.streamUrl = streamUrl;
        this.schedule = schedule;
        this.type = type;
        this.language = language;
        this.quality = quality;
        this.region = region;
        this.sourceUrl = sourceUrl;
        this.epg = epg;
        this.position = position;
    }

    public String getSchedule() {
        return schedule;
    }

    public int getPosition() {
        return position;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    // Package-private because CategoryFilter reads it. That filter splits it on "|" for every
    // item, so it must not be null there.
    String getTags() {
        return tags;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public String getQuality() {
        return quality;
    }

    public String getCode() {
        return code;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getEpg() {
        return epg;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    // This is the only field with a setter. Nothing in this class keeps it in step with the item's
    // index in any list.
    public void setPosition(int position) {
        this.position = position;
    }
}
