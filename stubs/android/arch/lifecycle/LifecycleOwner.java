// Stand-in for the Android architecture library's interface, which no registry here serves: lets support-fragment's FragmentActivity load in tests.
package android.arch.lifecycle;

/**
 * This stub declares no getLifecycle(), unlike the library.
 */
public interface LifecycleOwner {}
