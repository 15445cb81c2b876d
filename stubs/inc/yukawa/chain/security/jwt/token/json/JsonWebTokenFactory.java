/*
 * Stand-in for the maker's sign-in service (which is not rebuilt) and the chain library's JsonWebTokenFactory: mints a
 * bearer token for a user with its roles and groups, signed with the key of the service's application.yml.
 *   java -cp target/docs-service.jar -Dloader.main=inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory \
 *        org.springframework.boot.loader.PropertiesLauncher USER [ROLE,ROLE...] [GROUP,GROUP...]
 */
package inc.yukawa.chain.security.jwt.token.json;

import inc.yukawa.chain.security.jwt.config.JwtSettings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class JsonWebTokenFactory {

    private static final Duration VALIDITY = Duration.ofHours(12);

    private final JwtSettings settings;

    public JsonWebTokenFactory(JwtSettings settings) {
        this.settings = settings;
    }

    public JsonWebAccessToken createAccessToken(String user, Collection<String> roles, Collection<String> groups) {
        Claims claims = Jwts.claims()
                .setSubject(user)
                .setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + VALIDITY.toMillis()));
        claims.put("roles", roles);
        claims.put("groups", groups);
        String token = Jwts.builder().setClaims(claims).signWith(settings.getSignatureAlg(), settings.getSigningKey()).compact();
        return new JsonWebAccessToken(token, claims);
    }

    public static void main(String[] args) {
        Map<String, Map<String, Map<String, Map<String, String>>>> yml = new Yaml().load(
                JsonWebTokenFactory.class.getResourceAsStream("/application.yml"));
        JwtSettings settings = new JwtSettings();
        settings.setSigningKey(yml.get("chain").get("security").get("jwt").get("signingKey"));
        System.out.println(new JsonWebTokenFactory(settings)
                .createAccessToken(args[0], listArg(args, 1), listArg(args, 2)).getToken());
    }

    private static Collection<String> listArg(String[] args, int i) {
        return args.length > i ? Arrays.asList(args[i].split(",")) : Collections.emptyList();
    }
}
