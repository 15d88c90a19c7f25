/*
 * One callback whose argument is typed only as Fragment, whatever panel class passes itself.
 */
package app.userdata;

import androidx.fragment.app.Fragment;

/**
 * Host of book panels: a BookInfoFragment hands itself over once it starts, and the activity
 * updates its title, menu and selected book from it.
 */
public interface UserBookStore {
    void onFragmentReady(Fragment fragment);
}
