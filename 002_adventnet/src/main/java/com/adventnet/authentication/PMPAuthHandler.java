package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.utils.PasswordGenerator;
import com.zoho.authentication.DefaultAuthHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @see <code> com.zoho.authentication.DefaultAuthHandler</code>
 *
 */
public class PMPAuthHandler extends DefaultAuthHandler {
    
    /**
     * Extending getHashedPassword method of DefaultAuthHandler to hash SHA-512 passwords as digest(password, salt).
     * @see <code>com.zoho.authentication.DefaultAuthHandler.getHashedPassword(String password, String salt, String algorithm)</code>
     * @param password plain password
     * @param salt salt appended to the password before hashing
     * @param algorithm hashing algorithm
     * @return hashed password as string.
     */
    @Override
    public String getHashedPassword(String password, String salt, String algorithm) {
        if ("SHA-512".equalsIgnoreCase(algorithm)) {
            byte[] password_ba = AuthUtil.convertToByteArray(password);
            byte[] salt_ba = AuthUtil.convertToByteArray(salt);
            try {
                MessageDigest msgDigest = MessageDigest.getInstance(algorithm);
                msgDigest.update(password_ba);
                msgDigest.update(salt_ba);
                byte[] cipher = msgDigest.digest();
                return AuthUtil.convertToString(cipher);
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalArgumentException("Invalid algorithm :: "+algorithm, exception);
            }
        } 
        return super.getHashedPassword(password, salt, algorithm);
    }
    
	/**
	 * Overriding generateSalt method of DefaultAuthHandler to generate salt from PMP's PasswordGenerator.
	 * @see <code>{@link PasswordGenerator#generatePassword(int, int, boolean, boolean, int, boolean, boolean)}</code>
	 * @see <code>com.zoho.authentication.DefaultAuthHandler.generateSalt(String algorithm)</code>
	 * @return salt generated
	 */
    @Override
	public String generateSalt(String algorithm) {
		if(("SHA-512").equalsIgnoreCase(algorithm))
		{
	        String salt = PasswordGenerator.generatePassword(15, 15,false,false, 0, false, true);
			return salt;
		}
		return super.generateSalt(algorithm);
	}
}
