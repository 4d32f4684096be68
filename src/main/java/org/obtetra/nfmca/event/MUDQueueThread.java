package org.obtetra.nfmca.event;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Runnable Q thread. 
 *
 */
public class MUDQueueThread extends Thread
{
	protected LinkedList queue   = new LinkedList(); // element queue
	protected LinkedList spareQ  = new LinkedList(); // spare buffer

	protected LinkedList aqueue  = new LinkedList(); // asynch element queue
	protected LinkedList aspareQ = new LinkedList(); // asynch spare buffer
	protected boolean    threadActive = false;
	protected boolean    aempty  = true;             // asynch empty

	protected Object     actLock = new Object();

	protected SoftlyLockable lockable;
	private     long lastProcessingTime = 0;

	public MUDQueueThread(SoftlyLockable lockable, String title)
	{
		super(title == null ? "Operations Queue Thread" : title);
		this.lockable = lockable;
	}

	public MUDQueueThread(SoftlyLockable lockable)
	{
		this(lockable, null);
	}

	/**
	 *
	 * @param  r A Runnable that is enqueued.
	 * @param  asynchronous whether the Runnable goes to the asynch Q.
	 * @return The receiver of the message 
	 *
	 */
	public MUDQueueThread enqueue(Runnable r, boolean asynchronous)
	{
		// While the worker is idle, items go to the main queues and wake it. While it is busy,
		// they go to the spare queues, which are swapped in after the current pass.
		synchronized(actLock)
		{
			if(!threadActive)
			{
				if(asynchronous)
				{
					aqueue.addLast(r);
					aempty = false;
				}
				else
				{
					queue.addLast(r);
				}

				actLock.notify();
			}
			else
			{
				if(asynchronous)
				{
					aspareQ.addLast(r);
					aempty = false;
				}
				else
				{
					spareQ.addLast(r);
				}
			}
		}
		return this;
	}

	/**
	 * Dequeue Thread entry method.
	 *
	 */
	public void run()
	{
		while(true)
		{
			synchronized(actLock)
			{
				threadActive = false;

				try
				{
					// Sleeps until enqueue() signals, unless items came while the worker was starting
					// or finishing a pass.
					while(queue.isEmpty() && aempty)
						actLock.wait();
				}
				catch(InterruptedException e)
				{
					System.err.println(this.getClass().getName() + ": Interrupted while waiting.");
					return;
				}
			}
			
			// The soft lock is held for the whole pass, so its owner is excluded while items run.
			lockable.lockSoftly();

			try
			{
				synchronized(actLock)
				{
					// Thread is working now; new items go to the spare Qs
					threadActive = true;
				}
				processQueue(queue, false);
			}
			catch(RuntimeException e)
			{
				threadActive = false;
				throw e;
			}
			finally
			{
				lockable.unlockSoftly();
			}
		}
	}

	protected void processQueue(LinkedList q, boolean asynchronous)
	{
		long startTime = System.currentTimeMillis();
		while(true)
		{
			Iterator it = q.iterator();
			while(true)
			{
				boolean hasNext = it.hasNext();

				// A synch pass only ends once the asynch Q is empty as well
				if(!hasNext && (asynchronous || aempty))
				{
					// continue with the items enqueued meanwhile
					if(asynchronous == false)
					{
						// Swaps in whatever arrived during the pass and loops again. It returns
						// only when the swapped-in queue is empty.
						queue = spareQ;
						q = queue;
					}
					else
					{
						aqueue = aspareQ;
						q = aqueue;
					}

					synchronized(actLock)
					{
						if(asynchronous == false)
						{
							spareQ = new LinkedList();
						}
						else
						{
							aspareQ = new LinkedList();
						}

						if(q.size() == 0)
						{
							if(asynchronous == true)
							{
								// we are have no asynch Qs now
								aempty = true;
								return;
							}
							if(aempty)
							{
								// we are done with both sync/async Qs; later items go to the main Qs
								threadActive = false;
								lastProcessingTime = System.currentTimeMillis() - startTime;
								return;
							}
						}
					}
					break;
				}

				// Pick up abandoned asynch q, but no need spawn another Q thread
				if(asynchronous == false && aempty == false)
				{
					// Before each synchronous item, pending asynchronous items run first on this
					// same thread.
					processQueue(aqueue, true);
				}

				if(hasNext)
				{
					((Runnable)it.next()).run();
				}
			}
		}
	}
}
