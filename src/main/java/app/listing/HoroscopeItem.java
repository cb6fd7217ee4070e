package app.listing;

/**
 * One sign: its name, logo drawable id and page address.
 */
public class HoroscopeItem {
    private String name;
    private int logo;
    private String url;

    public HoroscopeItem(String name, int logo, String url) {
        this.name = name;
        this.logo = logo;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public int getLogo() {
        return logo;
    }

    public String getUrl() {
        return url;
    }
}
