/*
 * Declares an empty generic marker interface with no methods for implementers.
 */
package tw.com.valnevel.oauth2;

public interface ValnevelOauth2Listener<T> {

}
