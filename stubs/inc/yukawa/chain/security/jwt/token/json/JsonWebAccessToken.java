/* Stand-in for the chain library's JsonWebAccessToken (the real one can't be had): its JSON carries the token string. */
package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.jwt.token.JwsAccessToken;

import io.jsonwebtoken.Claims;

public class JsonWebAccessToken implements JwsAccessToken {

    private final String token;
    private final Claims claims;

    public JsonWebAccessToken(String token, Claims claims) {
        this.token = token;
        this.claims = claims;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public Claims getClaims() {
        return claims;
    }
}
