package com.calvodex.pkiop.samlsso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests this SP has sent to the IdP and not yet seen answered, by RelayState.
 */
public class SPStateManager {
    private final Map<String, RequestState> states = new ConcurrentHashMap<>();

    public void setRequestState(String relayState, RequestState state) {
        states.put(relayState, state);
    }

    /** The state of the RelayState, which is then forgotten, so each is used once; null when unknown. */
    public RequestState removeRequestState(String relayState) {
        return states.remove(relayState);
    }
}
