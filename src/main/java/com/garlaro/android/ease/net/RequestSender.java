package com.garlaro.android.ease.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garlaro.android.ease.analytics.AnalyticsManager;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.DisplayableWrapper;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.ConnectTimeoutException;

import pl.mobiparking.R;

/**
 * Simple utility class responsible for dispatching network requests and feeding their results to
 * the requests' listeners.
 * 
 */
public class RequestSender {

    /**
     * Describes a response of a request that could not be posted right away and has to be
     * delivered later on the UI thread.
     * 
     * @see {@link RequestSender} {@link PostponedResponsesDispatcher}
     */
    public static class PostponedResponseDescriptor {
        public Request request;
        public ErrorResponse errorResponse;
        public SuccessResponse successResponse;
        public boolean hideErrorDescription;
    }
    
    // FIELDS
    /** Utility generator of request sequence */
    private static AtomicInteger sequenceGenerator = new AtomicInteger();
    /**
     * The order of requests depends on Request's own ordering. The sequence used by cancelRequest
     * is assigned in add().
     */
    private PriorityBlockingQueue<Request> mNetworkQueue = new PriorityBlockingQueue<Request>();
    /**
     * Postponed responses are delivered in the order they were queued.
     */
    private LinkedBlockingQueue<PostponedResponseDescriptor> mPostponedResponses = new LinkedBlockingQueue<PostponedResponseDescriptor>();
    /** Request currently being processed */
    private Request mCurrentRequest;
    /** Responses of requests with sequence not above this number are discarded */
    private int mDiscardBefore;
    /** Whether queue is discarding new incoming temporary requests */
    private boolean mDiscardNewRequests;
    /** Executor posting responses on the main thread */
    private final Executor mResponsePoster;
    private NetworkDispatcher mNetworkDispatcher;
    private PostponedResponsesDispatcher mPostponedResponsesDispatcher;
    private ResponseParser mResponseParser;
    private ObjectMapper mObjectMapper;
    private Context mContext;
    
    /**
     * Creates sender that posts all responses on the main (UI) thread.
     * @param context
     */
    public RequestSender(Context context) {
        // The application context is kept, so the sender holds no reference to the possibly
        // shorter-lived context passed in.
        mContext = context.getApplicationContext();
        mObjectMapper = JsonMapperProvider.getJsonMapper();
        mResponsePoster = new Executor() {
            // The handler is bound to the main looper, so the sender can be constructed on any
            // thread.
            private Handler mResponseHandler  = new Handler(Looper.getMainLooper());
            @Override
            public void execute(Runnable command) {
                mResponseHandler.post(command);
            }
        };
    }
    
    /**
     * Sets response parser delegate that has to handle all parsing operation. This parser could
     * for example unwrap response stored in some fields. However, this operation should not be
     * listener related - it's done in background thread.
     * @param parser
     */
    public void setResponseParser(ResponseParser parser) {
        mResponseParser = parser;
    }

