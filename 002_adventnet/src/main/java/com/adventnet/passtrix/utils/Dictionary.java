/*
 * Keeps a static in-memory cache of lowercase word sets keyed by dictionary id, shared by all
 * callers through a ConcurrentHashMap. Id 1 is read from a text file under the server's webapps
 * resources folder, other ids except -1 are read from a stream supplied by PasswordPolicyUtil, and
 * raw bytes passed in directly are stored under the fixed id -11. getDictionary loads an id lazily
 * on its first miss and falls back to an empty set, while removeDictionary drops an entry so that
 * the next lookup reloads it.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.passwordpolicy.PasswordPolicyUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dictionary {

	private static Map<Long, Set<String>> dictionaries = new ConcurrentHashMap<>();
	private static Logger logger = Logger.getLogger(Dictionary.class.getName());
    private static Map<Long,String> dictionaryIdName = new HashMap<>();
    /**
     * Holds the path without an extension; the reader appends .txt, so the file actually opened is
     * this path plus .txt.
     */
    private static String dictionaryPath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory() + File.separator + "resources" + File.separator + "dictionary" + File.separator + "default";

    public static String getDefaultDictionaryPath() {
        return dictionaryPath;
    }
    
	public static void loadDictionary(long dictionaryId) {
        loadDictionary(dictionaryId, false);
    }
	
	
	public static void loadDictionary(long dictionaryID, boolean forceLoad) {
		// Without forceLoad, an id that is already cached is not read again, so callers get the
		// existing set.
		if(!forceLoad && dictionaries.containsKey(dictionaryID)) {
			return;
		}
		if(dictionaryID == 1) {
			File dictionaryFile = new File(dictionaryPath);
			if(dictionaryFile.exists() && !dictionaryFile.isDirectory()) {
				logger.log(Level.SEVERE,"Default dictionary is not a valid file");
				return;
			}
			try(FileInputStream fileInputStream = new FileInputStream(dictionaryFile+".txt");BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));) {
				Set<String> words = new HashSet<>();
                long readSize = 0 ;
                // read at most 6 MB of the default dictionary
                long maxAllowedLimit = 6L * 1024 * 1024 ;
				String line;
				while((line = bufferedReader.readLine()) != null ) {
                    // Counts the UTF-8 bytes of each line, excluding line terminators; once the
                    // running total passes 6 MB, reading stops and the words gathered so far are
                    // kept, so the line that crosses the limit is dropped.
                    readSize += line.getBytes("UTF-8").length ;
                    if( readSize > maxAllowedLimit ) {
                    	break;
                    }
					line = line.toLowerCase().trim();
					// Only trimmed words of three or more characters are kept, so "Ab " becomes
					// "ab" and is skipped.
					if(line.length() >= 3) {
						words.add(line);
					}
				}
				// The set is stored only after the whole read succeeds; on an exception nothing is
				// cached, and getDictionary then returns an empty set.
				dictionaries.put(dictionaryID, words);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Error reading default dictionary",e);
			}
		} 
        else if ( dictionaryID != -1 )
        {
            try(ByteArrayInputStream inStream = PasswordPolicyUtil.getDictionaryStream(dictionaryID);BufferedReader reader = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));)
			{
				Set<String> words = new HashSet<>();
				String line ;
				while((line = reader.readLine()) != null)
				{
	    	
					line = line.toLowerCase().trim();
		    	
					// Unlike the default file, these dictionaries keep any non-empty word and have
					// no size cap.
					if(line.length() > 0)
					{				
						words.add(line);
					}
				}
                dictionaries.put(dictionaryID, words);
			}
            catch(IOException e)
            {
	    		logger.log(Level.SEVERE,"Error reading dictionary",e);
			}
            catch (Exception e)
            {
			logger.log(Level.SEVERE,"Error Loading dictionary",e);
			}	
        }
	}
	
	public static void loadDictionary(byte []files)
	{
		try
		{
			// The InputStreamReader has no charset argument, so the bytes are decoded with the
			// platform default charset, not UTF-8.
			try(BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(files)));)
			{
				Set<String> words = new HashSet<>();
				String line ;
				while((line = br.readLine()) != null)
				{
	    	
					line = line.toLowerCase().trim();
		    	
					if(line.length() > 0)
					{				
						words.add(line);
					}
				}
                
                // The fixed id -11 means each call replaces the previously loaded byte dictionary.
                dictionaries.put(-11L, words);
			}
		}catch(Exception e)
        {
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
	}
	
	public static void removeDictionary(long id) 
	{
		dictionaries.remove(id);
	}

    public static Set<String> getDictionary(Long dictID)
    {
    	// A miss triggers one load attempt; the second check catches loads that failed or were
    	// skipped.
    	if(dictionaries.get(dictID) == null) {
    		//try to load from db first time, if not
    		loadDictionary(dictID.longValue());
    			
    	}
    	if(dictionaries.get(dictID) == null) {
    		//error, cant load from db and mem
    		logger.log(Level.SEVERE,"Unable to load dictionary with Id"+dictID);
    		// The empty set is not cached, so every later call for this id tries to load it again.
    		return new HashSet<>();
    	}
        // Returns the cached set object itself, so all callers share the same instance.
        return dictionaries.get(dictID); 
    }
}
