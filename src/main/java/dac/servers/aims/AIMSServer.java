package dac.servers.aims;

import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.Key;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.servers.DataServer;
import dac.servers.G2Server;
import dac.servers.MlanDac;
import dac.servers.SecurityServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Server to facilitate automatic purchase order tracking.
 */
public class AIMSServer implements Runnable {
	/**
	 * Result codes for issued() and placeOrder(). 0 is success; each negative value names the
	 * check or SMTP step that failed.
	 */
	private static final int SUCCESSFULLY_SENT = 0;
	private static final int AIMS_DISABLED = -1;
	private static final int SECURITY_ERROR = -2;
	private static final int DB_ERROR = -4;
	private static final int SEND_ERROR = -6;
	private static final int DATA_ERROR = -7;
	private static final int RCPTTO_ERROR = -8;
	private static final int HELO_ERROR = -9;
	private static final int WELCOME_ERROR = -10;
	private static final int MAILFROM_ERROR = -11;
	/**
	 * Records that have been checked-in, leave the system after 14 days
	 */
	private static final long EXPIRE_DATE = 14 * 24 * 60 * 60 * 1000L;

	/**
	 * Source of the ids that identify shipment verification requests
	 */
	private static final SecureRandom SHIP_ID_RANDOM = new SecureRandom();

	private DataServer dataServer;

	private SecurityServer securityServer;

	private RemoteClientId clientId;

	private AIMSWebServer webServer;

	private int port;

	/**
	 * Gates run() and every client method. It is true only when allowAIMS is set and the stored
	 * setup flag (id 15) is true.
	 */
	private boolean AIMSMode = false; // by default AIMS is not used

	/**
	 * Read only when the mode is derived, in startAIMS() and processRequest(), so it must be set
	 * before those run.
	 */
	public static boolean allowAIMS = false;

	private DongleInfo dInfo;

	/**
	 * Constructor to initialize the AIMS Server. These are set up as a separate thread.
	 * 
	 * @param securityServer The system's Securityserver
	 * @param port server port we listen to
	 */
	public AIMSServer(SecurityServer securityServer, int port) {
		dataServer = MlanDac.getDataServer();
		this.securityServer = securityServer;
		this.port = port;

		dInfo = securityServer.getDongleInfo();
		clientId = MlanDac.get().getServerClient();
	}

	/**
	 * Turns on the AIMS server to monitor the systems material totals (Qty. Of Hand). If a material gets low,
	 * purchase orders automatically get issued.
	 */
	public void startAIMS() {
		// Reads the stored enable flag and submits defaults for the web port, customer name, unit,
		// SMTP host and SMTP port. The results of those ADD requests are ignored.
		SetupKey key = new SetupKey();
		SetupData data = new SetupData();

		// Preloaded with the current mode, which is still false here, so a failed GET stores false
		// as the flag.
		data.setB(AIMSMode);
		key.setId(15); // AIMS enabled flag
		if (dInfo.AIMS) {
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, key, data, false) != 0) {
				dataServer.processRequest(clientId, 7, DatabaseMethod.WRITE, key, data, true);
			}
			AIMSMode = (false || allowAIMS) && data.getB();

			key.setId(8); // AIMS web port
			data.init();
			data.setInt(5003); // default web port
			dataServer.processRequest(clientId, 7, DatabaseMethod.ADD, key, data, true);

			key.setId(10); // AIMS customer name
			data.init();
			data.setS("");
			dataServer.processRequest(clientId, 7, DatabaseMethod.ADD, key, data, true);

			key.setId(11); // AIMS unit of measurement
			data.init();
			data.setInt(0);
			dataServer.processRequest(clientId, 7, DatabaseMethod.ADD, key, data, true);

			key.setId(13); // AIMS SMTP host
			data.init();
			data.setS("localhost");
			dataServer.processRequest(clientId, 7, DatabaseMethod.ADD, key, data, true);

			key.setId(14); // AIMS SMTP port
			data.init();
			data.setInt(25);
			dataServer.processRequest(clientId, 7, DatabaseMethod.ADD, key, data, true);

