package mil.nga.tearline.main;

/**
 * Receives the response of an article request for the given page.
 */
public interface IArticleRequest {
    void processArticleRequestResponse(String response, int page);
}
