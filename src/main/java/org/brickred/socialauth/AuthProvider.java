package org.brickred.socialauth;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.brickred.socialauth.exception.AccessTokenExpireException;
import org.brickred.socialauth.exception.SocialAuthException;
import org.brickred.socialauth.plugin.Plugin;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.Response;

/**
 * 
 * Provides methods for working with social networking/OpenID sites.
 * 
 * 
 */
public interface AuthProvider {

    // standard fields
    /** The constant EMAIL. */
    public String EMAIL = "email";

    /** The constant FULL_NAME. */
    public String FULL_NAME = "fullname";

    /** The constant FIRST_NAME. */
    public String FIRST_NAME = "firstname";

    /** The constant LAST_NAME. */
    public String LAST_NAME = "lastname";

    /** The constant COUNTRY. */
    public String COUNTRY = "country";

    /** The constant POSTCODE. */
    public String POSTCODE = "postcode";

    /** The constant GENDER. */
    public String GENDER = "gender";

    /** The constant LANGUAGE. */
    public String LANGUAGE = "language";

    /** The constant DOB. */
    public String DOB = "dob";

    /** The constant EXT_NAMESPACE. */
    public String EXT_NAMESPACE = "http://specs.openid.net/extensions/oauth/1.0";

    /** The constant NICK_NAME. */
    public String NICK_NAME = "nickname";

    /**
     * Used to set permissions for different social networking sites during
     * authentication.
     * 
     * @param permission
     *            The Permission object representing an extended {@link Permission} of User
     */
    void setPermission(Permission permission);

    /**
     * This function is responsible to get a URL to redirect user to Service
     * Provider (social networking site, openID site) for authentication. When
     * providing authentication for 'social networking sites', user will be
     * redirected to the given return url and when providing authentication for
     * 'openid provides' user would be redirected to Provider site and then
     * after successful/unsuccessful authentication he would be redirected to
     * given return url. <br>
     * 
     * After receiving a non-null URL from this function, you are supposed to
     * redirect the user to the <code>GET</code> to URL to continue the
     * authentication process.<br>
     * 
     * After the response is received from the service providers you should pass
     * the returned {@link Map} object to
     * {@link #verifyResponse(Map)} in order to validate
     * the response and to get identifying information about the user.<br>
     * 
     * @param success
     *            URL to return user after {@code successful} authentication
     * @return a URL to which the user should be redirected to continue
     * @throws Exception
     *             the exception
     */
    String getLoginRedirectURL(String success) throws Exception;

    /**
     * Validates the response from the service provider and obtains the identity of the user.
     * 
     * @param params
     *            response received from the service providers at the return url
     *            or the url to which the user was redirected after
     *            authentication by the service provider.
     * @return Returns the {@link Profile Profile} object representing the
     *         details of the user.
     * @throws Exception
     *             the exception
     */
    Profile verifyResponse(Map<String, String> params) throws Exception;

    /**
     * Gets the contact list for the user from the Service Provider.
     * 
     * @return the list of {@link Contact Contact} objects representing each contact
     * @throws Exception
     *             the exception
     */
    List<Contact> getContactList() throws Exception;

    /**
     * Updates the 'status' in the Service Provider (social networking site).
     * 
     * @param msg
     *            the 'status' that needs to be updated
     * @return the response from the Service Provider. This response is exactly
     *         that is sent by the Service Provider.
     * @throws Exception
     *             the exception
     */
    Response updateStatus(String msg) throws Exception;

    /**
     * Gets the user profile information from the service provider.
     * 
     * @return the {@link Profile Profile}
     * @throws Exception
     *             the exception
     */
    Profile getUserProfile() throws Exception;

    /**
     * Gets the plugin implementation set for this provider.
     * 
     * @param <T> the generic type
     * @param clazz
     *            the clazz of the {@link Plugin Plugin} to retrieve
     * @return the {@link Plugin Plugin}
     * @throws Exception
     *             the exception
     */
    <T> T getPlugin(Class<T> clazz) throws Exception;

    /**
     * Gets the AccessGrant:Access Token info for this authentication operation.
     * 
     * @return the {@link AccessGrant AccessGrant}
     */
    AccessGrant getAccessGrant();

    /**
     * Sets the access grant data, example: {key,secret}. This can be used will provider
     * followed by calling getContactList() API.
     * 
     * @param grant
     *            the {@link AccessGrant AccessGrant}
     * @throws AccessTokenExpireException
     *             the {@link AccessTokenExpireException AccessTokenExpireException}
     * @throws SocialAuthException 
     */
    void setAccessGrant(AccessGrant grant) throws AccessTokenExpireException, SocialAuthException;

    /**
     * Refresh access token for the non expiry token provider.
     * 
     * @param accessGrant
     *            the {@link AccessGrant AccessGrant}
     * @throws SocialAuthException 
     */
    void refreshToken(AccessGrant accessGrant) throws SocialAuthException;

    /**
     * Signs out from Service Provider in session.
     */
    void logout();

    /**
     * Calls some APIs of the service provider according to the given
     * parameters. It uses the access token received after successful
     * authentication to call the APIs.
     * 
     * @param url
     *            the url to call APIs of service provider
     * @param methodType
     *            the method type (GET, POST or PUT) for the API call
     * @param params
     *            request parameters if any otherwise <b>null</b>
     * @param headerParam
     *            the header params to be used for the request<br>
     *            Ex: Content-Type=application/atom+xml
     * @param body
     *            request body if any otherwise <b>null</b>
     * @return the response from the provider
     * @throws Exception
     *             the exception
     */
    Response api(String url, String methodType, Map<String, String> params,
        Map<String, String> headerParam, String body) throws Exception;

    /**
     * Uploads the image to the provider. It uses the access token received
     * after successful authentication to call the APIs. If the message is NULL
     * then it won't be used.
     * 
     * @param message
     *            the message that needs to be updated with image on wall
     * @param fileName
     *            the absolute file path
     * @param file
     *            the file to be uploaded
     * @return the response from the provider
     * @throws Exception
     *             the exception
     */
    Response uploadImage(String message, String fileName, InputStream file) throws Exception;

    /**
     * Register the associated plugins with this provider.
     * 
     * @throws Exception
     *             the exception
     */
    void registerPlugins() throws Exception;

    /**
     * Checks if the plugin identified using the given class, is supported by
     * the provider or not.
     *
     * @param clazz the clazz of the {@link Plugin Plugin} to check
     * @return true, if is supported plugin
     */
    boolean isSupportedPlugin(Class<? extends Plugin> clazz);

    /**
     * Gets the provider id.
     * 
     * @return the provider id
     */
    String getProviderId();
}
