/*
 * Callback receiving saved articles as menu items keyed by integers.
 */
package mil.nga.tearline.main;

import java.util.Map;

public interface IArticleSave {
    void processArticleSaveResult(Map<Integer, MainMenuItem> newArticles);
}
