package org.brickred.socialauth.android;

import android.util.Log;

/**
 * The Class SocialAuthError wraps the error details in case of problem in
 * loading of provider, authentication error, etc.
 * 
 */
public class SocialAuthError extends Throwable {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** The inner exception */
    private final Exception innerException;

    /**
     * Instantiates a new SocialAuthError.
     * 
     * @param message
     *            The detail message
     * @param innerException
     *            The exception
     */
    public SocialAuthError(String message, Exception innerException) {
        // Only the message is passed up, so getCause() stays null; callers read the wrapped
        // exception through getInnerException.
        super(message);
        this.innerException = innerException;
        // innerException must not be null, or this toString call throws NullPointerException.
        Log.d("SocialAuthError", innerException.toString());
    }

    /**
     * Returns the inner exception.
     * 
     * @return the inner exception
     */
    public Exception getInnerException() {
        return innerException;
    }

}
