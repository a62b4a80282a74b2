// Stand-in for the fragment-back library (net.skoumal.fragmentback), which no registry here
// serves: hands an activity's back press to its visible BackFragments.
package net.skoumal.fragmentback;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BackFragmentHelper {

    /**
     * Offers the press to every visible BackFragment, the highest priority first, until one
     * consumes it.
     *
     * @return true when a fragment consumed the press
     */
    public static boolean fireOnBackPressedEvent(FragmentActivity activity) {
        List<BackFragment> fragments = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BackFragment && fragment.isVisible()) {
                fragments.add((BackFragment) fragment);
            }
        }
        fragments.sort((a, b) -> Integer.compare(b.getBackPriority(), a.getBackPriority()));
        for (BackFragment fragment : fragments) {
            if (fragment.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
