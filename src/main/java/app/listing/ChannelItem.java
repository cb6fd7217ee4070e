/*
 * Carries one channel's values, each set once in the constructor except position, which
 * setPosition can change. The adapters use code as the favorites key and highlight match, name and
 * description for text search, logoUrl for the row image and categoryNo for category filtering.
 * The other strings are only stored and returned here.
 */
package app.listing;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class ChannelItem {
    private int position;
    private String playerType;
    // Compared as text against the favorites lists and the query.
    private String code;
    private String name;
    private String mediaType;
    private String openType;
    private String mediaUrl;
    // An empty string means no logo to load; the adapters call equals on it, so null would throw
    // there.
    private String logoUrl;
    private String patternText;
    private String playerControl;
    private String headers;
    private String linkIndex;
    private String description;
    private String userAgent;
    // Category numbers joined by |, which ChannelAdapter's category filter splits; a null value
    // would throw there.
    private String categoryNo;
    private String staticText;

    // The fourth and seventeenth arguments are accepted but not stored
    public ChannelItem(String code, String name, String categoryNo,
                       String categoryName, String description, String logoUrl,
                       String mediaUrl, String mediaType, String playerType,
                       String playerControl, String openType, String patternText,
                       String staticText, String linkIndex, String headers,
                       String userAgent, String lastUpdate, int position) {
        this.code = code;
        this.name = name;
        this.categoryNo = categoryNo;
        this.description = description;
        this.logoUrl = logoUrl;
        this.playerType = playerType;
        this.mediaType = mediaType;
        this.openType = openType;
        this.mediaUrl = mediaUrl;
        this.patternText = patternText;
        this.playerControl = playerControl;
        this.headers = headers;
        this.linkIndex = linkIndex;
        this.userAgent = userAgent;
        this.staticText = staticText;
        this.position = position;
    }

    public String getMediaUrl() {
        return mediaUrl;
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

    public String getOpenType() {
        return openType;
    }

    // Package-private, so only classes in this package read it.
    String getCategoryNo() {
        return categoryNo;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getPatternText() {
        return patternText;
    }

    public String getHeaders() {
        return headers;
    }

    public String getCode() {
        return code;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getStaticText() {
        return staticText;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getPlayerControl() {
        return playerControl;
    }

    public String getLinkIndex() {
        return linkIndex;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
