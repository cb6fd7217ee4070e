/*
 * Holds a schedule title and logo URL, both fixed at construction, plus a position that starts at
 * 0 and changes only through setPosition.
 */
package app.listing;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ScheduleItem {
    private int position;
    private String logoUrl;
    private String title;

    public ScheduleItem(String title, String logoUrl) {
        this.title = title;
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
