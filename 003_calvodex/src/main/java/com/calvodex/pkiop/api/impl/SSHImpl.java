package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.util.PKILookupUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHImpl implements RESTApiModule {

	public static SSHImpl inst=null;
	private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

	public static SSHImpl getInstance(){
		if(inst == null){
			return new SSHImpl();
		}
		return inst;
	}

    /**
     * Returns null, not an empty list, when the resource has no mappings or the lookup throws;
     * callers treat null as "no existing users".
     */
    public ArrayList getUsersForResource(long res_id) {
    	ArrayList list = null;
		try {
			Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id, QueryConstants.EQUAL);
	    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
	    	if(!dobj.isEmpty()){
				list = new ArrayList();
		    	Iterator itr = dobj.getRows("PKI_SSHResourceToUserMapping");
		    	while(itr.hasNext()) {
		    		Row row = (Row)itr.next();
		    		list.add(row.get("USERNAME"));
		    	}
			}
		}catch (Exception e) {
		}
    	return list;
    }

	@SuppressWarnings("unchecked")
    public void populateUsers(ArrayList users,long res_id) {
    	try {

    		DataObject dobj = new WritableDataObject();
    		// Read once before the loop, so a name repeated in users is queued as a new row for
    		// each occurrence.
    		ArrayList ext_user = getUsersForResource(res_id);
    		boolean isupdate = false;
    		for(int i=0; i<users.size(); i++) {
    			// each entry is "user" or "user,homeDirectory"
    			String user_homepath = (String)users.get(i);
    	    	String[] userhome = user_homepath.split(",");
    	    	String user = userhome[0];

    			Row row = new Row("PKI_SSHResourceToUserMapping");
    			row.set("RESOURCEID", Long.valueOf(res_id));
    		    row.set("USERNAME", user);

				// With more than one comma, as in "bob,/a,b", the length is 3, so no path is
				// stored.
				if(userhome.length == 2) {
					row.set("DIR_PATH", userhome[1]);
				}
    			if(ext_user == null ) {
    				dobj.addRow(row);
					isupdate = true;
    			}
    			else if(!ext_user.contains(user)) {
    				dobj.addRow(row);
					isupdate = true;
    			}
    			else {
    				// already mapped: only fill in a missing directory path
    				Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "USERNAME"), user, QueryConstants.EQUAL);
    	    		criteria = criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), res_id,QueryConstants.EQUAL));
    	    		DataObject udobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping",criteria);
    	    		if(!udobj.isEmpty()) {
						Row urow = udobj.getRow("PKI_SSHResourceToUserMapping");
						// An existing non-empty path is never overwritten; only a null or empty
						// one is filled.
						if(userhome.length == 2 && (urow.get("DIR_PATH") == null || urow.get("DIR_PATH").toString().equals(""))){
							urow.set("DIR_PATH", userhome[1]);
							udobj.updateRow(urow);
							// Path fills are written per user right away, while new rows wait for
							// the single update below.
							PKILookupUtil.getPersistence().update(udobj);
						}
    	    		}
    			}
    		}
    		if(isupdate){
				PKILookupUtil.getPersistence().update(dobj);
			}
    	}
    	catch(Exception ex) {
    		logger.log(Level.FINEST, "Exception in populateUsers : ",ex);
    	}
    }

}
