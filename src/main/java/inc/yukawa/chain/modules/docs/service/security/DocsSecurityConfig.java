/*
 * Builds a stateless WebFlux security chain in which a bearer JWT is the only way to authenticate,
 * and the token is checked when its claims are parsed. The converter does all the checking and the
 * manager only passes its result on. A request with a missing, non-bearer or rejected token
 * therefore proceeds anonymously, and protected paths answer 401.
 */
package inc.yukawa.chain.modules.docs.service.security;

import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenReader;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.HttpStatusServerEntryPoint;

import reactor.core.publisher.Mono;

/**
 * Every request but the download with an access token needs a bearer JWT signed with the JwtSettings' key: its
 * subject becomes the principal, its roles claim the authorities, and its claims the details (groups among them).
 */
@Configuration
public class DocsSecurityConfig {

    private static final String BEARER = "Bearer ";

    @Bean
    public SecurityWebFilterChain docsSecurity(ServerHttpSecurity http, JwtSettings settings) {
        JsonWebTokenReader reader = new JsonWebTokenReader(settings.getSigningKey());
        // The token from the converter is already authenticated, since it is built with
        // authorities, so the manager returns it unchanged.
        AuthenticationWebFilter bearerFilter = new AuthenticationWebFilter((ReactiveAuthenticationManager) Mono::just);
        // A JwtException, such as one from a bad signature or an expired token, yields no
        // authentication rather than an error; other exceptions are not caught.
        bearerFilter.setServerAuthenticationConverter(exchange ->
                Mono.justOrEmpty(exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION))
                        .filter(header -> header.startsWith(BEARER))
                        .map(header -> authentication(reader.parseClaims(header.substring(BEARER.length())).getBody()))
                        .onErrorResume(JwtException.class, e -> Mono.empty()));
        // CSRF, basic, form login and logout are turned off, because no session or cookie carries
        // identity; the entry point answers with a bare 401 status.
        return http.csrf().disable().httpBasic().disable().formLogin().disable().logout().disable()
                .addFilterAt(bearerFilter, SecurityWebFiltersOrder.AUTHENTICATION)
                .exceptionHandling().authenticationEntryPoint(new HttpStatusServerEntryPoint(HttpStatus.UNAUTHORIZED)).and()
                .authorizeExchange()
                .pathMatchers(HttpMethod.GET, "/docs/download/").permitAll()
                .anyExchange().authenticated().and()
                .build();
    }

    private Authentication authentication(Claims claims) {
        // Each role is taken by toString with no prefix added, so a roles claim of ["ADMIN"] gives
        // the single authority ADMIN, and a missing claim gives none.
        List<?> roles = claims.get("roles", List.class);
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(claims.getSubject(), null,
                (roles != null ? roles : Collections.emptyList()).stream()
                        .map(role -> new SimpleGrantedAuthority(role.toString())).collect(Collectors.toList()));
        // Keeping the whole claims map in the details lets other code read claims beyond the
        // subject and roles.
        auth.setDetails(claims);
        return auth;
    }
}
