/*
 * Relays support-option queries for a book between two in-process parties through a bound service.
 * A client binds, gets this instance from LocalBinder, and registers a request listener and a
 * response listener. getSupportOptionsForEPub forwards the book's EPubFragmentProperties to the
 * request listener, and whoever obtains the answer hands it back through
 * onSupportOptionsRetrieved, which forwards it to the response listener. Both hand-offs are plain
 * synchronous calls on the caller's thread. Each throws a checked exception if its listener is
 * unset, so listeners must be registered before either method is used.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixnonia.android.common.Log;

public class EPubProductSupportOptionsService extends Service {
    private final String TAG = EPubProductSupportOptionsService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    /**
     * Each setter replaces the earlier listener, and setting null makes the next call that needs
     * it throw.
     */
    private RequestPropertyServiceListener requestListener;
    private ResponsePropertyServiceListener responseListener;

    public interface RequestPropertyServiceListener{
        public void onPropertyRequest(EPubFragmentProperties properties);
    }

    public interface ResponsePropertyServiceListener{
        public void onPropertyResponse(EPubFragmentProperties properties);
    }

    public void setRequestListener(RequestPropertyServiceListener requestListener) {
        this.requestListener = requestListener;
    }

    public void setResponseListener(ResponsePropertyServiceListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Turns a missing listener into a checked ResponseListenerNotImplementedException, so callers
     * get a declared error rather than a NullPointerException.
     */
    private ResponsePropertyServiceListener getResponseListener() throws ResponseListenerNotImplementedException{
        if (responseListener == null) {
            throw new ResponseListenerNotImplementedException();
        }
        return responseListener;
    }

    private RequestPropertyServiceListener getRequestListener() throws RequestListenerNotImplementedException{
        if(requestListener == null){
            throw new RequestListenerNotImplementedException();
        }
        return requestListener;
    }

    /**
     * Hands back the outer service object itself, so clients in the same process call its methods
     * directly instead of through IPC.
     */
    public class LocalBinder extends Binder {
        public EPubProductSupportOptionsService getService() {
            return EPubProductSupportOptionsService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind, so all bound clients share one service
        // instance and one pair of listeners.
        return mBinder;
    }

    /**
     * Passes a request for the support options of this book to the request listener via
     * {@link RequestPropertyServiceListener#onPropertyRequest(EPubFragmentProperties)}.
     *
     * @param properties The properties of the book the support options are requested for
     * @throws RequestListenerNotImplementedException When the listener isn't implemented this will be thrown
     */
    public void getSupportOptionsForEPub(EPubFragmentProperties properties) throws RequestListenerNotImplementedException {
        Log.i(TAG, "Get support options for EPub with sfi extra data");
        getRequestListener().onPropertyRequest(properties);
    }

    /**
     * Hands the retrieved support options to the response listener via
     * {@link ResponsePropertyServiceListener#onPropertyResponse(EPubFragmentProperties)}.
     *
     * @param support The object that represents if this book has different support options
     * @throws ResponseListenerNotImplementedException When the listener isn't implemented this will be thrown
     */
    public void onSupportOptionsRetrieved(EPubFragmentProperties support) throws ResponseListenerNotImplementedException {
        Log.i(TAG, "Properties retrieved called");
        getResponseListener().onPropertyResponse(support);
    }

    /**
     * An inner, non-static class, so it can only be created with an enclosing service instance, as
     * the getters do.
     */
    public class RequestListenerNotImplementedException extends Exception{
        public RequestListenerNotImplementedException() {
            super("Request listener is null. Implement the request listener to use this service.");
        }
    }

    public class ResponseListenerNotImplementedException extends Exception{
        public ResponseListenerNotImplementedException() {
            super("Response listener is null. Implement the response listener to use this service.");
        }
    }
}
