package com.calvodex.pki.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class AgentUtil {	

    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
    /**
     * Copies every entry of the nested zip and appends newFile only when no entry has that exact
     * name; an existing entry keeps its old content. If an exception is caught, it is logged and
     * the bytes written up to that point are returned.
     */
    private static byte[] modifyInnerZip(byte[] zipData, String newFile, String newContent) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(zipData));
            zos = new ZipOutputStream(baos);

            ZipEntry entry;
            boolean fileExists = false; // Flag to check if the file already exists

            while ((entry = zis.getNextEntry()) != null) {
                // The entry is rebuilt from its name alone, so ZipOutputStream recomputes size and
                // CRC for the copied data.
                zos.putNextEntry(new ZipEntry(entry.getName()));

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                zos.closeEntry();
                zis.closeEntry();
                // This is checked after the copy, so a matching entry is written unchanged rather
                // than replaced.
                if (entry.getName().equals(newFile)) {
                    fileExists = true;
                }
            }
            //write new file if not exists in KMPAgent.zip
            if(!fileExists) {
                zos.putNextEntry(new ZipEntry(newFile));
                zos.write(newContent.getBytes());
                zos.closeEntry();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in modify KMPAgent.zip", ex);
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (zos != null) {
                zos.close();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Rewrites mainZip into "updated.zip" in the working directory, then swaps that file in for
     * the original.
     */
    public void modifyZip(String mainZip, String newFile, String newContent, boolean addInsideKMPAgentZip) throws IOException {
        File tempMainZip = new File("updated.zip");
        byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            zis = new ZipInputStream(new FileInputStream(mainZip));
            zos = new ZipOutputStream(new FileOutputStream(tempMainZip));
            ZipEntry entry;
            boolean nestedZipModified = false;

            while ((entry = zis.getNextEntry()) != null) {
                // Only a top-level entry named exactly "KMPAgent.zip" is treated as the nested
                // archive.
                if (addInsideKMPAgentZip && entry.getName().equals("KMPAgent.zip")) {
                    logger.info("Modifying KMPAgent.Zip");
                    // The nested archive is read fully into memory because modifyInnerZip works on
                    // a byte array.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }

                    byte[] modifiedNestedZip = modifyInnerZip(baos.toByteArray(), newFile, newContent);
                    zos.putNextEntry(new ZipEntry("KMPAgent.zip"));
                    zos.write(modifiedNestedZip);
                    zos.closeEntry();

                    nestedZipModified = true;

                } else {
                    zos.putNextEntry(new ZipEntry(entry.getName()));

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();
                }
                zis.closeEntry();
            }
            // newFile goes at the top level when nesting was not requested, or when no
            // KMPAgent.zip entry was found.
            if(!addInsideKMPAgentZip || !nestedZipModified) {
                zos.putNextEntry(new ZipEntry(newFile));
                zos.write(newContent.getBytes());
                zos.closeEntry();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in modifying ZIp", ex);
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (zos != null) {
                zos.close();
            }
        }

        // The swap happens only after both streams are closed, so the temporary zip is complete
        // when it replaces the original.
        File ogkeyStore = new File(mainZip);
        if (ogkeyStore.delete()) {
            tempMainZip.renameTo(ogkeyStore);
        } else {
            logger.severe("Failed to replace the original ZIP file.");
        }
    }
    
    private void deleteAgentKeyStoreInfo(Long jobId) {
        if (jobId == null) {
            logger.log(Level.FINEST, MessageFormat.format("Keystore/JobId is null for jobId: {0}", jobId));
        }
        try {
            // Removes every PKI_AgentKeyStore row whose JOB_ID matches. Failures are logged and
            // not rethrown.
            Criteria cri = new Criteria(new Column("PKI_AgentKeyStore", "JOB_ID"), jobId, 0);
            PKILookupUtil.getPersistence().delete(cri);
            logger.log(Level.INFO,MessageFormat.format("KeyStore generated fro jobId: {0} has been deleted successfully", jobId));
        } catch (Exception e) {
            logger.log(Level.INFO,
                    MessageFormat.format("Error in deleting keystore from PKI_AGENTKEYSTORE table for jobId: {0}", jobId));
        }
    }

    public JSONObject getAgentJobsQueue(String agentId) {
        JSONObject result = new JSONObject();
        JSONArray jobsList = new JSONArray();
        try {
            // A null or non-numeric agentId throws here, and the method reports Failure.
            Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "AGENT_ID"), Long.parseLong(agentId), 0);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
            sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
            SortColumn sortColumn = new SortColumn("PKI_KMPJobQueue", "START_TIME", false);
            sq.addSortColumn(sortColumn);
            sq.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            JSONObject jobj = null;
            // No rows still gives Success with an empty jobsQueue array.
            if (!dobj.isEmpty()) {
                SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
                for (Iterator itr = dobj.getRows("PKI_KMPJobQueue"); itr.hasNext();) {
                    Row row = (Row) itr.next();
                    jobj = new JSONObject();
                    Object operation = row.get("OPERATION");
                    // Null columns become the string "NA". Times use the shared date-time format.
                    jobj.put("OPERATION", operation != null ? operation.toString() : "NA");
                    Object startTime = row.get("START_TIME");
                    jobj.put("START_TIME", startTime != null ? sdf.format(startTime) : "NA");
                    Object endTime = row.get("END_TIME");
                    jobj.put("END_TIME", endTime != null ? sdf.format(endTime) : "NA");
                    Object userName = row.get("USER_NAME");
                    jobj.put("USER_NAME", userName != null ? userName.toString() : "NA");
                    Object status = row.get("STATUS");
                    jobj.put("STATUS", status != null ? status.toString() : "NA");
                    jobsList.put(jobj);
                }

            }
            result.put("Status", "Success");
            result.put("jobsQueue", jobsList);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getAgentJobsQueue: ", ex);
            result.put("Status", "Failure");
        }
        return result;
    }
}
