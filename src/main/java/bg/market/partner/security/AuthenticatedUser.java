package bg.market.partner.security;

import java.util.UUID;

/**
 * The authenticated caller: id, login name, display name and role.
 */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
}
