/*
 * Immutable holder for one data source entry of an article overview: its title, URL and type
 * strings, set once in the constructor and read back through getters.
 */
package mil.nga.tearline.article.overview;

public class DataItem {

    private final String dataTitle;
    private final String dataUrl;
    private final String dataType;

    public DataItem(String dataTitle, String dataUrl, String dataType) {
        this.dataTitle = dataTitle;
        this.dataUrl = dataUrl;
        this.dataType = dataType;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getDataType() {
        return dataType;
    }

}
