/*
 * Issues and reads signed JWTs that carry a file id and an optional version, so a file can be
 * referenced by a token. createToken sets the subject and fileId claim to the file id, adds the
 * issue time, optional expiration, issuer and version, then signs with the configured algorithm
 * and key. parseFileInfo reads the claims back through the inherited parseClaims and rebuilds a
 * FileInfo from the fileId and fileVersion claims.
 */
package inc.yukawa.chain.modules.docs.service.security;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.JwsAccessToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebAccessToken;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileAccessTokenService extends JsonWebTokenReader {

    private static final Logger LOG = LoggerFactory.getLogger(JsonWebTokenFactory.class);

    /**
     * Claim names written by createToken and read by parseFileInfo; renaming either breaks reading
     * tokens already issued.
     */
    private static final String FILE_ID_KEY = "fileId";
    private static final String FILE_VERSION_KEY = "fileVersion";

    private final JwtSettings settings;

    public FileAccessTokenService(JwtSettings settings) {
        // Gives the reader the same signing key that createToken signs with, so this service can
        // parse its own tokens.
        super(settings.getSigningKey());
        this.settings = settings;
    }

    public FileInfo parseFileInfo(String token){
        Jws<Claims> claims = parseClaims(token);
        LOG.debug("Claims: {}", claims);
        FileInfo fileInfo = new FileInfo(claims.getBody().get(FILE_ID_KEY, String.class));
        // A token without a fileVersion claim yields null here, matching createToken, which omits
        // the claim when the version is null.
        fileInfo.setVersion(claims.getBody().get(FILE_VERSION_KEY, Integer.class));
        return fileInfo;
    }


    public JwsAccessToken createToken(FileInfo fileInfo, Instant expiration) {
        Claims claims = Jwts.claims()
                .setSubject(fileInfo.getFileId())
                .setIssuedAt(new Date())
                .setExpiration(expiration != null ? new Date(expiration.toEpochMilli()) : null);
        // The issuer claim is only set when the settings define one.
        if(settings.getTokenIssuer() != null) claims.setIssuer(settings.getTokenIssuer());
        claims.put(FILE_ID_KEY, fileInfo.getFileId());
        if(fileInfo.getVersion() != null){
            claims.put(FILE_VERSION_KEY, fileInfo.getVersion());
        }

        JwtBuilder builder = Jwts.builder().setClaims(claims)
                .signWith(settings.getSignatureAlg(), settings.getSigningKey());

        String token = builder.compact();
        // Returns the compact signed string together with the claims it was built from.
        return new JsonWebAccessToken(token, claims);
    }
}
