/* Stand-in for the chain library's JsonWebTokenReader (the real one can't be had): checks a token's signature, reads its claims. */
package inc.yukawa.chain.security.jwt.token.json;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

public class JsonWebTokenReader {

    private final String signingKey;

    public JsonWebTokenReader(String signingKey) {
        this.signingKey = signingKey;
    }

    public Jws<Claims> parseClaims(String token) {
        return Jwts.parser().setSigningKey(signingKey).parseClaimsJws(token);
    }
}
