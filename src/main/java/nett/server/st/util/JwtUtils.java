/*
 * Builds and checks HMAC-256 signed JSON Web Tokens: generateToken puts the zone name in the
 * subject, the session token in the JWT id and a key id in the header, and validateToken verifies
 * signature, issuer and expiry with a leeway.
 */
package nett.server.st.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

import nett.server.st.game.exception.JwtValidateExpception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtils {
	private static final Logger log = LoggerFactory
			.getLogger(JwtUtils.class);
	public static String generateToken(String zoneName, String keyId, String sessionToken, String secretKeyJWT, String issuserJWT, boolean isAddExpireTime) {
		Algorithm algorithm = Algorithm.HMAC256(secretKeyJWT);
		JWTCreator.Builder builder = JWT.create();
		builder.withSubject(zoneName);
		builder.withIssuer(issuserJWT);
		builder.withKeyId(keyId);
		builder.withJWTId(sessionToken);
		// The expiry equals the signing moment, so such a token passes validateToken only within
		// the acceptExpireAt leeway, in seconds.
		if (isAddExpireTime) builder.withExpiresAt(new Date());	
		String token = builder.sign(algorithm);
		log.debug("JWT token generated for zone: " + zoneName);
		return token;
	}

	public static DecodedJWT validateToken(String zoneName, String token, String secretKeyJWT, String issuserJWT,long acceptExpireAt) throws Exception{
		try {
			Algorithm algorithm = Algorithm.HMAC256(secretKeyJWT);
			JWTVerifier verifier = JWT.require(algorithm)
					.withIssuer(issuserJWT)
					.acceptExpiresAt(acceptExpireAt)
					.build();
			DecodedJWT jwt = verifier.verify(token);
			log.debug("keyId: " + jwt.getKeyId());
			log.debug("jwtZone: " + jwt.getSubject());
			return jwt;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new JwtValidateExpception(e.getMessage());
		}

	}
}
