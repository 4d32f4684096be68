package org.obtetra.nfmca.event;

/**
 *
 * This class is a soft-lock facility.
 *
 */
public interface SoftlyLockable
{

	/**
	 * Blocks while the soft-lock is held. Returns after
	 * some other thread calls unlockSoftly().
	 * Returns true unless InterruptedException occurs.
	 *
	 */
	public boolean lockSoftly();

	/**
	 * Releases the soft lock so a thread blocked in lockSoftly() can proceed.
	 */
	public void unlockSoftly();

	public boolean isSoftlyLocked();

}