			if (AIMSMode) {
				startWebServer();
			}
		} else {
			// No AIMS available for this dongle
			data.setB(false);
			// key still holds id 15, so a dongle without the AIMS feature always stores the flag
			// as false.
			dataServer.processRequest(clientId, 7, DatabaseMethod.WRITE, key, data, false);
		}
	}

	private void startWebServer() {
		// Does nothing while the mode is off, so callers need not check it first.
		if (AIMSMode) {
			// Listen on the web port of Setup id 8, which the e-mailed links carry.
			SetupData data = new SetupData();
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, new SetupKey(8), data, false) == 0
					&& data.getInt() > 0) {
				port = data.getInt();
			}
			webServer = new AIMSWebServer(this, port, clientId);
		}
	}

	/**
	 * Shuts down the AIMS server. Also shuts down the AIMS webserver.
	 */
	public void shutDown() {
		if (webServer != null) {
			webServer.shutDown();
			// Clearing the reference makes a second shutDown() a no-op.
			webServer = null;
		}
	}

	/**
	 * The normal AIMS server task. Checks inventory and restocks low products. 1) First get the number of records
	 * to get from the AIMS database. 2) Set up session ID's. 3) Set up arrays to hold records. 4) Populates
	 * arrays with records. 5) Scans through AIMS material database and issues purchase orders as needed 6)
	 * Requests shipment information for acknowledged orders. 7) Scans through AIMS database searching for
	 * received records that have expired and moves them to the history database
	 */
	public void run() {
		// With AIMS off, no scan, email or expiry work is done.
		if (!AIMSMode) {
			return;
		}
		G2Server.out.println(getMsg("Running AIMS") + "...");

		// record states: 0 open, 1 issued, 2 acknowledged, 3 shipped, 4 received
		GeneralMaterialKey matKey = new GeneralMaterialKey();
		GeneralMaterialData matData = new GeneralMaterialData();

		AIMSKey key = new AIMSKey();
		AIMSData data = new AIMSData();

		boolean orderExists = false;
		AIMSKey[] keys;
		AIMSData[] datas;

		SessionId sessionId = null;
		SessionId matSessionId = null;
		byte seqNo = 0;

		try {
			// Get the number of records to get from the aims database
			int recordCount = dataServer.processRequest(clientId, 11, DatabaseMethod.GET_RECORD_COUNT, key,
					data, false);

			// A negative count is an error result, and the pass ends before any session is opened.
			if (recordCount < 0) {
				return;
			} // Bad record count

			// Set up session id's
			sessionId = dataServer.openSession(clientId, 11);
			matSessionId = dataServer.openSession(clientId, 2);

			// The copy loop below relies on the table holding no more than recordCount records
			// during the scan.
			keys = new AIMSKey[recordCount];
			datas = new AIMSData[recordCount];

			// Populate arrays with AIMS database records
			if (dataServer.processRequest(sessionId, 11, DatabaseMethod.FIRST, key, data, false) == 0) {
				int n = 0;
				do {
					// Copies are kept because FIRST and NEXT refill the same key and data objects.
					keys[n] = key.copy();
					datas[n++] = data.copy();
				} while (dataServer.processRequest(sessionId, 11, DatabaseMethod.NEXT, key, data, false) == 0);
			}

			// go to first material record. Go thru each material record and issue POs
			if (dataServer.processRequest(matSessionId, 2, DatabaseMethod.FIRST, matKey, matData, false) == 0) {
				do {
					// Materials with no usage rate are skipped, which also keeps the rate out of
					// the divisions below.
					if (matData.getAveUsageRate() > 0) {
						int purchaseTime = matData.getAdvanceNotice();
						orderExists = false;

						// scan through aims db records and find any open records for the material code we are looking at
						for (int j = 0; j < recordCount; j++) {
							if (matKey.getCode().equals(keys[j].getMatCode())) {
								// Low when QOH divided by the usage rate is within lead time +
								// ship time + advance notice + min stock. Example: 500 / 50 = 10
								// against 3 + 2 + 1 + 5 = 11, so the material is low.
								if (matData.getQoh()
										/ matData.getAveUsageRate() <= ((matData.getLeadTime(0) + matData.getShipTime(0) + purchaseTime) + matData.getMinStockLevel())) {
									// An open record (state 0) already exists for this material,
									// so nothing new is issued.
									if (keys[j].getState() == 0) {
										orderExists = true; // Don't issue another order, there is an open purchase order already
										break;
									} else {
										// Order is for this material, but is not open so consider any other ORDERS to deplete this material.
										long demandAccumulator = matData.getQoh()
												+ (keys[j].getState() != 4 ? datas[j].getQtyOrdered() : 0);
										for (int k = j + 1; k < keys.length; k++) {
											if ((keys[k].getState() != 4)
													&& matKey.getCode().equals(keys[k].getMatCode())) {
												demandAccumulator += datas[k].getQtyOrdered();
											}
											if (matKey.getCode().equals(keys[k].getMatCode())
													&& keys[k].getState() == 0) {
												orderExists = true;
												break;
											}
										}
										if (orderExists) {
											break;
										}

										if (demandAccumulator
												/ matData.getAveUsageRate() <= ((matData.getLeadTime(0) + matData.getShipTime(0) + purchaseTime) + matData.getMinStockLevel())) {
											byte lastId = 0;

											// The new order's sequence number is one above the
											// highest sequence number held by any record for this
											// material.
											for (int k = 0; k < recordCount; k++) {
												byte newId = keys[k].getSeqNo();
												if (matKey.getCode().equals(keys[k].getMatCode())
														&& (lastId < newId)) {
													lastId = newId;
												}
											}

											// the new order gets the next sequence number for this material
											seqNo = (byte) (lastId + 1);
											break;
										} else {
											orderExists = true; // orders already placed cover the demand, don't issue another
											break;
										}
									}
								} else { // No open orders should exist for this MAT, so remove them
									// The material is no longer low, so its open records are
									// deleted. orderExists stops a new record for it on this pass.
									if (keys[j].getState() == 0) {
										dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, keys[j],
												datas[j], true);
										orderExists = true;
									}
								}
							}
						} // finished scanning through each AIMS database record for the current material record

						if (!orderExists) {
							// No open order covers this material. Issue one if it is low.
							if (matData.getQoh()
									/ matData.getAveUsageRate() <= ((matData.getLeadTime(0) + matData.getShipTime(0) + purchaseTime)
											+ matData.getMinStockLevel())) {

								// New records always start in state 0 (open). Issuing them is left
								// to issued().
								key.setState((byte) 0);
								key.setMatCode(matKey.getCode());
								key.setSeqNo(seqNo);

								data.setDate(System.currentTimeMillis(), 0);
								data.setQoh(matData.getQoh(), 0);
								dataServer.processRequest(clientId, 11, DatabaseMethod.ADD, key, data, true);
								// Reset so the next material starts from 0 unless a higher
								// sequence is computed for it.
								seqNo = 0;
							}
						}
					}
				} while (dataServer.processRequest(matSessionId, 2, DatabaseMethod.NEXT, matKey, matData,
						false) == 0);
			}
		} catch (Exception e) {
			G2Server.debug.println("(AIMSServer:run) Error accessing database. AIMS Server failed to scan material database.");
			e.printStackTrace(G2Server.debug);
		} finally {
			// Both sessions are closed even when the scan throws.
			dataServer.closeSession(matSessionId);
			dataServer.closeSession(sessionId);
		}

		String m_smtp_host = "";
		int m_smtp_port = 0;
		String m_hostname = "";
		int m_web_port = 0;
		String m_customer_name = "";
		int m_unit = 0;
		// Any failed settings read clears ready. That skips shipment requests, but expiry of
		// received records still runs.
		boolean ready = true;

		try {
			// Set up to request supplier shipment information from the supplier through email
			SetupKey settings_key = new SetupKey();
			SetupData settings_data = new SetupData();

			settings_key.setId(13); // AIMS SMTP host
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, settings_key,
					settings_data, false) != 0) {
				// Jumps to the catch below, which marks the pass not ready.
				throw new Exception();
			}
			m_smtp_host = settings_data.getS();

			settings_key.setId(14); // AIMS SMTP port
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, settings_key,
					settings_data, false) != 0) {
				throw new Exception();
			}
			m_smtp_port = settings_data.getInt();

			settings_key.setId(10); // AIMS customer name
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, settings_key,
					settings_data, false) != 0) {
				throw new Exception();
			}
			m_customer_name = settings_data.getS();

			settings_key.setId(11); // AIMS unit of measurement
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, settings_key,
					settings_data, false) != 0) {
				throw new Exception();
			}
			m_unit = settings_data.getInt();

			// get the ip address of this server
			m_hostname = getServerIP();

			settings_key.setId(8); // AIMS web port
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, settings_key,
					settings_data, false) != 0) {
				throw new Exception();
			}
			m_web_port = settings_data.getInt();
		} catch (Exception e) {
			ready = false;
		}

		// One timestamp is used for every record in this pass.
		long time = System.currentTimeMillis();
		try {
			AIMSHistoryKey h_key = new AIMSHistoryKey();
			AIMSHistoryData h_data = new AIMSHistoryData();

			DatabaseMethod next = DatabaseMethod.FIRST;

			while (dataServer.processRequest(clientId, 11, next, key, data, false) == 0) {
				next = DatabaseMethod.GET_NEXT;
				if ((key.getState() == 2) && ready) {
					// when scanning through all AIMS database records, check the acknowledged records to see if
					// enough time has lapsed to request supplier shipment information
					if ((time - data.getProjectedShipDate()) >= 0) {
						requestSupplierShipmentInfo(key, data, m_smtp_host, m_smtp_port, m_hostname, m_web_port,
								m_customer_name, m_unit);
					}
				} else if (key.getState() == 4) {
					// Received records older than 14 days (1,209,600,000 ms) are copied to the
					// history table, keyed by received date and material, then deleted.
					if ((time - data.getReceivedDate()) > EXPIRE_DATE) {
						h_key.setDate(data.getReceivedDate());
						h_key.setMatCode(key.getMatCode());
						h_data.copyFrom(data);
						dataServer.processRequest(clientId, 13, DatabaseMethod.ADD, h_key, h_data,
								false);
						dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, key, data, true);
					}
				}
			}
		} catch (Exception e) {
			G2Server.debug.println(
					"(AIMSServer:run) Error accessing database. AIMS Server failed to scan AIMS database for old AIMS records.");
			e.printStackTrace(G2Server.debug);
		}

	}

	// ////////////////////////////////
	// ///AIMS METHODS AVAILABLE TO CLIENTS
	// ////////////////////////////////

	/**
	 * Allows purchase orders to be manually issued for any material & for any reason. Record state is set to
	 * ISSUED. If the AIMS server is off, no orders are sent out
	 * 
	 * @param id Id of the client issuing the request
	 * @param key key of the AIMS record
	 * @param po The purchase order from the AIMS solution
	 * @param supplier Company of the supplier
	 * @param party Person who issued the order
	 * @param email Who this email goes TO
	 * @param comment Comments about the request. Same thing as notes
	 * @param qtyOrdered Amount of mat ordered
	 * @param ackId acknowledgement id stored with the order
	 * @param host Smtp host
	 * @param port SMTP Port
	 * @param returnAddress Who the email comes from
	 * @param body The message. A file in RFC822 format
	 * @return int result from placeOrder request. Returns 0 if everything went ok, otherwise returns the error
	 *         code
	 * @throws IOException
	 */

	public int issued(RemoteClientId id, AIMSKey key, String po, String supplier, String party, String email,
			String comment, long qtyOrdered, int ackId, String host, int port, String returnAddress, byte[] body)
			throws IOException {
		// The email goes out before the database is touched, so a failed send leaves the record
		// unchanged.
		if (!AIMSMode) {
			return AIMS_DISABLED;
		}
		if (!securityServer.hasPrivilege(id, 24L)) {
			return SECURITY_ERROR;
		}

		int error = placeOrder(id, host, port, returnAddress, email, party, body);
		if (error != 0) {
			return error;
		}

		AIMSData data = new AIMSData();

		// get the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.GET, key, data, false) != 0) {
			return DB_ERROR;
		}

		//delete the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, key, data, false) != 0) {
			return DB_ERROR;
		}

		//write a new record
		key.setState((byte) 1);
		data.setComment(comment, 1);
		data.setPO(po);
		data.setParty(party, 1);
		data.setQtyOrdered(qtyOrdered);
		data.setEmail(email);
		data.setReturnAddress(returnAddress);
		data.setSupplier(supplier);
		data.setAckId(ackId);
		data.setDate(System.currentTimeMillis(), 1);
		// Each state keeps its own date, party, comment and QOH snapshot, indexed by the state
		// number.
		data.setQoh(getQoh(key.getMatCode()), 1);

		if (dataServer.processRequest(clientId, 11, DatabaseMethod.ADD, key, data, true) == 0) {
			return SUCCESSFULLY_SENT;
		}
		return DB_ERROR;
	}

	/**
	 * Marks a purchase order as acknowledged, setting the record state to ACK. The record is only updated when
	 * the ack id matches the one stored with the order, so that we are not updating the wrong record.
	 * 
	 * @param id The remote client request
	 * @param key key of the AIMS record
	 * @param party Person who ack'd the order
	 * @param comment Comments about the request
	 * @param type whether or not the customer ack'ed the order
	 * @param projected projected ship date of the order
	 * @param ackId id that must match the one stored with the order
	 * @return boolean true if successful
	 */
	public boolean acknowledge(RemoteClientId id, AIMSKey key, String party, String comment, boolean type,
			long projected, int ackId) {
		if (!AIMSMode) {
			return false;
		}
		if (!securityServer.hasPrivilege(id, 24L)) {
			return false;
		}

		AIMSData data = new AIMSData();

		// get the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.GET, key, data, false) != 0) {
			return false;
		}

		int originalAckId = data.getAckId();
		// Only the holder of the id sent with the order can acknowledge it.
		if (originalAckId == ackId) {
			//delete the old record
			if (dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, key, data, false) != 0) {
				return false;
			}

			// Write an ack'd record
			key.setState((byte) 2);
			data.setParty(party, 2);
			data.setComment(comment, 2);
			data.setDate(System.currentTimeMillis(), 2);
			data.setAckType(type);
			// Reset to -1 once acknowledged.
			data.setAckId(-1);

			data.setProjectedShipDate(projected);
			data.setQoh(getQoh(key.getMatCode()), 2);

			if (dataServer.processRequest(clientId, 11, DatabaseMethod.ADD, key, data, true) == 0) {
				return true;
			}
		}
		// wrong ACK id, this particular record needed to match the ack to see the they are the same person
		return false;
	}

	/**
	 * Marks a purchase order as shipped, setting the record state to SHIPPED. The record is only updated when
	 * the ship id matches the one stored with the order, so that we are not updating the wrong record.
	 * 
	 * @param id The remote client request
	 * @param key key of the AIMS record
	 * @param party Person who shipped the order
	 * @param comment Comments about the request
	 * @param carrier Mode of transportation, ie. UPS, Fedex
	 * @param trackNo Identification number given to monitor shipment
	 * @param shipId id that must match the one stored with the order
	 * @return boolean true if successful
	 */
	public boolean shipped(RemoteClientId id, AIMSKey key, String party, String comment, String carrier,
			int trackNo, int shipId) {
		if (!AIMSMode) {
			return false;
		}
		if (!securityServer.hasPrivilege(id, 24L)) {
			return false;
		}

		AIMSData data = new AIMSData();

		// get the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.GET, key, data, false) != 0) {
			return false;
		}

		int originalShipId = data.getShipId();
		// Only the holder of the ship id from the verification email can mark the order shipped.
		if (originalShipId == shipId) {
			//delete the old record
			if (dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, key, data, false) != 0) {
				return false;
			}

			// Write a shipped record
			key.setState((byte) 3);
			data.setParty(party, 3);
			data.setComment(comment, 3);
			data.setCarrier(carrier);
			data.setTrackNo(trackNo);
			// -1 marks the ship request as done. Random ids never take this value, so the same
			// link cannot match again.
			data.setShipId(-1);
			data.setDate(System.currentTimeMillis(), 3);
			data.setQoh(getQoh(key.getMatCode()), 3);

			if (dataServer.processRequest(clientId, 11, DatabaseMethod.ADD, key, data, true) == 0) {
				return true;
			}
		}
		// wrong ship id, this particular record needed to match the ship id to see the they are the same person
		return false;
	}

	/**
	 * Resets the projected ship date, if the supplier needs to extend their original wait time.
	 * 
	 * @param id The remote client request
	 * @param key key of the AIMS record
	 * @param time new projected ship date
	 * @return boolean true if record was updated
	 */
	boolean resetProjectedShipDate(RemoteClientId id, AIMSKey key, long time) {
		if (!AIMSMode) {
			return false;
		}
		if (!securityServer.hasPrivilege(id, 24L)) {
			return false;
		}

		AIMSData data = new AIMSData();

		// get the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.GET, key, data, false) != 0) {
			return false;
		}

		// The state is unchanged and so is the key, so an in-place UPDATE is enough here.
		data.setProjectedShipDate(time);

		if (dataServer.processRequest(clientId, 11, DatabaseMethod.UPDATE, key, data, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates the AIMS database with the latest information provided by the customer, marking the PO as
	 * received.
	 * 
	 * @param id The remote client request
	 * @param key key of the AIMS record
	 * @param party Who received the order
	 * @param comment Comments about the request
	 * @param qty Quantity received from supplier
	 * @return boolean true if record was updated
	 */
	public boolean recieved(RemoteClientId id, AIMSKey key, String party, String comment, long qty) {
		if (!AIMSMode) {
			return false;
		}
		if (!securityServer.hasPrivilege(id, 24L)) {
			return false;
		}

		AIMSData data = new AIMSData();

		// get the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.GET, key, data, false) != 0) {
			return false;
		}

		//delete the old record
		if (dataServer.processRequest(clientId, 11, DatabaseMethod.DELETE, key, data, true) != 0) {
			return false;
		}

		//add the new record
		key.setState((byte) 4);
		data.setParty(party, 4);
		data.setComment(comment, 4);
		data.setQtyRecieved(qty);
		data.setDate(System.currentTimeMillis(), 4);
		data.setQoh(getQoh(key.getMatCode()), 4);

		if (dataServer.processRequest(clientId, 11, DatabaseMethod.ADD, key, data, true) == 0) {
			return true;
		}
		return false;

	}

	/**
	 * The main workhorse of the purchase order process. This sends purchase orders through the internet via the
	 * users SMTP Server via SMTP protocol. This allows for server - supplier and server - customer
	 * communication to be made emailable.
	 * 
	 * @param id client id of the person who is issuing the order
	 * @param host SMTP host
	 * @param port SMTP port
	 * @param from Address to send FROM
	 * @param to Address email goes TO
	 * @param heloName name sent with the HELO command
	 * @param body The message
	 * @return int Error code if sending fails or 0 if completed successfully
	 * @throws IOException
	 */
	//DEF: email sent through SMTP protocol

	public int placeOrder(RemoteClientId id, String host, int port, String from, String to, String heloName,
			byte[] body) throws IOException {
		if (!AIMSMode) {
			return AIMS_DISABLED;
		}

		if (!securityServer.hasPrivilege(id, 24L)) {
			return SECURITY_ERROR;
		}

		Socket smtpSocket;
		DataOutputStream dos;
		BufferedReader br;
		InetAddress addr;

		addr = InetAddress.getByName(host);
		smtpSocket = new Socket(addr, port);
		// A 10 s read timeout on each reply makes a silent server raise an exception instead of
		// blocking the caller.
		smtpSocket.setSoTimeout(10000);

		dos = new DataOutputStream(smtpSocket.getOutputStream());
		br = new BufferedReader(new InputStreamReader(smtpSocket.getInputStream()));

		try {
			String destCRLF = "\r\n";
			// Only the leading reply code of the final reply line is checked at each step.
			if (!readReply(br).startsWith("220")) {
				return WELCOME_ERROR;
			} // "220" means a code for the server is ready for receiving

			//introduce yourself
			dos.writeBytes("HELO " + heloName + destCRLF);
			if (!readReply(br).startsWith("250")) {
				return HELO_ERROR;
			} // "250" indicates that the requested action is completed

			//the source address
			dos.writeBytes("MAIL FROM: " + from + destCRLF);
			if (!readReply(br).startsWith("250")) {
				return MAILFROM_ERROR;
			}

			//the destination address
			dos.writeBytes("RCPT TO: " + to + destCRLF);
			if (!readReply(br).startsWith("250")) {
				return RCPTTO_ERROR;
			}

			//the actual message

			dos.writeBytes("DATA" + destCRLF);
			if (!readReply(br).startsWith("354")) {
				return DATA_ERROR;
			} // "354" means that server is determined to accept the mail, and gives additional info about how to finish it

			// The body is sent as-is, so it must already be in RFC 822 form with its own header
			// lines.
			dos.write(body, 0, body.length);

			// A line holding only "." ends the DATA section. The 250 reply means the server
			// accepted the message.
			dos.writeBytes(destCRLF + "." + destCRLF);
			if (!readReply(br).startsWith("250")) {
				return SEND_ERROR;
			}

			//the session is closed
			dos.writeBytes("QUIT" + destCRLF);

			return SUCCESSFULLY_SENT;
		} finally {
			// Runs on every return path, including the error codes above.
			dos.close();
			br.close();
			smtpSocket.close();
		}
	}

	// ////////////////
	// ///ACCESS TO DATABASE
	// ////////////////

	/**
	 * Installs a new configuration to the AIMS database. You cannot simply just add a record to the database.
	 * Will only receive requests to change the status of AIMS, hostname, custom name, units, and port nums
	 * 
	 * @param id The clients ID number
	 * @param requestNo What database to access
	 * @param method java interface method that will be invoked. Clients will use this to forward requests to
	 *        this object
	 * @param key The key of the client's request
	 * @param data The data the client used to search for the appropriate record
	 * @param flush whether to flush the database
	 * @return int result code of the data server, or DATA_ERROR if the request is refused
	 */
	public int processRequest(RemoteClientId id, int requestNo, DatabaseMethod method, Key key, Data data,
			boolean flush) {
		// Only setup requests (7) are passed through, and only for clients with privilege 32 on a
		// dongle with AIMS.
		if (requestNo != 7 || !securityServer.hasPrivilege(id, 32L) || !dInfo.AIMS) {
			return DATA_ERROR;
		}

		int result = dataServer.processRequest(clientId, requestNo, method, key, data, flush);
		if (result != 0) { // no good data
			return result;
		}
		// The casts hold because only request 7 gets this far. Any successful request on id 15,
		// reads included, re-derives the mode.
		if (((SetupKey) key).getId() == 15) { // updateAIMS data
			AIMSMode = (false || allowAIMS) && ((SetupData) data).getB();
			// The web server is started once. A running one is left as it is.
			if (webServer == null) {
				startWebServer();
			}
		}
		return result;
	}

	/**
	 * Emails the supplier a request for shipment verification. The message contains the information needed to
	 * identify the order and a link to the shipment form served by this server.
	 * 
	 * @param key AIMS database record
	 * @param data Information about the order
	 * @param host Server's mail server
	 * @param port host port
	 * @param hostname Server's ip address
	 * @param web_port this server's web port
	 * @param customer_name Name of the customer receiving the ACK request
	 * @param unit Desired units of measurement
	 * @return boolean true if the request was successfully sent
	 */
	private boolean requestSupplierShipmentInfo(AIMSKey key, AIMSData data, String host, int port,
			String hostname, int web_port, String customer_name, int unit) {
		// A non-zero ship id means a request is already out, so each order gets one verification
		// email.
		if (data.getShipId() != 0) {
			return false;
		}

		int shipId;
		// 0 means "not requested" and -1 means "shipped", so neither may be used as a new id.
		do {
			shipId = SHIP_ID_RANDOM.nextInt();
		} while (shipId == 0 || shipId == -1);
		data.setShipId(shipId);

		// English formatting gives "1,234.5" style numbers whatever the server locale.
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		double unit_convert_factor = 1.0;
		String unit_name = "";

		// Converts the ordered quantity for display. Example: 10,000 gives 2.205 lbs, 1 kgs, 35.27
		// ozs or 1,000 grs. An unknown unit leaves the factor at 1 with no unit name.
		switch (unit) {
		case 0:
			unit_name = getMsg("lbs");
			unit_convert_factor = .00022046226;
			nf.setMaximumFractionDigits(3);
			break;
		case 1:
			unit_name = getMsg("kgs");
			unit_convert_factor = .0001;
			nf.setMaximumFractionDigits(3);
			break;
		case 2:
			unit_name = getMsg("ozs");
			unit_convert_factor = .0035273961;
			nf.setMaximumFractionDigits(2);
			break;
		case 3:
			unit_name = getMsg("grs");
			unit_convert_factor = .1;
			nf.setMaximumFractionDigits(1);
			break;
		}

		String qty = nf.format(data.getQtyOrdered() * unit_convert_factor);
		StringBuilder request = new StringBuilder(256);

		// message header and body, with a link that carries the order details as query parameters
		request.append(getMsg("Subject: Material Shipment Acknowledgement")).append("\r\n").append(getMsg("To"))
				.append(": ").append(data.getEmail().trim()).append("\r\n").append(getMsg("From"))
				.append(": G2Server<").append(data.getReturnAddress().trim()).append(">\r\n")
				.append(getMsg("PO shipment verification")).append("\r\n\r\n").append(getMsg("Customer"))
				.append("   : ").append(customer_name).append("\r\n").append(getMsg("PO")).append("         : ")
				.append(data.getPO()).append("\r\n").append(getMsg("Material")).append("   : ")
				.append(key.getMatCode()).append("\r\n").append(getMsg("Qty Ordered")).append(": ").append(qty)
				.append(" ").append(unit_name).append("\r\n\r\n")
				.append(getMsg("Click on the following link to verify PO shipment")).append(".\r\n\r\n")
				.append("http://").append(hostname).append(":").append(web_port).append("/ShipmentFormServlet?")
				.append("IP=").append(hostname.replace(' ', '+')).append("&").append("Customer=")
				.append(encodeParam(customer_name)).append("&").append("PO=")
				.append(encodeParam(data.getPO().trim())).append("&").append("MaterialCode=")
				.append(encodeParam(key.getMatCode().trim())).append("&").append("Qty=")
				.append(qty.replace(' ', '+')).append("&").append("Id=")
				.append(String.valueOf(data.getShipId()).replace(' ', '+')).append("&").append("Port=")
				.append(String.valueOf(web_port).replace(' ', '+')).append("&").append("Unit=").append(unit_name)
				.append("&").append("SeqNo=").append(String.valueOf(key.getSeqNo()).replace(' ', '+'));

		try {
			// The HELO name is the party who issued the order (slot 1).
			if (0 != placeOrder(clientId, host.trim(), port, data.getReturnAddress().trim(),
					data.getEmail().trim(), data.getParty(1).trim(),
					request.toString().getBytes(StandardCharsets.UTF_8))) {
				return false;
			}

			// if successfully sent, record the ship id in the database
			data.setShipId(shipId);
			if (dataServer.processRequest(clientId, 11, DatabaseMethod.UPDATE, key, data, false) != 0) {
				G2Server.err.println(
						"(AIMSServer:requestSupplierShipmentInfo) Shipment verification request sent to supplier. Failed to update AIMS database with this information.");
				return false;
			}
		} catch (Exception ex) {
			G2Server.debug.println("(AIMSServer:requestSupplierShipmentInfo)");
			ex.printStackTrace(G2Server.debug);
			return false;
		}

		return true;
	}

	// /////////////////
	// ///UTILITIES
	// /////////////////
	/**
	 * Gets the Quantity of hand from the materials database.
	 * 
	 * @param matCode material code
	 * @return long quantity of that particular material
	 */
	private long getQoh(String matCode) {
		GeneralMaterialKey key = new GeneralMaterialKey(matCode);
		GeneralMaterialData data = new GeneralMaterialData();

		// A missing material gives 0, the same as empty stock.
		if (dataServer.processRequest(clientId, 2, DatabaseMethod.GET, key, data, false) == 0) {
			return data.getQoh();
		}

		return 0;
	}

	/**
	 * Reads one SMTP reply, skipping continuation lines. Returns "" if the connection is closed.
	 */
	private static String readReply(BufferedReader br) throws IOException {
		String line = br.readLine();
		while (line != null && line.length() > 3 && line.charAt(3) == '-') {
			line = br.readLine();
		}
		return line == null ? "" : line;
	}

	/**
	 * Encodes a value for use as a link query parameter.
	 */
	private static String encodeParam(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.replace(' ', '+');
		}
	}

	public String getServerIP() throws UnknownHostException {
		// The link in supplier emails uses whatever address the local host name resolves to.
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Convenience method. Retrieves text from the Server Text file
	 * 
	 * @param text String to get value for
	 * @return String
	 */
	static String getMsg(String text) {
		// Looks up the text in table 29 of the server text file.
		return G2Server.getText((short) 29, text);
	}

}
