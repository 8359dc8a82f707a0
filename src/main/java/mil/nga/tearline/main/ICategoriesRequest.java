/*
 * Callback receiving the raw string response of a categories request.
 */
package mil.nga.tearline.main;

public interface ICategoriesRequest {
    void processCategoriesRequestResponse(String response);
}
