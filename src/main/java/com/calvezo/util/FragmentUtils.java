/*
 * Delivers activity key presses and long presses to fragments, including nested child fragments.
 * getFilteredFragments walks each top-level fragment's child-fragment tree with a Guava
 * TreeTraverser. It keeps the fragments that implement the requested interface, in post-order and
 * without duplicates. The send methods then call each matching fragment that is resumed and
 * visible, and report true if any of them handled the event. One fragment handling the event does
 * not stop it from reaching the rest.
 */
package com.calvezo.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.google.common.base.Predicates;
import com.google.common.collect.TreeTraverser;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class FragmentUtils {
    
    private static final String TAG = Log.makeLogTag(FragmentUtils.class);
    
    /**
     * Interface that can be implemented inside Fragments for receiving onKeyPress messages.
     * For using implement this interface and method onKeyPress(), and call  
     * FragmentUtils.onKeyPress() in Activity.onKeyPress() before Activity process key event.
     */
    public interface FragmentKeyPress {
        boolean onKeyPress(int keyCode, KeyEvent keyEvent);
    }
    
    /**
     * Interface that can be implemented inside Fragments for receiving onKeyLongPress messages.
     * For using implement this interface and method onKeyLongPress, and call  
     * FragmentUtils.onKeyLongPress() in Activity.onKeyLongPress() before Activity process key event.
     */
    public interface FragmentKeyLongPress {
        boolean onKeyLongPress(int keyCode, KeyEvent keyEvent);
    }
    
    /**
     * Children come from each fragment's child fragment manager. A null root or a null fragment
     * list gives no children, so the walk ends there instead of failing.
     */
    private static final TreeTraverser<Fragment> FRAGMENT_TREE_TRAVERSER = new TreeTraverser<Fragment>() {
        @Override
        public Iterable<Fragment> children(Fragment root) {
            List<Fragment> fragments;
            if(root == null) {
                fragments = Collections.emptyList();
            } else {
                List<Fragment> tempFragments = root.getChildFragmentManager().getFragments();
                if(tempFragments != null) {
                    fragments = Collections.unmodifiableList(tempFragments);
                } else {
                    fragments = Collections.emptyList();
                }
            }
            
            return fragments;
        }
    };
    
    /**
     * Meant to be called from the activity before it processes the key itself; true means at least
     * one fragment consumed the event.
     */
    public static boolean onKeyPress(FragmentManager fm, int keyCode, KeyEvent keyEvent) {
        return sendKeyEvent(fm, keyCode, keyEvent);
    }
    
    public static boolean onKeyLongPress(FragmentManager fm, int keyCode, KeyEvent keyEvent) {
        return sendKeyLongEvent(fm, keyCode, keyEvent);
    }
    
    private static boolean sendKeyEvent(FragmentManager fm, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        
        Set<Fragment> fragments = FragmentUtils.getFilteredFragments(fm, FragmentKeyPress.class);
        // Post-order sends the event to children before their parent. For example, with parent P
        // and child C both implementing the interface, C is called first, then P.
        for (Fragment fragment : fragments) {
            if(fragment != null) {
                // Paused or hidden fragments are skipped even though they matched the filter.
                if(fragment instanceof FragmentKeyPress && fragment.isResumed() && fragment.isVisible()) {
                    FragmentKeyPress llFragmentKeyPress = (FragmentKeyPress) fragment;
                    boolean handled = llFragmentKeyPress.onKeyPress(keyCode, keyEvent);
                    // Once any fragment reports handled, the result stays true, while the
                    // remaining fragments are still called.
                    if(result == false && handled == true) {
                        result = true;
                    }

                }
            }
        }
        
        return result;
    } 
    
    private static boolean sendKeyLongEvent(FragmentManager fm, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        
        Set<Fragment> fragments = FragmentUtils.getFilteredFragments(fm, FragmentKeyLongPress.class);
        // Same dispatch as sendKeyEvent, using the long-press interface.
        for (Fragment fragment : fragments) {
            if(fragment != null) {
                if(fragment instanceof FragmentKeyLongPress && fragment.isResumed() && fragment.isVisible()) {
                    FragmentKeyLongPress llFragmentKeyLongPress = (FragmentKeyLongPress) fragment;
                    boolean handled = llFragmentKeyLongPress.onKeyLongPress(keyCode, keyEvent);
                    if(result == false && handled == true) {
                        result = true;
                    }
                }
            }
        }
        
        return result;
    }  
    
    public static Set<Fragment> getFilteredFragments(FragmentManager fm, Class<?> filterClass) {
        Set<Fragment> result = new LinkedHashSet<Fragment>();
        
        // A null manager or a null fragment list yields an empty set.
        if(fm != null && fm.getFragments() != null) {
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment : fragments) {
                if(fragment != null) {
                    try {
                        // The LinkedHashSet keeps a fragment reached more than once only at its
                        // first position, so it receives the event once.
                        result.addAll(FRAGMENT_TREE_TRAVERSER.
                                postOrderTraversal(fragment).
                                filter(Predicates.instanceOf(filterClass)).
                                toSet());
                    } catch (NullPointerException ex) {
                        // A NullPointerException drops only the current top-level fragment's tree;
                        // the loop continues with the next fragment.
                        Log.w(TAG, "Cant find fragment for notify about key press.");
                    } 
                }
            }
        }
        
        return result;
    }
}
