/*
 * Provides named read/write locks kept in two static tables shared by every vLock instance:
 * gm_hObj maps a name to the marker "w" or "r", and gm_hObjRead counts the readers of an "r" name.
 * writeLock and readLock retry the private lockIt methods, waiting on the existing marker between
 * tries. unLock lowers a reader count, or removes the entry and wakes waiters. Each successful
 * lock must be paired with one unLock call on the same name. Code that touches both tables takes
 * gm_hObj before gm_hObjRead, so the nested monitors are always entered in one order.
 */
package se.mivetia.Android.Viking.misc;

import java.util.Hashtable;

/**
 *  threadsafe lock & unlock lock
 */
public class vLock {

	/**
	 * When true, the per-instance counters below are updated and failures are printed; when false,
	 * the counters stay at zero.
	 */
	static boolean 	DEBUG = false;
	/**
	 * Number of waits before a lock attempt gives up, which allows up to six tries in total.
	 */
	final static int DEFAULT_TC = 5;
	/**
	 * Default wait per try in milliseconds; with the defaults a lock gives up after roughly one
	 * second.
	 */
	final static long DEFAULT_MS = 200;

	int iLockAttempts = 0;
	int iLockOkidokis = 0;
	int iUnLockAttempts = 0;
	int iUnLockOkidokis = 0;
	int iUnLockReads = 0;

	// Fields/Members
	static Hashtable gm_hObj;
	static Hashtable gm_hObjRead;		// read locks only
	static {							// static initializer
		gm_hObj = new Hashtable();
		gm_hObjRead = new Hashtable();
	}


	/**
	 * Constructor
	 * 
	 * vLock
	 */
	public vLock() {
		super();
	}
	
	/**
	 * Reports locks held through any instance, because the table is static.
	 */
	public boolean locksExists() {
		synchronized (gm_hObj) {
			return !gm_hObj.isEmpty();
		}
	}
	
	public boolean isLocked(String sLockFile) {
		synchronized (gm_hObj) {
			return gm_hObj.containsKey(sLockFile);
		}
	}
	
	/**
	 * unLock
	 * 
	 * unlocks the file <code>sLockFile</code>
	 * after this the file can be locked again.
	 * 
	 * @param sLockFile
	 * @return true if unlock was sucessful, false if unsuccessful
	 */
	public synchronized boolean unLock(String sLockFile) {
		// The method is synchronized on the instance but the tables are static, so the table
		// monitor is what serializes callers across instances.
		synchronized (gm_hObj) {
			Object obj = gm_hObj.get(sLockFile);
			boolean bDed = false;
			if (DEBUG) ++iUnLockAttempts;
			if (obj != null) {
				synchronized (obj) {
					// A read lock is released fully only when its count reaches zero. With two
					// readers, the first unLock stores 1 and returns true, and the second removes
					// both entries.
					if (((String)obj).equals("r")) {
						synchronized (gm_hObjRead) {
							Object objRead = gm_hObjRead.get(sLockFile);
							synchronized (objRead) {
								try {
									int ix = ((Integer)objRead).intValue();
									if (--ix != 0) {
										// Restore count when still locked
										if (DEBUG) {
											++iUnLockReads;
											++iUnLockOkidokis;
											}
										gm_hObjRead.put(sLockFile, new Integer(ix));
										// Do not remove lock since still read locked (no notifyAll())
										return true;
										}
									bDed = (gm_hObjRead.remove(sLockFile) != null);
									if (DEBUG) {
										if (bDed) {
											++iUnLockReads;
											} else {
												System.out.println("unLock FAILED");
												}
										}
									} catch (Exception e) { 
										System.out.println("unLock "+e.toString()+" id="+sLockFile);
										System.out.println("str="+(String)obj);
										return false;
										}
								}
							}
						}
					// The markers are string literals, so all names holding the same marker share
					// one monitor. This call therefore wakes waiters on every such name, and each
					// of them simply retries.
					obj.notifyAll();
					bDed = (gm_hObj.remove(sLockFile) != null);
					if (DEBUG) {
						if (bDed) {
							++iUnLockOkidokis;
							} else {
								System.out.println("unLock FAILED");
								}
						}
					}
				return true;
				}
			// Unlocking a name that is not locked returns false.
			return false;
			}
		}

	/**
	 * lockItWithWritelock
	 *
	 * tries to add new writelock <code>sLockFile</code> to the table of locked objects
	 * unsuccessful if already locked or readlock exists
	 * 
	 * @param sLockFile
	 * @return null if lock successful, or the existing lock object to wait for
	 */
	private synchronized Object lockItWithWritelock(String sLockFile) {
		synchronized (gm_hObj) {
			Object obj = null;
			obj = gm_hObj.get(sLockFile);
			if (obj == null) {
				// A write lock is granted only when the name has no entry at all, read or write.
				gm_hObj.put(sLockFile, "w");
				return null;
				}
			return obj;
			}
		}

