// Part of the stand-in server for local runs and tests: session tokens and the one-time codes it sends.
package stubs.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live sessions by bearer token, and the codes (OTPs, reset codes, temporary passwords) the server
 * makes. A code is printed to the log where the text message would go, and kept for tests.
 */
public final class Sessions {
    public record Session(String token, String profileUuid, String identityUuid, String createdAt) {}

    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public Session open(String profileUuid, String identityUuid) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        Session session = new Session(token, profileUuid, identityUuid, Store.now());
        byToken.put(token, session);
        return session;
    }

    public Session find(String token) {
        return token == null ? null : byToken.get(token);
    }

    public boolean close(String token) {
        return token != null && byToken.remove(token) != null;
    }

    /** Ends every session of a profile except the one with the given token (null: all). */
    public void closeAllFor(String profileUuid, String exceptToken) {
        byToken.values().removeIf(s -> s.profileUuid().equalsIgnoreCase(profileUuid) && !s.token().equals(exceptToken));
    }

    public void clear() {
        byToken.clear();
        lastCodes.clear();
    }

    public boolean isLive(String token) {
        return find(token) != null;
    }

    /** Makes a six-digit code for a recipient, prints it to the log and remembers it. */
    public String issueCode(String recipient, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        lastCodes.put(recipient, code);
        System.out.println("[stub-server] " + purpose + " for " + recipient + ": " + code);
        return code;
    }

    /** The last code made for a recipient, or null. */
    public String lastCode(String recipient) {
        return lastCodes.get(recipient);
    }
}
