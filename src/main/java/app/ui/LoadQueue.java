package app.ui;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Work queue for the image executor. offer never refuses a task, so past 64 entries with nothing
 * droppable the queue just grows.
 */
public final class LoadQueue extends LinkedBlockingDeque {
	public LoadQueue() { }

	// Newest tasks run first; when full, queued loads no view waits for any more are dropped
	@Override
	public final boolean offer(Object object) {
		Runnable task = (Runnable) object; if (size() >= 64) { Iterator iterator = descendingIterator(); while (size() >= 64 && iterator.hasNext()) {
			Runnable queued = (Runnable) iterator.next(); if (queued instanceof ImageFetchTask) { ImageFetchTask load = (ImageFetchTask) queued; if (!ImageLoader.hasPendingLoad(load.key) && remove(queued)) load.deliverBitmap(null, false); }
		} } return offerFirst(task);
	}
}
