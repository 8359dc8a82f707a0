package mil.nga.tearline.main;

/**
 * Receives the response of an article filter request together with its category and id.
 */
public interface IArticleFilterRequest {
    void processArticleFilterRequestResponse(String response, String category, int id);
}
