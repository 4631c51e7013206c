package org.brickred.socialauth.android;

/**
 * The listener interface for receiving socialAuth events. The class that is
 * interested in processing a socialAuth event implements this interface, and
 * the object created with that class is registered then object is called when
 * that event occurs.
 * 
 */

public interface SocialAuthListener<T> {

        /**
         * On execute.
         * 
         * @param provider
         *            the provider
         * @param response
         *            the response
         */
        void onExecute(String provider, T response);

        /**
         * On error.
         * 
         * @param e
         *            An exception wrapped in SocialAuthError
         */
        void onError(SocialAuthError e);
}
