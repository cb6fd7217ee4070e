package app.listing;

/**
 * One category as Main parses it. Description and logo are kept as given.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CategoryItem {
    private String categoryNo;
    private String name;
    private String description;
    private String logoUrl;

    public CategoryItem(String categoryNo, String name, String description, String logoUrl) {
        this.categoryNo = categoryNo;
        this.name = name;
        this.description = description;
        this.logoUrl = logoUrl;
    }

    public String getCategoryId() {
        return categoryNo;
    }

    public String getName() {
        return name;
    }
}
