/*
 * Reports a malicious-file event: pushInfo stops the given timer, maps six file and rule strings
 * by key, and passes them with the inferred caller to a processor resolved once.
 */
package com.zoho.security.eventfw.pojos.event;

import com.zoho.security.eventfw.EventCallerInferrer;
import com.zoho.security.eventfw.EventDataProcessor;
import com.zoho.security.eventfw.ExecutionTimer;
import com.zoho.security.eventfw.config.EventFWConstants;
import com.zoho.security.eventfw.type.EventProcessor;

import java.util.HashMap;
import java.util.Map;

public final class ZSEC_MALICIOUS_FILE_DETECTED{
	
	private static final EventFWConstants.TYPE TYPE = EventFWConstants.TYPE.valueOf("EVENT");
	private static final String NAME = "MALICIOUS_FILE_DETECTED";
	/**
	 * Resolved once, when the class initialises, and then reused by every push.
	 */
	private static final EventProcessor EVENT = EventDataProcessor.getEventProcessor(TYPE, NAME);
	
	
	public static void pushInfo(String FILENAME, String WC_RULE_NAME, String WC_RULE_TYPE, String WC_RULE_CONFIGURATION, String SCANNED_FILENAME, String DTMIMETYPE, ExecutionTimer timer){
		EventDataProcessor.stopRunningTimer(timer);
		// A capacity of 6 becomes a table of 8 with threshold 6, so all six entries fit without
		// resizing; null arguments stay as null values.
		Map<String, Object> dataMap = new HashMap<String, Object>(6);
		dataMap.put("FILENAME", FILENAME);
		dataMap.put("WC_RULE_NAME", WC_RULE_NAME);
		dataMap.put("WC_RULE_TYPE", WC_RULE_TYPE);
		dataMap.put("WC_RULE_CONFIGURATION", WC_RULE_CONFIGURATION);
		dataMap.put("SCANNED_FILENAME", SCANNED_FILENAME);
		dataMap.put("DTMIMETYPE", DTMIMETYPE);
		EventDataProcessor.pushData(EVENT, dataMap, EventCallerInferrer.inferClass(EVENT, NAME, "pushInfo"), timer);
	}
}
