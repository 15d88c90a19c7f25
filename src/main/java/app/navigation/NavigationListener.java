/*
 * Receives navigate's notices: a path change, or a refresh when unchanged.
 */
package app.navigation;

public interface NavigationListener {
    void onPathChanged(String oldPath, String newPath);
    void onRefresh();
}
