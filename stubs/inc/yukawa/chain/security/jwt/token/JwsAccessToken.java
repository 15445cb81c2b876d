/* Stand-in for the chain library's JwsAccessToken (the real one can't be had): a signed JSON web token. */
package inc.yukawa.chain.security.jwt.token;

import inc.yukawa.chain.security.domain.AccessToken;

import io.jsonwebtoken.Claims;

public interface JwsAccessToken extends AccessToken<Claims> {
}
