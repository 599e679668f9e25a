/*
 * Hands out and checks the web login's captcha. getChallengeForID draws six characters from
 * CHARACTERS with a SecureRandom and keeps them under the captcha id in a map shared across
 * threads. validateResponseForID later takes them out of that map again.
 */
package com.adventnet.passtrix;

import com.octo.captcha.service.CaptchaService;
import com.octo.captcha.service.CaptchaServiceException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The captcha of the web login: each captcha id gets a challenge of six random characters, which
 * the login page shows; the response is checked once, ignoring case, and the challenge is then gone.
 */
public class PMPCaptchaService implements CaptchaService {
    private static final PMPCaptchaService INSTANCE = new PMPCaptchaService();
    /**
     * The alphabet has 32 characters, so six draws give 32^6 = 1,073,741,824 possible challenges.
     */
    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    public static PMPCaptchaService getInstance() {
        return INSTANCE;
    }

    @Override
    public Object getChallengeForID(String id) throws CaptchaServiceException {
        StringBuilder challenge = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            challenge.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        // A second call for the same id replaces the earlier challenge, so only the latest one
        // shown can pass. A null id makes ConcurrentHashMap.put throw NullPointerException.
        challenges.put(id, challenge.toString());
        return challenge.toString();
    }

    @Override
    public Object getChallengeForID(String id, Locale locale) throws CaptchaServiceException {
        return getChallengeForID(id);
    }

    @Override
    public String getQuestionForID(String id) throws CaptchaServiceException {
        return I18NUserUtil.getI18NMsg("jsp.login.captcha.question");
    }

    @Override
    public String getQuestionForID(String id, Locale locale) throws CaptchaServiceException {
        return getQuestionForID(id);
    }

    @Override
    public Boolean validateResponseForID(String id, Object response) throws CaptchaServiceException {
        // The remove makes every challenge single-use: a second validation, a null id or an id
        // never issued all find nothing and throw. A wrong answer also uses the challenge up.
        // Challenges that are never validated stay in the map.
        String challenge = id == null ? null : challenges.remove(id);
        if (challenge == null) {
            throw new CaptchaServiceException("Invalid ID, could not validate unexisting or already validated captcha");
        }
        return response != null && challenge.equalsIgnoreCase(response.toString());
    }
}
