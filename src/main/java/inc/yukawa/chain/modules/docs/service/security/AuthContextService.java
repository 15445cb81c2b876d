/*
 * Reads the caller's Authentication from the reactive security context and derives the principal
 * name, roles and groups from it. The Mono methods resolve the context and map it through the
 * synchronous *From helpers, which can also be applied to an Authentication already at hand. Roles
 * come from granted authorities, and groups from a list stored in the details map under a
 * configurable key. With no security context in the subscriber's context, the Mono methods
 * complete empty.
 */
package inc.yukawa.chain.modules.docs.service.security;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple3;
import reactor.util.function.Tuples;

@Service
public class AuthContextService {

    /**
     * Key in the details map that holds the group list; it is "groups" unless the property
     * overrides it.
     */
    @Value("${user.account.details.groupsKey:groups}")
    protected String groupsKey;

    public Mono<Authentication> auth(){
        return ReactiveSecurityContextHolder.getContext()
                .map(SecurityContext::getAuthentication);
    }

    public Mono<String> authPrincipal(){
        // The principal must be a String; any other principal type fails with a ClassCastException
        // when mapped.
        return auth().map(a -> (String) a.getPrincipal());
    }

    public Mono<Map<String, Object>> authDetails(){
        return auth()
                .map(this::authDetailsFrom);
    }

    public Mono<Set<String>> authUserGroups(){
        return auth()
                .map(this::authUserGroupsFrom);
    }

    public Mono<Set<String>> authUserRoles(){
        return auth()
                .map(this::authUserRolesFrom);
    }

    public Mono<Tuple3<String, Set<String>, Set<String>>> callerRolesAndGroups() {
        // The tuple holds the principal, then the roles, then the groups, all taken from the same
        // Authentication.
        return auth().map(a ->
                Tuples.of((String) a.getPrincipal(), authUserRolesFrom(a), authUserGroupsFrom(a)));
    }

    public Map<String, Object> authDetailsFrom(Authentication auth){
        // Details must be a Map when present. Null details yield an empty map, so group lookup
        // finds nothing instead of failing.
        return auth.getDetails() != null ? (Map) auth.getDetails() : new HashMap<>();
    }

    public Set<String> authUserRolesFrom(Authentication auth){
        return auth.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .collect(Collectors.toSet());
    }

    public Set<String> authUserGroupsFrom(Authentication auth){
        // A missing key gives an empty set. The stored collection is copied into a new HashSet, so
        // ["a","a","b"] becomes {a,b} and callers can change the result without affecting the
        // details.
        return new HashSet<>((Collection<String>)
                authDetailsFrom(auth).getOrDefault(groupsKey, Collections.emptyList())
        );
    }


}
