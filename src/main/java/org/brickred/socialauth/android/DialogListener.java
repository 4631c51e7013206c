package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * onCancel covers cancellation by the user, onBack the back key; errors arrive wrapped in
 * SocialAuthError.
 */
public interface DialogListener {

    /**
     * Called when the dialog has completed successfully
     * 
     * @param values
     *            Key - Value pairs for information about successful completion
     */
    void onComplete(Bundle values);

    /**
     * Called when an error occurs during the loading of provider
     * 
     * @param e
     *            Exception object
     */
    void onError(SocialAuthError e);

    /**
     * Called when Dialog is cancelled by the user.
     */
    void onCancel();
    
    /**
     * Called when back key is pressed.
     */
    void onBack();
}
