package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable
{

	private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

	private static String baseUrl = "https://www.digicert.com/services/v2/";

	/**
	 * Enables extra logging, including whole API responses.
	 */
	static boolean debug = false;

	/**
	 * Get the duplicate certificate details from digicert for the stored orders
	 * and store them locally. When the REST API request limit is hit during an
	 * import, the remaining orders are rescheduled for a later run.
	 */
	public void getOrderDuplicates(String key, Criteria dbcriteria, String reciever, boolean exclude_exp_certs, boolean exclude_rev_certs, boolean importOrders)
	{
		if (dbcriteria == null)
		{
			logger.log(Level.INFO, "Fetching the duplicate certificats list DigiCertImpl");
		}

		// Initialised up front so the catch blocks can log it even when no request was made.
		JSONObject response = new JSONObject();
		try
		{
			Criteria criteria = null;
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
			queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
			queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));

			queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]
			{ "AUTO_ID" }, new String[]
			{ "ORDER_AUTO_ID" }, 1));

			// With no criteria, every stored order is fetched and queried.
			if (dbcriteria != null)
			{
				queryImpl.setCriteria(dbcriteria);
			}

			DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
			if (!dobj.isEmpty())
			{
				DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				DateFormat localFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");

				// Rows are copied into a list so the index of the failing order can mark where the
				// rescheduled remainder begins.
				Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
				List<Row> orderRows = new ArrayList<>();
				while (itr.hasNext())
				{
					orderRows.add((Row) itr.next());
				}

				// dobj is shared by all orders, so any change left in it, even by an order that
				// later threw, is written by the next update call.
				for (int idx = 0; idx < orderRows.size(); idx++)
				{
					Row row = orderRows.get(idx);
					String order_id = row.get("ORDER_ID").toString();
					String auto_id = row.get("AUTO_ID").toString();
					if (debug)
					{
						logger.log(Level.INFO, MessageFormat.format("Fetching the duplicate certs list for order: {0} ", order_id));
					}

					try
					{
						String url = baseUrl + "order/certificate/" + order_id + "/duplicate";

						// Each order replaces response, so the outer catch logs only the last one
						// received.
						response = getFromDigiCert(key, url);

						String errorMessage = null;
						boolean apiLimit = false;

						if (response.has("errors"))
						{
							JSONArray errors = response.getJSONArray("errors");
							for (int i = 0; i < errors.length(); i++)
							{
								JSONObject error = errors.getJSONObject(i);
								if (error.has("code"))
								{
									String code = error.getString("code");
									// A single error with this code, in any letter case, is enough
									// to trigger rescheduling.
									if (code.equalsIgnoreCase("request_limit_exceeded"))
									{
										apiLimit = true;
									}
								}

								// message is required. If it is missing, the exception skips this
								// order, even when the limit flag was already raised.
								String message = error.getString("message");
								if (errorMessage == null)
								{
									errorMessage = message;
								}
								else
								{
									errorMessage += "," + message;
								}
							}

							logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getOrderDuplicates: {0} ", errorMessage));

							// Without importOrders a request limit is only logged, and the loop
							// goes on to the next order.
							if (apiLimit && importOrders)
							{
								setApiLimited(true);
								logger.log(Level.INFO, "Error in DigiCertImpl getOrderDuplicates REST API request limit exceeded , trying to fetch duplicates info after few mins");

								// reschedule the current and all remaining orders
								ArrayList<Long> ids = new ArrayList<>();
								// The range starts at idx, not idx + 1, so the order that hit the
								// limit is retried along with every order not yet reached.
								for (int i = idx; i < orderRows.size(); i++)
								{
									Row r = orderRows.get(i);
									ids.add(Long.valueOf(r.get("AUTO_ID").toString()));
								}

								criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), ids.toArray(new Long[0]), 8);

								getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key, dbcriteria, criteria, 3, reciever, exclude_exp_certs, exclude_rev_certs, importOrders, null);

								KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj, 15, TimeUnit.MINUTES, -1);

								// Returning here stops this run. Orders before idx that had
								// certificates were already persisted, and the rest are left to
								// the rescheduled task.
								return;
							}

						}

						else
						{
							if (response.has("certificates"))
							{
								JSONArray certificates = new JSONArray();
								certificates = response.getJSONArray("certificates");
								for (int i = 0; i < certificates.length(); i++)
								{
									JSONObject certObj = certificates.getJSONObject(i);
									String certId = certObj.get("id").toString();
									Long certificate_id = Long.valueOf(certId);
									criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, 0);

									// The match is made against rows already loaded by the join,
									// so a certificate not yet stored gets a new row below.
									Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);

									String thumbprint = "";
									String serial_number = "";
									String common_name = "";
									if (certObj.has("common_name"))
									{
										common_name = certObj.getString("common_name");
									}
									String san = "";
									String server_platform_id = "";
									JSONArray dns_names = new JSONArray();
									if (certObj.has("dns_names"))
									{
										dns_names = certObj.getJSONArray("dns_names");
									}
									for (int k = 0; k < dns_names.length(); k++)
									{
										// Names are comma-joined, so ["a.example","b.example"]
										// becomes "a.example,b.example". An empty array leaves "".
										if (san.equals(""))
										{
											san = dns_names.get(k).toString();
										}
										else
										{
											san += "," + dns_names.get(k).toString();
										}
									}
									if (certObj.has("thumbprint"))
									{
										thumbprint = certObj.getString("thumbprint");
									}
									if (certObj.has("serial_number"))
									{
										serial_number = certObj.getString("serial_number");
									}
									if (certObj.has("server_platform"))
									{
										JSONObject server_platform = certObj.getJSONObject("server_platform");
										server_platform_id = server_platform.get("id").toString();
									}
									String date_created = "";
									if (certObj.has("date_created"))
									{
										date_created = certObj.get("date_created").toString();
										Date utc_date_created = sourceFormat.parse(date_created);
										// Formatting and re-parsing in the JVM zone keeps the
										// instant but drops milliseconds. For example,
										// 14:30:00.750 UTC in a UTC+2 JVM is stored as 16:30:00.0
										// local time.
										Date local_date_created = localFormat.parse(localFormat.format(utc_date_created));
										date_created = new Timestamp(local_date_created.getTime()).toString();
									}
									String csr = null;
									if (certObj.has("csr"))
									{
										csr = certObj.getString("csr");
									}
									String key_size = "";
									String signature_hash = "";
									String digicert_user_id = "";
									if (certObj.has("key_size"))
									{
										key_size = certObj.get("key_size").toString();
									}
									if (certObj.has("user_id"))
									{
										digicert_user_id = certObj.get("user_id").toString();
									}
									if (certObj.has("signature_hash"))
									{
										signature_hash = certObj.getString("signature_hash");
									}

									// status is required. If it is missing, getString throws, and
									// the per-order catch skips the rest of this order.
									String cert_status = certObj.getString("status");
									if (cRow != null)
									{
										String cert_type = cRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();
										// A primary certificate keeps its type. Any other existing
										// row is relabelled duplicate.
										if (!cert_type.equalsIgnoreCase("primary"))
										{
											cRow.set("CERTIFICATE_ISSUANCE_TYPE", "duplicate");
										}

										cRow.set("CERT_STATUS", cert_status);
										cRow.set("COMMON_NAME", common_name);
										cRow.set("CSR_CONTENT", csr);
										cRow.set("DATE_CREATED", date_created);
										cRow.set("DNS_NAMES", san);
										cRow.set("KEY_SIZE", key_size);
										cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
										cRow.set("SERIAL_NUMBER", serial_number);
										cRow.set("SERVER_PLATFORM_ID", server_platform_id);
										cRow.set("SIGNATURE_HASH", signature_hash);
										// An absent user_id leaves an existing row's
										// DIGICERT_USER_ID unchanged instead of clearing it.
										if (!digicert_user_id.equals(""))
										{
											cRow.set("DIGICERT_USER_ID", Long.valueOf(Long.parseLong(digicert_user_id)));
										}
										cRow.set("THUMBPRINT", thumbprint);
										cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
										dobj.updateRow(cRow);
									}

									else
									{

										cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
										cRow.set("CERTIFICATE_ID", certificate_id);
										cRow.set("CERTIFICATE_ISSUANCE_TYPE", "duplicate");
										cRow.set("CERT_STATUS", cert_status);
										cRow.set("COMMON_NAME", common_name);
										cRow.set("CSR_CONTENT", csr);
										cRow.set("DATE_CREATED", date_created);
										cRow.set("DNS_NAMES", san);
										cRow.set("KEY_SIZE", key_size);
										cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
										cRow.set("SERIAL_NUMBER", serial_number);
										cRow.set("SERVER_PLATFORM_ID", server_platform_id);
										cRow.set("SIGNATURE_HASH", signature_hash);
										if (!digicert_user_id.equals(""))
										{
											cRow.set("DIGICERT_USER_ID", Long.valueOf(Long.parseLong(digicert_user_id)));
										}
										cRow.set("THUMBPRINT", thumbprint);
										cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
										dobj.addRow(cRow);
									}
								}

								// The whole shared dobj is written, but only for orders whose
								// response lists certificates.
								PKILookupUtil.getPersistence().update(dobj);
							}
						}

					}
					catch (Exception ex)
					{
						logger.log(Level.INFO, MessageFormat.format("Exception in DigiCertImpl getOrderDuplicates failed to populate order info: {0} ", order_id), ex);
						if (debug)
						{
							logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getOrderDuplicates failed to populate info order response: {0} ", response), ex);
						}
					}
				}

			}
		}

		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception in DigiCertImpl getOrderDuplicates:", ex);
			if (debug)
			{
				logger.log(Level.INFO, MessageFormat.format("response getOrderDuplicates: {0} ", response), ex);
			}
		}

	}

}