	/**
	 * writeLock
	 * 
	 * Locks the file <code>sLockFile</code> (only writelock) not allowed if already locked.
	 * Performs a call to <code>writeLock(String sLockFile, DEFAULT_MS)</code>
	 * 
	 * @param sLockFile
	 * @return true if lock was sucessful, false if unsuccessful
	 */
	public boolean writeLock(String sLockFile) {
		return writeLock(sLockFile, DEFAULT_MS);
	}
	
	/**
	 * writeLock
	 * Locks the file <code>sLockFile</code> (only writelock) not allowed if already locked.
	 * <br>You have to manually unlock the file with unLock(String)
	 * 
	 * @param sLockFile
	 * @param ms - delay between attempts, negative waits until notified
	 * @return true if lock was sucessful, false if unsuccessful
	 */
	public boolean writeLock(String sLockFile, long ms) {
		Object obj = null;
		int iTryCount = DEFAULT_TC;
		
		try {
			// The loop ends on success (null) or when iTryCount runs out. Starting from 5, the
			// sixth failed attempt ends it, and the last returned marker makes the result false.
			while ((obj = lockItWithWritelock(sLockFile)) != null
				 && (iTryCount-- > 0)) {
				try {
					if (DEBUG) System.out.println(Thread.currentThread().toString()
								+" waiting for notify "+sLockFile+" "+iTryCount);
					synchronized (obj) {
						// A negative ms waits until some unLock calls notifyAll; otherwise the
						// wait times out and the lock is tried again.
						if (ms < 0) {
							obj.wait();
						} else {
							obj.wait(ms);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						}
				}
			} catch (NullPointerException e) {
				// A null name makes the Hashtable lookup throw, and the lock is reported as
				// failed.
				System.out.println("lock "+e.toString()+sLockFile);
				return false;
			}
		if (DEBUG) {
			if (obj != null) System.out.println(Thread.currentThread().toString()
				+" lock FAILED "+sLockFile);
			++iLockAttempts;
			if (obj == null) ++iLockOkidokis;
			}
		return (obj == null);
		}

	// -------------------------------------------------------------------

	/**
	 * lockItWithReadlock
	 *
	 * tries to add new readlock <code>sLockFile</code> to the table of locked objects
	 * unsuccessful if already writelock exists
	 * 
	 * @param sLockFile
	 * @return null if lock successful, or the existing lock object to wait for
	 */
	private synchronized Object lockItWithReadlock(String sLockFile) {
		synchronized (gm_hObj) {
			Object obj = null;
			obj = gm_hObj.get(sLockFile);
			// Only a write lock blocks a reader; if readers already hold the name, the new reader
			// just raises the count.
			if (obj != null && ((String)obj).equals("w")) {
				return obj;
				}
			synchronized (gm_hObjRead) {
				int ix = 0;

				Object objRead = gm_hObjRead.get(sLockFile);
				// The first reader creates both entries with count 1, and each later reader
				// increments the count, for example from 1 to 2.
				if (obj == null) {
					gm_hObj.put(sLockFile, "r");
					gm_hObjRead.put(sLockFile, new Integer(1));
				} else {
					synchronized (objRead) {
						ix = ((Integer)objRead).intValue();
						gm_hObjRead.put(sLockFile,  new Integer(++ix));
					}
				}
			}
			return null;
		}
	}
	/**
	 * readLock
	 * 
	 * Locks the file <code>sLockFile</code> allowed if already locked with more readlocks.
	 * <br>You have to manually unlock the file with unLock()
	 * <br>Same as calling <code>readLock(String sLockFile, DEFAULT_MS)</code>
	 *   
	 * @param sLockFile
	 * @return true if lock was sucessful, false if unsuccessful
	 */
	public boolean readLock(String sLockFile) {
		return readLock(sLockFile, DEFAULT_MS);
	}

	/**
	 * readLock
	 * 
	 * Locks the file <code>sLockFile</code> allowed if already locked with more readlocks.
	 * <br>You have to manually unlock the file with unLock()
	 *
	 * @param sLockFile
	 * @param ms - delay between attempts, negative waits until notified
	 * @return true if lock was sucessful, false if unsuccessful
	 */
	public boolean readLock(String sLockFile, long ms) {
		Object obj = null;
		int iTryCount = DEFAULT_TC;
		
		try {
			// Uses the same retry and wait scheme as writeLock, but only an existing write lock
			// makes the attempt wait.
			while ((obj = lockItWithReadlock(sLockFile)) != null
				 && (iTryCount-- > 0)) {
				try {
					if (DEBUG) System.out.println(Thread.currentThread().toString()
								+" waiting for notify "+sLockFile+" "+iTryCount);
					synchronized (obj) {
						if (ms < 0) {
							obj.wait();
						} else {
							obj.wait(ms);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
						}
				}
			} catch (NullPointerException e) {
				System.out.println("lock "+e.toString()+sLockFile);
				return false;
			}
		if (DEBUG) {
			if (obj != null) System.out.println(Thread.currentThread().toString()
				+" lock FAILED "+sLockFile);
			++iLockAttempts;
			if (obj == null) ++iLockOkidokis;
			}
			return (obj == null);
			}
		
	}
