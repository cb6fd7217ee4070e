/*
 * Immutable value for one provider: an id, a display name and a privacy policy address, all set
 * once in the constructor.
 */
package app.media.launch.adapter;

// One ad provider row of the consent form
public class AdProviderItem {
    private final String id;
    private final String name;
    private final String privacyPolicyUrl;

    public AdProviderItem(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
