package mil.nga.tearline.main;

/**
 * Receives the response of an article filter request together with its query and page.
 */
public interface IArticleFilterRequest {
    void processArticleFilterRequestResponse(String response, String query, int page);
}
