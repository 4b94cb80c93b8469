package com.garlaro.android.ease.net;

/**
 * Base class for all network requests.
 */
public abstract class Request implements Comparable<Request> {
	private boolean mCancelled;

	private boolean mTemporary;
	private boolean mFinished;

	private RequestSender mRequestSender;

	/**
	 * The URL of the resource that the request is to be sent to.
	 */
	private final String mUrl;

	/**
	 * Listener for the invalid session reported by the server. It's optional.
	 */
	private RequestSender.InvalidSessionListener mInvalidSessionListener;

	/**
	 * Sequence number of the request, used for ordering of requests.
	 */
	private Integer mSequence;

	/** Creates a new request with the given URL */
	public Request(String url) {
		mUrl = url;
	}

	/** Returns the URL of this request */
	public String getUrl() {
		return mUrl;
	}

	/** Sets listener for given request */
	public void setInvalidSessionListener(RequestSender.InvalidSessionListener listener) {
		mInvalidSessionListener = listener;
	}

	/** Returns {@link RequestSender.InvalidSessionListener} for this request */
	public RequestSender.InvalidSessionListener getInvalidSessionListener() {
		return mInvalidSessionListener;
	}

	/**
	 * Returns the sequence number of this request. 
	 */
	public final int getSequence() {
		// Sequence is set by subclasses or the sender. Ordering and discard checks fail until
		// then.
		if (mSequence == null) {
			throw new IllegalStateException("getSequence called before setSequence");
		}
		return mSequence;
	}

	/**
	 * Method that allows determine whether the error should be reported to user
	 * or maybe we can discard it.
	 * 
	 * @return <code>true</code> if the error should be reported,
	 *         <code>false</code> otherwise
	 */
	public boolean shouldPostError() {
		try {
			if (getRequestSender() == null) {
				return true;
			}
			// Errors from requests numbered at or below the sender's discard limit are not
			// reported. Requests with no sender, or with no sequence yet, always report.
			return getSequence() > getRequestSender().getDiscardLimit();
		} catch (IllegalStateException e) {
			// getSequence() called before setSequence()
			return true;
		}
	}

	/**
	 * Sets the sequence number of this request.
	 */
	protected final void setSequence(int sequence) {
		mSequence = sequence;
	}

	/**
	 * Sets RequestSender associated with request
	 * 
	 * @param requestSender
	 *            an {@link RequestSender}
	 */
	protected void setRequestSender(RequestSender requestSender) {
		mRequestSender = requestSender;
	}

	/**
	 * Marks this request as finished.
	 */
	public void finish() {
		mFinished = true;
	}

	public boolean isFinished() {
		return mFinished;
	}

	/**
	 * Mark this request as canceled.
	 */
	public synchronized void cancel() {
		mCancelled = true;
	}

	/**
	 * Returns true if this request has been canceled.
	 */
	public synchronized boolean isCancelled() {
		return mCancelled;
	}

	/** Temporary request */
	public void setTemporary(boolean temporary) {
		mTemporary = temporary;
	}

	public boolean isTemporary() {
		return mTemporary;
	}

	public RequestSender getRequestSender() {
		return mRequestSender;
	}

	// FIXME: Do we perform comparision only on requests associated with same
	// RequestSender?
	@Override
	public int compareTo(Request another) {
		// Throws NullPointerException if either sequence is unset; the subtraction can overflow
		// for sequences far apart in sign.
		return this.mSequence - another.mSequence;
	}
}
