/*
 * Holds one row for ProgramAdapter: channel name, logo URL, and the program's name, time and
 * description, all fixed at construction.
 */
package app.listing;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ProgramItem {
    // Not set by the constructor, so it is 0 until setPosition is called.
    private int position;
    private String logoUrl;
    private String channelName;
    private String contentName;
    private String contentTime;
    private String description;

    public ProgramItem(String channelName, String logoUrl, String contentName, String contentTime, String description) {
        this.channelName = channelName;
        this.logoUrl = logoUrl;
        this.contentName = contentName;
        this.contentTime = contentTime;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    String getContentTime() {
        return contentTime;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // Package-private, like getContentTime, so only this package reads it.
    String getContentName() {
        return contentName;
    }
}