    public static int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }
    
    public void add(Request request) {
        // do not allow new temporary requests if queue is discarding new requests
        if (request != null && !(mDiscardNewRequests && request.isTemporary())) {
            // setup sequence for that request
            request.setSequence(getSequenceNumber());
            request.setRequestSender(this);
            mNetworkQueue.add(request);
        }
    }
    
    public void postponeResponse(PostponedResponseDescriptor descriptor) {
        // Postponed responses of temporary requests are dropped, so they are never delivered.
        if(!descriptor.request.isTemporary()) {
            mPostponedResponses.add(descriptor);
        }
    }
    
    public void start() {
        // Each call creates new dispatcher threads. Calling it again without stop() leaves the
        // previous threads running on the same queues.
        mDiscardNewRequests = false;
        // startup dispatchers
        mNetworkDispatcher = new NetworkDispatcher();
        mNetworkDispatcher.start();

        mPostponedResponsesDispatcher = new PostponedResponsesDispatcher();
        mPostponedResponsesDispatcher.start();
    }

    public void stop() {
        // ensure that temporary requests added from now on would not be processed
        mDiscardNewRequests = true;
        // stop dispatches
        if (mNetworkDispatcher != null) {
            // Quitting leaves queued requests in mNetworkQueue, so a later start() will process
            // them.
            mNetworkDispatcher.quit();
            mNetworkDispatcher = null;
        }
        if (mPostponedResponsesDispatcher != null) {
            mPostponedResponsesDispatcher.quit();
            mPostponedResponsesDispatcher = null;
        }
        // cancel pending temporary requests
        cancelTemporaryRequests();
    }
    
    /**
     * Stop discarding newly coming requests, so they will be executed as standard ones. It should
     * only be called if {@link #stop()} has been called before.
     * 
     */
    public void cancelDiscardingNewRequests() {
        mDiscardNewRequests = false;
    }

    /**
     * Cancels request with given sequence number.
     *  
     * @param requestSequence sequence number assigned to request
     * @see RequestSender#getSequenceNumber()
     */
    public void cancelRequest(int requestSequence) {
        // If the sequence matches the request in progress, that request is cancelled. Otherwise
        // only the first queued request with that sequence is cancelled. An unknown sequence does
        // nothing.
        if (mCurrentRequest == null || mCurrentRequest.getSequence() != requestSequence) {
            for (Request request : mNetworkQueue) {
                if (request.getSequence() == requestSequence) {
                    request.cancel();
                    return;
                }
            }
        } else {
            mCurrentRequest.cancel();
        }
    }    

    private void cancelTemporaryRequests() {
        if (mCurrentRequest != null && mCurrentRequest.isTemporary()) {
            mCurrentRequest.cancel();
        }
        for (Request request : mNetworkQueue) {
            if (request != null && request.isTemporary()) {
                request.cancel();
            }
        }
    }
    
    /**
     * Cancels ALL pending requests. Requests with sequence number lower than last used by {@link
     * RequestSender#add(Request)} would be ignored.
     */
    public void cancelAll() {
        // This consumes a fresh sequence number, so every request added before this call has a
        // lower sequence and falls under the discard limit.
        mDiscardBefore = RequestSender.getSequenceNumber();
        // Only queued requests are cleared. A request already taken by the dispatcher keeps
        // running.
        mNetworkQueue.clear();
        mPostponedResponses.clear();
    }
    
    public int getDiscardLimit() {
        return mDiscardBefore;
    }
    
    /**
     * Dispatcher polling network request queue and running new ones when added.
     * 
     */
    private class NetworkDispatcher extends Thread {

        /**
         * Sixty seconds, in milliseconds, used for both connect and read timeouts.
         */
        private static final int CONNECTION_TIMEOUT = 60000;
        
        private boolean mQuit;
        
        public NetworkDispatcher() {}
        
        public void quit() {
            mQuit = true;
            interrupt();
        }
        
        @Override
        public void run() {
            while (!mQuit) {
                try {
                    // take() blocks until a request arrives. quit() interrupts it, the
                    // InterruptedException is swallowed below, and the loop then re-checks mQuit.
                    Request request = mNetworkQueue.take();
                    // Cancelled requests are skipped without any response being posted.
                    if (request.isCancelled()) {
                        continue;
                    }
                    // now we can change value of current request without locking
                    mCurrentRequest = request;
                    if (request instanceof APIRequest) {
                        if (((APIRequest) request).getJsonBody() == null) {
                            // An APIRequest without a JSON body is dropped here with no success or
                            // error posted, and mCurrentRequest keeps pointing at it until the
                            // next request is taken.
                            continue;
                        }
                        HttpURLConnection connection = null;
                        try {
                            URL url = new URL(request.getUrl());
                            // disable keep-alive for API connections
                            System.setProperty("http.keepAlive", "false");
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setUseCaches(false);
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            // -1 means no custom timeout was set for the request
                            if (((APIRequest) request).getTimeout() != -1L) {
                                connection.setConnectTimeout((int) ((APIRequest) request).getTimeout());
                                connection.setReadTimeout((int) ((APIRequest) request).getTimeout());
                            } else {
                                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                                connection.setReadTimeout(CONNECTION_TIMEOUT);                            
                            }
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            // prepare request's body and write it to connection's stream
                            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                            ((APIRequest) request).writeBodyToStream(out);
                            // type of request already specified, we can connect and read response
                            connection.connect();
                            // Any status other than 200 is turned into an IOException so it ends
                            // up as COMMUNICATION_ERROR below.
                            if (connection.getResponseCode() == 200) {
                                // Read connection input
                                InputStream in = new BufferedInputStream(connection.getInputStream());
                                // parse response into JSON tree

                                JsonNode jsonTree = mObjectMapper.readValue(in, JsonNode.class);

                                // now parsed JSON tree can be passed to response parse listener to get it parsed again (if needed)
                                if (mResponseParser != null) {
                                    // The parser runs on the dispatcher thread, before the error
                                    // check, so any change it makes to the tree is what the error
                                    // check and the success listener see.
                                    mResponseParser.onParseResponse(jsonTree);
                                }
                                
                                // Check for service response errors such as invalid session id while keeping
                                // in mind that response could be empty in some cases.
                                ErrorResponse abstractErrorResponse = null;
                                // convertValue throws IllegalArgumentException when the tree does
                                // not map onto ErrorResponse, and the response is then posted as a
                                // success. Any tree that does map is treated as an error response.
                                try {
                                    abstractErrorResponse = mObjectMapper.convertValue(jsonTree, ErrorResponse.class);
                                } catch (IllegalArgumentException e) { /* not an error response, posted as success */ }
                                
                                if(abstractErrorResponse != null) {
                                    // On an invalid session, the request is finished and handed to
                                    // the invalid-session listener with fromRequest false, and no
                                    // error is posted to its own listener. This happens only when
                                    // such a listener exists and the request is not cancelled;
                                    // otherwise the error is posted as usual.
                                    if (abstractErrorResponse.isInvalidSessionError() && request.getInvalidSessionListener() != null && !request.isCancelled()) {
                                        request.finish();
                                        request.getInvalidSessionListener().onInvalidSessionId(request, false);
                                    } else {
                                        postError(request, abstractErrorResponse, false);
                                    }
                                } else {
                                    postSuccess(request, jsonTree);
                                }
                            } else {
                                // Thrown only to reach the IOException handler, so it produces
                                // COMMUNICATION_ERROR.
                                throw new IOException();
                            }
                        } catch (IllegalStateException e) {
                        	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                        } catch (SocketTimeoutException e) {
                        	postError(request, ErrorResponse.COMMUNICATION_TIMEOUT_ERROR, false);
                        } catch (ConnectTimeoutException e) {
                        	postError(request, ErrorResponse.COMMUNICATION_TIMEOUT_ERROR, false);
                        } catch (MalformedURLException e) {
                        	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                        } catch (IOException e) {
                        	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        
                    } else if (request instanceof ImageRequest) {
                        if (request.getUrl() == null) {
                            postError(request, ErrorResponse.SERVER_ERROR, false);
                        } else if (request.getUrl().startsWith(mContext.getResources().getString(R.string.ASSETS_PREFIX))) {
                            Bitmap bmp = ImageLoader.loadAssetsImage(mContext, request.getUrl(), ((ImageRequest)request).getMinWidth(), ((ImageRequest)request).getMinHeight(), null);
                            if (bmp != null) {
                                postSuccess(request, bmp);
                            } else {
                                postError(request, ErrorResponse.SYSTEM_ERRROR, false);
                            }
                        } else if (request.getUrl().startsWith(mContext.getResources().getString(R.string.TMP_PHOTOS_PREFIX))) {
                            Bitmap bmp = ImageLoader.loadTmpPhoto(mContext, request.getUrl(), ((ImageRequest)request).getMinWidth(), ((ImageRequest)request).getMinHeight(), null, 0, true);
                            if (bmp != null) {
                                postSuccess(request, bmp);
                            } else {
                                postError(request, ErrorResponse.SYSTEM_ERRROR, false);
                            }
                        } else if (request.getUrl().startsWith(mContext.getString(R.string.CONTENT_PREFIX))) {
                            Bitmap bmp = ImageLoader.loadContentPhoto(mContext, request.getUrl(), ((ImageRequest)request).getMinWidth(), ((ImageRequest)request).getMinHeight(), true);
                            if (bmp != null) {
                                postSuccess(request, bmp);
                            } else {
                                postError(request, ErrorResponse.SYSTEM_ERRROR, false);
                            }
                        } else {
                            LogAnalyticsResolver.getInstance().logRequestExecution(mContext, "IMAGE_REQUEST", mContext.getString(R.string.csv_log_image_request_label, request.getUrl()));

                            HttpURLConnection connection = null;
                            try {
                                URL url = new URL(request.getUrl());
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                                connection.setReadTimeout(CONNECTION_TIMEOUT);
                                if (connection.getResponseCode() == 200) {
                                    // read image data into byte array
                                    InputStream in = connection.getInputStream();
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                                    try {
                                        // The whole image body is buffered in memory before
                                        // decoding.
                                        byte[] buffer = new byte[4096];
                                        int read = 0;
                                        while ((read = in.read(buffer)) != -1) {
                                            out.write(buffer, 0, read);
                                        }
                                        
                                        byte[] bitmapArray = out.toByteArray();
                                        // create bitmap from byte array
                                        int desiredWidth = ((ImageRequest) request).getMinWidth();
                                        int desiredHeight = ((ImageRequest) request).getMinHeight();
                                        Bitmap bmp = ImageRequest.prepareBitmap(mContext, bitmapArray, desiredWidth, desiredHeight);
                                        
                                        if (bmp != null) {
                                            // add byte array to persistent cache so it could be used later
                                            ImageLoader.getPersistentCache(mContext).put(request.getUrl(), bitmapArray);
                                            postSuccess(request, bmp);
                                        } else {
                                            // A body that does not decode into a bitmap is
                                            // reported as SERVER_ERROR, not as a communication
                                            // error.
                                            postError(request, ErrorResponse.SERVER_ERROR, false);
                                        }
                                    } finally {
                                        out.close();
                                    }
                                } else {
                                    throw new IOException();
                                }
                            } catch (MalformedURLException e) {
                            	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                                AnalyticsManager.getInstance(mContext).logDebugData(mContext, e);
                            } catch (SocketTimeoutException e) {
                                postError(request, ErrorResponse.COMMUNICATION_TIMEOUT_ERROR, false);
                                AnalyticsManager.getInstance(mContext).logDebugData(mContext, e);
                            } catch (ConnectTimeoutException e) {
                            	postError(request, ErrorResponse.COMMUNICATION_TIMEOUT_ERROR, false);
                                AnalyticsManager.getInstance(mContext).logDebugData(mContext, e);
                            } catch (IllegalStateException e) {
                            	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                                AnalyticsManager.getInstance(mContext).logDebugData(mContext, e);
                            } catch (IllegalArgumentException e) {
                            	postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                                AnalyticsManager.getInstance(mContext).logDebugData(mContext, e);
                            } catch (IOException e) {
                                // Unlike the handlers above, plain IOException, including a
                                // non-200 status, is not sent to analytics.
                                postError(request, ErrorResponse.COMMUNICATION_ERROR, false);
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        } 
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * Dispatcher used to pass responses or errors that couldn't be plainly posted as they occured
     * in background thread due to limitation set up by Android Lifecycle methods. This dispatcher
     * works similar to {@link NetworkDispatcher} that means it iterates through queue and posts
     * whatever it can in received responses.
     * 
     * @see {@link NetworkDispatcher}
     */
    private class PostponedResponsesDispatcher extends Thread {

        private boolean mQuit;

        public void quit() {
            // mQuit is not volatile, so the interrupt is what reliably wakes the thread blocked in
            // take().
            mQuit = true;
            interrupt();
        }        

        @Override
        public void run() {
            while (!mQuit) {
                try {
                    PostponedResponseDescriptor descriptor = mPostponedResponses.take();
                    // A descriptor carrying both a bitmap and a body posts two successes. A
                    // descriptor carrying both a success and an error posts both.
                    if (descriptor.successResponse != null) {
                        if (descriptor.successResponse.getResponseBitmap() != null) {
                            postSuccess(descriptor.request, descriptor.successResponse.getResponseBitmap());
                        }
                        if (descriptor.successResponse.getResponseBody() != null) {
                            postSuccess(descriptor.request, descriptor.successResponse.getResponseBody());
                        }  
                    }
                    if (descriptor.errorResponse != null) {
                        postError(descriptor.request, descriptor.errorResponse, descriptor.hideErrorDescription);
                    }
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * Parse response mechanism allows to manipulate json response before it gets processed by 
     * engine's listener.
     */
    public interface ResponseParser {

        /**
         * This method could handle parsing request's result, so the listener will be provided
         * with pre-parsed response (e.g. needed fields are selected from bigger container). 
         */
        public void onParseResponse(JsonNode response);
    }
    
    /**
     * Convenience method to send success via {@link Runnable} method
     * while sent responses has to be parsed from JSON response.
     * 
     * @param request
     * @param node
     */
    public void postSuccess(Request request, JsonNode node) {
    	Object data = null;
        // The displayable wrapper is built only for API procedure codes GET_DISPLAYABLE and
        // GENERIC_ACTION. If conversion fails, data stays null and the success is still posted
        // with the raw tree.
        if(request instanceof APIRequest && (((APIRequest) request).getApiProcedureCode() == ApiConnector.GET_DISPLAYABLE || ((APIRequest) request).getApiProcedureCode() == ApiConnector.GENERIC_ACTION)) {
	        // display item wrapper used for compatibility with visual components
	        try {
	            data = JsonMapperProvider.getJsonMapper().convertValue(node, DisplayableWrapper.class);
	        } catch (IllegalArgumentException e) { }
        }

    	SuccessResponse successResponse = new SuccessResponse(node, data);        
    	// Posting goes through the main-looper handler, so listeners always run on the UI thread.
    	mResponsePoster.execute(new SuccessResponse.SuccessResponseRunnable(this, request, successResponse));
    }
    
    /**
     * Convenience method to send bitmap success via {@link Runnable} method.
     * 
     * @param request
     * @param bitmap
     */
    public void postSuccess(Request request, Bitmap bitmap) {
        SuccessResponse successResponse = new SuccessResponse(bitmap);
        mResponsePoster.execute(new SuccessResponse.SuccessResponseRunnable(this, request, successResponse));
    }
    
    /**
     * Convenience method to send failure via {@link Runnable} method. Could be used directly when
     * error occured at the level of {@link RequestQueue} and it has to be passed to particular
     * {@link RequestListener}.
     * 
     * @param request
     * @param error
     * @param hideErrorDescription
     */
    public void postError(Request request, ErrorResponse error, boolean hideErrorDescription) {
        // The error is always delivered on the UI thread, whichever thread calls this.
        mResponsePoster.execute(new ErrorResponse.ErrorResponseRunnable(this, request, error, hideErrorDescription));
    }
    
    /**
     * Interface that is used to receive callback when invalid session has been encountered.
     * 
     */
    public interface InvalidSessionListener {

        /**
         * This method would be called when invalid session error has been encountered. The
         * original request has already been finished by then and its error is not delivered
         * to its original requester.
         * 
         * @param request original request that has been processed
         * @param fromRequest flag passed along with the invalid session notification
         */
        public void onInvalidSessionId(Request request, boolean fromRequest);
    }
}
