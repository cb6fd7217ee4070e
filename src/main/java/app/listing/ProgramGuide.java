/*
 * Wraps a list of program entries and hands back the same list object it was given.
 */
package app.listing;

import java.util.List;

public class ProgramGuide {
    private List<ProgramEntry> entries;

    public ProgramGuide(List<ProgramEntry> entries) {
        this.entries = entries;
    }

    public List<ProgramEntry> getEntries() {
        return entries;
    }
}
