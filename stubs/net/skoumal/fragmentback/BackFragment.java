// Stand-in for the fragment-back library (net.skoumal.fragmentback), which no registry here
// serves: the interface that a fragment implements to see back presses first.
package net.skoumal.fragmentback;

public interface BackFragment {
    /** @return true when the fragment consumed the press */
    boolean onBackPressed();

    /** Visible fragments with a higher priority see the press first. */
    int getBackPriority();
}
