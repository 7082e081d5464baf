/*
 * Helpers for admin mobile HTTP handlers: reading the first value of a query parameter, and
 * checking a JWT carried inside a JSON token response. validateSigned parses that response,
 * rejects an error status, then hands its data field to validateToken, which verifies it with
 * HMAC-SHA256 under the configured secret and requires the configured issuer.
 */
package admin.nett.server.st.request.base.ext;

import admin.nett.server.st.AdConfig;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;
import java.util.Map;

import nett.server.st.game.exception.GLoginException;
import nett.server.st.util.Utilities;

import org.json.JSONObject;

public abstract class BaseAdminMobileHttpRequest extends BaseAdmin4HttpRequest
{
	protected String getParams(Map<String, List<String>> mess, String paraName) throws Exception
	{
		// An empty map fails here before any lookup; otherwise a missing name or an empty value
		// list also throws.
		if (mess.size() <= 0) throw new Exception("Params is empty!");
		else if (mess.get(paraName) != null && mess.get(paraName).size() > 0)
		{
			// Only the first value counts when a parameter is repeated.
			return mess.get(paraName).get(0);
		} else
			throw new Exception("Params is " + paraName + " wrong! " + mess);
	}

	/**
	 * Returns true whenever parsing and verification succeed; any failure surfaces as an
	 * exception, and key is only written to the debug log.
	 */
	public boolean validateSigned(String tokenData, String key) throws Exception
	{
		JSONObject jO = Utilities.parseJSON(tokenData);
		if (jO.getInt(STATUS_CODE) == isERROR)
			throw new Exception("Token isERROR, " + jO.getString(MSG_KEY));

		String jwtData = jO.getString(DATA_KEY);
		DecodedJWT jwt = validateToken(jwtData);
		log.debug("keyJwt: " + jwt.getKeyId() + " = " + "keyServer: " + key);
		return true;
	}

	public DecodedJWT validateToken(String token) throws GLoginException
	{
		try
		{
			Algorithm algorithm = Algorithm.HMAC256(AdConfig.SECRET_KEY_JWT);
			// acceptExpiresAt grants a leeway in seconds past the token's expiry, and any verify
			// failure is rethrown as GLoginException carrying the original message.
			JWTVerifier verifier = JWT.require(algorithm).withIssuer(AdConfig.ISSUSER)
					.acceptExpiresAt(AdConfig.ACCEPT_EXPIRE_AT).build();
			return verifier.verify(token);
		} catch (Exception e)
		{
			throw new GLoginException(e.getMessage());
		}

	}

}
