/* Stand-in for the chain library's JwtSettings (the real one can't be had): how tokens are signed. */
package inc.yukawa.chain.security.jwt.config;

import io.jsonwebtoken.SignatureAlgorithm;

public class JwtSettings {

    /** base64 encoded secret key */
    private String signingKey;
    private String tokenIssuer;
    private SignatureAlgorithm signatureAlg = SignatureAlgorithm.HS256;

    public String getSigningKey() {
        return signingKey;
    }

    public void setSigningKey(String signingKey) {
        this.signingKey = signingKey;
    }

    public String getTokenIssuer() {
        return tokenIssuer;
    }

    public void setTokenIssuer(String tokenIssuer) {
        this.tokenIssuer = tokenIssuer;
    }

    public SignatureAlgorithm getSignatureAlg() {
        return signatureAlg;
    }

    public void setSignatureAlg(SignatureAlgorithm signatureAlg) {
        this.signatureAlg = signatureAlg;
    }
}
