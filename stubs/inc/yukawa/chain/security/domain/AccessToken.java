/* Stand-in for the chain library's AccessToken (the real one can't be had): a token string and its claims. */
package inc.yukawa.chain.security.domain;

public interface AccessToken<T> {

    String getToken();

    T getClaims();
}
