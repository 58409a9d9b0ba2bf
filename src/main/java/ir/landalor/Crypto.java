/*
 * Wraps JSON in HS256-signed JWTs and unwraps it from them, keyed with Credentials' code followed
 * by its token. JwtEncoder and JwtDecoder are inner classes that share one Algorithm, so they are
 * made from a Crypto instance, as in new Crypto().new JwtDecoder(jwt).
 */
package ir.landalor;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The JWTs exchanged with the ad server: the JSON is the token's payload, signed with HMAC-SHA256
 * and the shared secret from Credentials.
 */
public final class Crypto implements noProguard {

    private final Algorithm algorithm = Algorithm.HMAC256(Credentials.getCode() + Credentials.getToken());

    public class JwtEncoder {
        private final String json;

        public JwtEncoder(String json) {
            this.json = json;
        }

        public String encode() {
            return JWT.create().withPayload(json).sign(algorithm);
        }
    }

    public class JwtDecoder {
        private final String jwt;

        public JwtDecoder(String jwt) {
            this.jwt = jwt;
        }

        /**
         * @return the JSON the token carries, or null when it does not verify
         */
        public String decode() {
            try {
                // verify checks the signature; getPayload returns the Base64url middle segment,
                // which is decoded here back to the JSON text.
                String payload = JWT.require(algorithm).build().verify(jwt).getPayload();
                return new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
            } catch (JWTVerificationException e) {
                return null;
            }
        }
    }
}
