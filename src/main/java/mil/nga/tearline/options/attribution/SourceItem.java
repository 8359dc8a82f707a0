package mil.nga.tearline.options.attribution;

/**
 * Used for defining the items in the source list.
 *
 */
public class SourceItem {

    private final String title;
    private final String copyright;
    private final String url;
    private final String license;

    public SourceItem(String title, String url, String copyright, String license) {
        this.title = title;
        this.url = url;
        this.license = license;
        this.copyright = copyright;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getLicense() {
        return license;
    }

    public String getCopyright() {
        return copyright;
    }
}
