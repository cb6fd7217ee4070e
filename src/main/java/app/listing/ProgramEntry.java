/*
 * Holds a time and title pair fixed at construction, readable only inside the package.
 */
package app.listing;

@SuppressWarnings("unused")
public class ProgramEntry {
    private String time;
    private String title;

    public ProgramEntry(String time, String title) {
        this.time = time;
        this.title = title;
    }

    String getTime() {
        return time;
    }

    String getTitle() {
        return title;
    }
}
