/*
 * Authenticates HTTP Basic logins against a list of users bound from settings under the sign-in
 * prefix. authenticate walks the list in order, compares the username exactly and the password
 * byte for byte, and for the first match builds an AuthenticatedUser. That user's id is a
 * name-based UUID of the username, so the same username gets the same id on every sign-in and
 * across restarts. The granted authority is ROLE_ plus the role's enum name, the form that the
 * controllers' hasRole checks expect.
 */
package bg.market.partner.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * STAND-IN for the market's sign-in service, which is not part of this service and is not rebuilt
 * here: HTTP Basic against the users given in settings ({@code sign-in.users[n].username},
 * {@code password}, {@code full-name}, {@code role}). The principal is an {@link AuthenticatedUser}
 * with the authority {@code ROLE_<role>}.
 */
@Component
@EnableConfigurationProperties(SignInStandIn.Users.class)
public class SignInStandIn implements AuthenticationProvider {

    private final Users users;

    public SignInStandIn(Users users) {
        this.users = users;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        String username = authentication.getName();
        // String.valueOf turns a null credential into the text null rather than throwing.
        String password = String.valueOf(authentication.getCredentials());
        for (User user : users.getUsers()) {
            // MessageDigest.isEqual checks every byte whatever the position of the first
            // difference. A failed password lets the loop go on, so two entries with the same
            // username and different passwords can each sign in.
            if (user.getUsername().equals(username) && MessageDigest.isEqual(
                    user.getPassword().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
                AuthenticatedUser principal = new AuthenticatedUser(
                        UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)),
                        username, user.getFullName(), user.getRole());
                return new UsernamePasswordAuthenticationToken(principal, null,
                        List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name())));
            }
        }
        // Reached when no entry matches both name and password, including when the list is empty.
        throw new BadCredentialsException("Грешно потребителско име или парола.");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only username and password tokens, as HTTP Basic produces, are handled by this provider.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @ConfigurationProperties(prefix = "sign-in")
    public static class Users {
        private List<User> users = new ArrayList<>();

        public List<User> getUsers() { return users; }
        public void setUsers(List<User> users) { this.users = users; }
    }

    public static class User {
        /**
         * Username and password start non-null, so the equals and getBytes calls above do not meet
         * null for an entry that leaves them out.
         */
        private String username = "";
        private String password = "";
        private String fullName;
        private UserRole role;

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        public String getFullName() { return fullName; }
        public void setFullName(String fullName) { this.fullName = fullName; }
        public UserRole getRole() { return role; }
        public void setRole(UserRole role) { this.role = role; }
    }
}
