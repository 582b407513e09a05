package com.ralvatia.zymo;

/** This class counts the number of sub-tasks in currently running, and controls a Loading bar,
 *  turning it on when tasks > 0, or stopping it when tasks == 0
 */
public class LoaderCounter {

	/** Interface for the loader. */
	public interface Loader {
		/**
		 * Sets visibility of the loader.
		 *
		 * @param visible whether the loader shall be made visible or not
		 */
		void setLoaderVisibility(final boolean visible);

		/**
		 * Gets the loader counter object.
		 *
		 * @return the loader counter object
		 */
		LoaderCounter getLoaderCounter();
	}
	
	/** The number of running tasks. */
	int mCount = 0;
	
	/** The object implementing the loader interface. */
	Loader mLoader;
	
	/**
	 * Instantiates a new loader counter.
	 *
	 * @param loader the loader
	 */
	public LoaderCounter(final Loader loader) {
		mLoader = loader;
	}
	
	/**
	 * Increase the counter.
	 */
	public void addLoader() {
		mCount++;

		// Only the 0 to 1 step shows the loader, so overlapping tasks do not show it again.
		if (mCount == 1) {
			mLoader.setLoaderVisibility(true);
		}
	}

	/**
	 * Decrease the counter and hide loader if number of tasks == 0.
	 */
	public void delLoader() {
		mCount--;
	
		// The loader is hidden only at exactly zero. An extra delLoader at 0 gives -1 without a
		// hide call; the clamp below resets it to 0, so the next addLoader shows the loader again.
		if (mCount == 0) {
			mLoader.setLoaderVisibility(false);
		}
		
		// correct count if for some reason it's less than 0
		mCount = Math.max(mCount, 0);
	}
}
