/*
 * Callback receiving saved categories as side menu items keyed by integers.
 */
package mil.nga.tearline.main;

import java.util.Map;

import mil.nga.tearline.main.sideMenu.SideMenuItem;

public interface ICategoriesSave {
    void processCategoriesSaveResult(Map<Integer, SideMenuItem> newCategories);
}
