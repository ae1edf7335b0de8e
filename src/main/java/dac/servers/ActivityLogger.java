/*
 * Writes activity records to database 14 and deletes old ones. The logger registers with the data
 * server and handles each database action in one of two ways: a change to setup record 21 trims
 * the activity log, and a ShadowBlender action becomes one record per changed field. Internal
 * reads, deletes and writes go through the DataServer with the server's own client id. Each record
 * write first reads setup record 21, and a zero or unreadable value there suppresses it. The
 * public log methods and logParameterChange let other server code write records directly;
 * logParameterChange maps three-character parameter names to attribute codes. retrieved repeats
 * the retention pruning.
 */
package dac.servers;

import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.util.Calendar;
import java.util.HashMap;

public class ActivityLogger implements DatabaseActionListener, RetrievalTimeListener
{
	private final DataServer dataServer;
	private final SecurityServer securityServer;
	/**
	 * Client id the server uses for its own setup reads, deletes and record writes; dbAction
	 * ignores every event while it is null.
	 */
	private final RemoteClientId clientId;
	private static final int HOPPERNUM = 12;
	/**
	 * Maps parameter names to activity attribute codes; filled once by the constructor and read
	 * only through findAttributeForParam.
	 */
	private HashMap<String, Short> attrMap = new HashMap<String, Short>();

	ActivityLogger(SecurityServer securityServer, DataServer dataServer)
	{
		this.securityServer = securityServer;
		this.dataServer = dataServer;
		clientId = securityServer.getServerClient();
		initParamAttrMap(attrMap);
		// Registration is the last step, so every field and the attribute map are ready before the
		// first callback can arrive.
		dataServer.addDatabaseActionListener(this);
	}

	@Override
	public void dbAction(DatabaseActionEvent e)
	{
		if (clientId != null)
			databaseActionPerformed(e.getDatabaseAction());
	}

	private void databaseActionPerformed(DatabaseAction dbAction)
	{
		// Database 7 is read with SetupKey records, and id 21 is the activity-log setting, read
		// here as a day count. The cast to SetupKey is reached only after the code check passes,
		// because && short-circuits.
		if (dbAction.getDatabaseCode() == 7 &&
		        ((SetupKey)dbAction.getKey()).getId() == 21)
		{
			int maxDays = ((SetupData)dbAction.getData()).getInt();
			long startShiftMillis = 0;
			final Calendar now = Calendar.getInstance();
			final long timeNow = now.getTimeInMillis();
			// Subtracting the elapsed hours, minutes, seconds and milliseconds gives local
			// midnight today; at 14:30:15.250 that is 52,215,250 ms before now. Each product stays
			// below 86,400,000, so int arithmetic does not overflow.
			final long startDayMillis = timeNow - ((now.get(Calendar.HOUR_OF_DAY)*60*60*1000) +
			                                       (now.get(Calendar.MINUTE)*60*1000) +
			                                       (now.get(Calendar.SECOND)*1000) +
			                                       now.get(Calendar.MILLISECOND));
			SetupKey setupKey = new SetupKey();
			SetupData setupData = new SetupData();
			// Setup record 5 holds the shift start in minutes after midnight, so 360 gives
			// 21,600,000 ms, or 06:00; if the read fails the shift starts at midnight.
			setupKey.setId(5);
			if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData,
			        false) == 0)
				startShiftMillis = setupData.getL() * 60 * 1000;
			// determine the start of the next shift
			long retentionDate = 0;
			// With a 06:00 shift, a call at 14:30 gives 06:00 tomorrow and a call at 03:00 gives
			// 06:00 today.
			if (timeNow < startDayMillis + startShiftMillis)
				retentionDate = startDayMillis + startShiftMillis;
			else
				retentionDate = startDayMillis + startShiftMillis + 24*60*60*1000;
			// delete all activity records older than maxDays
			if ( maxDays != -1 && maxDays != 0 )
			{
				// Both -1 and 0 turn pruning off. The session gives a cursor over database 14
				// starting at the first record; each record older than the cutoff is deleted
				// through the plain client id and the cursor then advances. The walk stops at the
				// first error or at the first record not older than the cutoff, so only the
				// leading run of old records is removed.
				SessionId sessionId = dataServer.openSession(clientId, 14);
				ActivityKey activityKey = new ActivityKey();
				ActivityData activityData = new ActivityData();
				int errorCode = dataServer.processRequest(sessionId, 14, DatabaseMethod.FIRST,
				        activityKey, activityData, false);
				long currentRecordTime = activityKey.getTime();

				// Subtracting one day from the next shift start gives the start of the current
				// shift, and maxDays more days gives the cutoff: with the 06:00 example and
				// maxDays 30, records stamped before 06:00 thirty days ago go. The 24L keeps the
				// day product in long arithmetic.
				while (errorCode == 0 &&
				        currentRecordTime < retentionDate - (24 * 60 * 60 * 1000) - (maxDays * 24L * 60 * 60 * 1000))
				{
					dataServer.processRequest(clientId, 14, DatabaseMethod.DELETE, activityKey,
					        activityData, false);
					errorCode = dataServer.processRequest(sessionId, 14, DatabaseMethod.GET_NEXT,
					        activityKey, activityData, false);
					currentRecordTime = activityKey.getTime();
				}
				dataServer.closeSession(sessionId);
			}
		}
		else if (dbAction.getDatabaseCode() == Database.SHADOWBLENDER)
		{
			// Each updated field of the blender yields at most one record, except fields 1 and 2,
			// which yield one record per flagged hopper.
			ShadowBlender shadowBlender = (ShadowBlender)dbAction.getData();
			BlenderData blenderData = new BlenderData();
			String user = 1 + blenderData.getTagValue(2).trim();
			for (int i = 0; i < shadowBlender.getUpdatedFieldCount(); i++)
			{
				// The switch compares the whole entry, so it only matches entries whose upper 16
				// bits are zero.
				switch (shadowBlender.getUpdatedField(i))
				{
					// Fields 5, 14, 15, 16 and 17 always log with factory code 3; fields 15, 16
					// and 17 are stored under attributes 4000, 5000 and 6000.
					case 5:
						logProperty(shadowBlender.getId(), (short)5, (short)3, shadowBlender.getSoftwareType(),
						        user);
						break;
					case 11:
						// The compare result picks the factory code: below zero logs 1, above zero
						// logs 2, and zero logs nothing. Fields 7 and 9 follow the same rule.
						if (shadowBlender.getCompareVoltage() < 0)
							logProperty(shadowBlender.getId(), (short)11, (short)1, shadowBlender
							        .getVoltage(), user);
						else if (shadowBlender.getCompareVoltage() > 0)
							logProperty(shadowBlender.getId(), (short)11, (short)2, shadowBlender
							        .getVoltage(), user);
						break;
					case 7:
						if (shadowBlender.getCompareSteadyRate() < 0)
							logProperty(shadowBlender.getId(), (short)7, (short)1,
							        shadowBlender.getSteadyRate(), user);
						else if (shadowBlender.getCompareSteadyRate() > 0)
							logProperty(shadowBlender.getId(), (short)7, (short)2,
							        shadowBlender.getSteadyRate(), user);
						break;
					case 9:
						if (shadowBlender.getCompareThroughput() < 0)
							logProperty(shadowBlender.getId(), (short)9, (short)1,
							        shadowBlender.getThruput(), user);
						else if (shadowBlender.getCompareThroughput() > 0)
							logProperty(shadowBlender.getId(), (short)9, (short)2,
							        shadowBlender.getThruput(), user);
						break;
					case 6:
						// Alarm changes go through logAlarm, which supplies its own user string
						// and codes.
						logAlarm(shadowBlender.getAlarm(), shadowBlender.getId());
						break;
					case 15:
						logProperty(shadowBlender.getId(),
						        (short)4000, (short)3,
						        shadowBlender.getRequestedRecipeNumber(), user);
						break;
					case 16:
						logProperty(shadowBlender.getId(), (short)5000,
						        (short)3, shadowBlender.getOperatorNum(), user);
						break;
					case 17:
						logProperty(shadowBlender.getId(), (short)6000,
								(short)3, shadowBlender.getWorkOrdNum(), user);
						break;
					case 14:
						logProperty(shadowBlender.getId(), (short)14,
								(short)3, shadowBlender.getParamValue(), user);
						break;
					case 12:
						// Weight units 0, 1, 2 and 4 map to values 10000 to 10003; any other unit
						// logs nothing.
						if (shadowBlender.getWeightUnits() == 0)
							logProperty(shadowBlender.getId(),
							        (short)12, (short)3, 10000L, user);
						else if (shadowBlender.getWeightUnits() == 1)
							logProperty(shadowBlender.getId(),
							        (short)12, (short)3, 10001L, user);
						else if (shadowBlender.getWeightUnits() == 2)
							logProperty(shadowBlender.getId(),
							        (short)12, (short)3, 10002L, user);
						else if (shadowBlender.getWeightUnits() == 4)
							logProperty(shadowBlender.getId(),
							        (short)12, (short)3, 10003L, user);
						break;
				}
				// Each entry packs the field number in the low 16 bits and a hopper bit mask in
				// the high 16 bits: 0x00050002 gives field 2 with mask 5, so hoppers 0 and 2 are
				// logged.
				int updatedField = shadowBlender.getUpdatedField(i) & 0xFFFF;
				int updateValue = (shadowBlender.getUpdatedField(i) >>> 16) & 0xFFFF;
				if (updatedField == 2 && updateValue != 0)
				{
					// The software type bounds the hopper index; each set mask bit j logs that
					// hopper's type code under attribute 28 + j.
					for (int j = 0; j < shadowBlender.getSoftwareType(); j++)
					{
						if ((updateValue & (1 << j)) > 0)
						{
							// The value 10014 stays when the hopper type matches none of the
							// cases.
							long hoppercode = 10014L;
							// Only software type 4 gives colour hoppers their own code, 10011;
							// other types share 10010 for colour and additive.
							if (shadowBlender.getSoftwareType() == 4)
							{
								switch (shadowBlender.getHopperType(j))
								{
									case REGRIND:
										hoppercode = 10008L;
										break;
									case NATURAL:
										hoppercode = 10009L;
										break;
									case COLOR:
										hoppercode = 10011L;
										break;
									case ADDITIVE:
										hoppercode = 10010L;
										break;
									default:
										break;
								}
							}
							else
							{
								switch (shadowBlender.getHopperType(j))
								{
									case REGRIND:
										hoppercode = 10008L;
										break;
									case NATURAL:
										hoppercode = 10009L;
										break;
									case COLOR:
									case ADDITIVE:
										hoppercode = 10010L;
										break;
									default:
										break;
								}
							}
							logProperty(shadowBlender.getId(), (short)(28 + j),
							        (short)3, hoppercode, user);
						}
					}
				}
				else if (updatedField == 1 && updateValue != 0)
				{
					// Field 1 logs each flagged hopper's batch setting under attribute 16 + j;
					// with software type 4, hopper 1 is skipped.
					for (int j = 0; j < shadowBlender.getSoftwareType(); j++)
					{
						if ((updateValue & (1 << j)) > 0)
						{
							if (!(j == 1 && shadowBlender.getSoftwareType() == 4))
							{
								long batchValue = shadowBlender.getHopperSetting(j);
								int factor = shadowBlender.getXtSetting(j) == 0 ? 1 : shadowBlender.getXtSetting(j);
								double percent = batchValue / factor;
								logProperty(shadowBlender.getId(), (short)(16 + j),
								        (short)3, batchValue, user);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Property records use event source 0 and type 1; the caller picks the attribute, factory code
	 * and value.
	 */
	private void logProperty(short equipNum, short paramCode, short factoryCode, long value, String user)
	{
		log(clientId, (short)0, (short)1, equipNum, paramCode, factoryCode,
		        value, user);
	}

	/**
	 * Alarm records carry the string "3" as their user and use type 0.
	 */
	private void logAlarm(int alarm, short equipNum)
	{
		final String code = Short.toString((short)3);
		// With bit 7 set, value 10012 is written only if a low seven bit is also set, so 0x85 logs
		// and 0x80 does not. An alarm of 0 logs 10013. Any other word is looked up by
		// ActivityData.getAlarmAttr and logged with activity 18 only for a positive attribute.
		if ((alarm & 0x80) == 128)
		{
			if ((alarm & 127) > 0)
				log(clientId, (short)0, (short)0, equipNum,
				        (short)15, (short)19, 10012L,
				        code);
		}
		else if (alarm == 0)
		{
			log(clientId, (short)0, (short)0, equipNum, (short)15,
			        (short)19, 10013L, code);
		}
		else
		{
			short event = ActivityData.getAlarmAttr(alarm);
			if (event > 0)
				log(clientId, (short)0, (short)0, equipNum, event,
				        (short)18, 10007L, code);
		}
	}

	/**
	 * Method to log PC activity for a blender parameter or hopper setting.
	 *
	 * @param clientId clientId of remote client
	 * @param attribute attribute code of the changed setting
	 * @param blenderNumber equipment number the logged value belongs to
	 * @param value new value of the setting
	 */
	public synchronized void log(RemoteClientId clientId, int attribute, short blenderNumber, long value)
	{
		// see if user is logged in
		if (clientId == null)
			return;

		// get activity log enabled setup parameter
		SetupKey setupKey = new SetupKey(21);
		// Setup record 21 is read on every call, and a failed read or a zero value means nothing
		// is written. The same record is the day count used by retention pruning, so any nonzero
		// count also turns logging on.
		SetupData setupData = new SetupData();
		int error = dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData,
		        false);
		int enabled = 0;
		if (error == 0)
			enabled = setupData.getInt();

		// see if activity log is enabled
		if (enabled != 0)
		{
			ActivityKey activityKey = new ActivityKey();
			ActivityData activityData = new ActivityData();

			activityKey.setTime(System.currentTimeMillis());
			activityKey.setSource((short)1);
			activityKey.setType((short)1);

			// The user field is the string "2", followed by a space and the user's name when
			// security is enabled.
			String name = Short.toString((short)2);
			if (securityServer.isSecurityEnabled())
				name += " " + securityServer.getUserName(clientId);
			activityData.setUser(name);
			activityData.setParty(blenderNumber);

			// Attributes 1000 to 1011 map to 16 to 27, and 2000 to 2011 map to 28 to 39, the same
			// ranges dbAction uses for hoppers; 1003 becomes 19. The values 4000, 5000 and 6000
			// pass through unchanged, 7000 becomes 9, and anything else becomes 0.
			short activityAttribute = 0;
			if (attribute >= 1000 && attribute < 1012)
				activityAttribute = (short)(attribute - 1000 + 16);
			else if (attribute >= 2000 && attribute < 2012)
				activityAttribute = (short)(attribute - 2000 + 28);
			else if (attribute == 4000)
				activityAttribute = 4000;
			else if (attribute == 5000)
				activityAttribute = 5000;
			else if (attribute == 6000)
				activityAttribute = 6000;
			else if (attribute == 7000)
				activityAttribute = 9;

			activityData.setAttribute(activityAttribute);
			activityData.setActivity((short)3);

			// For hopper attributes the value is a type number: 1, 2 and 3 become 10008, 10009 and
			// 10010, and any other value sets no new value.
			if ((attribute >= 2000 && attribute < 2012))
			{
				if (value == 1)
					activityData.setNewValue(10008L);
				else if (value == 2)
					activityData.setNewValue(10009L);
				else if (value == 3)
					activityData.setNewValue(10010L);
			}
			else
				activityData.setNewValue(value);

			// The write passes postAction true, unlike the internal reads and deletes, which pass
			// false.
			dataServer.processRequest(clientId, 14, DatabaseMethod.WRITE, activityKey, activityData,
			        true);
		}
	}

	/**
	 * Writes one record with every field given by the caller, after the same setup record 21
	 * check. Unlike the other overload, it has no early return for a null client id.
	 */
	public synchronized void log(RemoteClientId clientId, short eventSource, short type, short equipNum,
	        short attrCode, short activity, long value, String u)
	{
		// get activity log enabled setup parameter
		SetupKey setupKey = new SetupKey(21);
		SetupData setupData = new SetupData();
		int error = dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData,
		        false);
		int enabled = 0;
		if (error == 0)
			enabled = setupData.getInt();

		// see if activity log is enabled
		if (enabled != 0)
		{
			// build key/data structs for Activity database records

			// Key structure
			ActivityKey activityKey = new ActivityKey();
			activityKey.setTime(System.currentTimeMillis());
			activityKey.setSource(eventSource);
			activityKey.setType(type);

			// Data structure
			ActivityData activityData = new ActivityData();
			activityData.setParty(equipNum);
			activityData.setAttribute(attrCode);
			activityData.setActivity(activity);
			activityData.setNewValue(value);
			activityData.setUser(u);

			dataServer.processRequest(clientId, 14, DatabaseMethod.WRITE, activityKey, activityData,
			        true);
		}
	}

	/**
	 * Method to log entries to the Activity database
	 */
	synchronized void logParameterChange(RemoteClientId clientId, short equip, String parameter,
	        int value)
	{
		// Builds the same "2"-prefixed user string as the first log overload, then logs source 1,
		// type 1 and activity 3 under the parameter's mapped attribute.
		String name = Short.toString((short)2);
		if (securityServer.isSecurityEnabled())
			name += " " + securityServer.getUserName(clientId);
		log(clientId, (short)1, (short)1, equip, findAttributeForParam(parameter),
		        (short)3, value, name);
	}

	private short findAttributeForParam(String param)
	{
		// A name absent from the map gives attribute 0 instead of failing.
		Short code = (Short)attrMap.get(param);
		return (null == code) ? 0 : code.shortValue();
	}

	private void initParamAttrMap(HashMap<String, Short> map)
	{
		// Clearing first leaves only these entries; codes rise by one, in the order put, from 101
		// for FLG to 334 for XOD.
		map.clear();
		map.put("FLG", (short)101);
		map.put("MIX", (short)102);
		map.put("FCV", (short)103);
		map.put("DTI", (short)104);
		map.put("KDF", (short)105);
		map.put("WDF", (short)106);
		map.put("BER", (short)107);
		map.put("ROC", (short)108);
		map.put("ROV", (short)109);
		map.put("RHL", (short)110);
		map.put("FUL", (short)111);
		map.put("MAX", (short)112);
		map.put("TH", (short)113);
		map.put("TL", (short)114);
		map.put("PRT", (short)115);
		map.put("DLY", (short)116);
		map.put("PRC", (short)117);
		map.put("STL", (short)118);
		map.put("LCL", (short)119);
		map.put("LCH", (short)120);
		map.put("LCF", (short)121);
		map.put("LCZ", (short)122);
		map.put("DS1", (short)123);
		map.put("DS2", (short)124);
		map.put("XCV", (short)125);
		map.put("XRC", (short)126);
		map.put("TCV", (short)127);
		map.put("TRC", (short)128);
		map.put("XTP", (short)129);
		map.put("MPO", (short)130);
		map.put("SCR", (short)131);
		map.put("XAL", (short)132);
		map.put("1TY", (short)133);
		map.put("1CS", (short)134);
		map.put("1AL", (short)135);
		map.put("1XT", (short)136);
		map.put("1SE", (short)137);
		map.put("1WT", (short)138);
		map.put("1TI", (short)139);
		map.put("1MI", (short)140);
		map.put("1NC", (short)141);
		map.put("1PT", (short)142);
		map.put("1RP", (short)143);
		map.put("1RD", (short)144);
		map.put("1LA", (short)145);
		map.put("1PO", (short)146);
		map.put("2TY", (short)147);
		map.put("2CS", (short)148);
		map.put("2AL", (short)149);
		map.put("2XT", (short)150);
		map.put("2SE", (short)151);
		map.put("2WT", (short)152);
		map.put("2TI", (short)153);
		map.put("2MI", (short)154);
		map.put("2NC", (short)155);
		map.put("2PT", (short)156);
		map.put("2RP", (short)157);
		map.put("2RD", (short)158);
		map.put("2LA", (short)159);
		map.put("2PO", (short)160);
		map.put("3TY", (short)161);
		map.put("3CS", (short)162);
		map.put("3AL", (short)163);
		map.put("3XT", (short)164);
		map.put("3SE", (short)165);
		map.put("3WT", (short)166);
		map.put("3TI", (short)167);
		map.put("3MI", (short)168);
		map.put("3NC", (short)169);
		map.put("3PT", (short)170);
		map.put("3RP", (short)171);
		map.put("3RD", (short)172);
		map.put("3LA", (short)173);
		map.put("3PO", (short)174);
		map.put("4TY", (short)175);
		map.put("4CS", (short)176);
		map.put("4AL", (short)177);
		map.put("4XT", (short)178);
		map.put("4SE", (short)179);
		map.put("4WT", (short)180);
		map.put("4TI", (short)181);
		map.put("4MI", (short)182);
		map.put("4NC", (short)183);
		map.put("4PT", (short)184);
		map.put("4RP", (short)185);
		map.put("4RD", (short)186);
		map.put("4LA", (short)187);
		map.put("4PO", (short)188);
		map.put("5TY", (short)189);
		map.put("5CS", (short)190);
		map.put("5AL", (short)191);
		map.put("5XT", (short)192);
		map.put("5SE", (short)193);
		map.put("5WT", (short)194);
		map.put("5TI", (short)195);
		map.put("5MI", (short)196);
		map.put("5NC", (short)197);
		map.put("5PT", (short)198);
		map.put("5RP", (short)199);
		map.put("5RD", (short)200);
		map.put("5LA", (short)201);
		map.put("5PO", (short)202);
		map.put("6TY", (short)203);
		map.put("6CS", (short)204);
		map.put("6AL", (short)205);
		map.put("6XT", (short)206);
		map.put("6SE", (short)207);
		map.put("6WT", (short)208);
		map.put("6TI", (short)209);
		map.put("6MI", (short)210);
		map.put("6NC", (short)211);
		map.put("6PT", (short)212);
		map.put("6RP", (short)213);
		map.put("6RD", (short)214);
		map.put("6LA", (short)215);
		map.put("6PO", (short)216);
		map.put("7TY", (short)217);
		map.put("7CS", (short)218);
		map.put("7AL", (short)219);
		map.put("7XT", (short)220);
		map.put("7SE", (short)221);
		map.put("7WT", (short)222);
		map.put("7TI", (short)223);
		map.put("7MI", (short)224);
		map.put("7NC", (short)225);
		map.put("7PT", (short)226);
		map.put("7RP", (short)227);
		map.put("7RD", (short)228);
		map.put("7LA", (short)229);
		map.put("7PO", (short)230);
		map.put("8TY", (short)231);
		map.put("8CS", (short)232);
		map.put("8AL", (short)233);
		map.put("8XT", (short)234);
		map.put("8SE", (short)235);
		map.put("8WT", (short)236);
		map.put("8TI", (short)237);
		map.put("8MI", (short)238);
		map.put("8NC", (short)239);
		map.put("8PT", (short)240);
		map.put("8RP", (short)241);
		map.put("8RD", (short)242);
		map.put("8LA", (short)243);
		map.put("8PO", (short)244);
		map.put("9TY", (short)245);
		map.put("9CS", (short)246);
		map.put("9AL", (short)247);
		map.put("9XT", (short)248);
		map.put("9SE", (short)249);
		map.put("9WT", (short)250);
		map.put("9TI", (short)251);
		map.put("9MI", (short)252);
		map.put("9NC", (short)253);
		map.put("9PT", (short)254);
		map.put("9RP", (short)255);
		map.put("9RD", (short)256);
		map.put("9LA", (short)257);
		map.put("9PO", (short)258);
		map.put("ATY", (short)259);
		map.put("ACS", (short)260);
		map.put("AAL", (short)261);
		map.put("AXT", (short)262);
		map.put("ASE", (short)263);
		map.put("AWT", (short)264);
		map.put("ATI", (short)265);
		map.put("AMI", (short)266);
		map.put("ANC", (short)267);
		map.put("APT", (short)268);
		map.put("ARP", (short)269);
		map.put("ARD", (short)270);
		map.put("ALA", (short)271);
		map.put("APO", (short)272);
		map.put("BTY", (short)273);
		map.put("BCS", (short)274);
		map.put("BAL", (short)275);
		map.put("BXT", (short)276);
		map.put("BSE", (short)277);
		map.put("BWT", (short)278);
		map.put("BTI", (short)279);
		map.put("BMI", (short)280);
		map.put("BNC", (short)281);
		map.put("BPT", (short)282);
		map.put("BRP", (short)283);
		map.put("BRD", (short)284);
		map.put("BLA", (short)285);
		map.put("BPO", (short)286);
		map.put("CTY", (short)287);
		map.put("CCS", (short)288);
		map.put("CAL", (short)289);
		map.put("CXT", (short)290);
		map.put("CSE", (short)291);
		map.put("CWT", (short)292);
		map.put("CTI", (short)293);
		map.put("CMI", (short)294);
		map.put("CNC", (short)295);
		map.put("CPT", (short)296);
		map.put("CRP", (short)297);
		map.put("CRD", (short)298);
		map.put("CLA", (short)299);
		map.put("CPO", (short)300);
		map.put("RPO", (short)301);
		map.put("NPO", (short)302);
		map.put("RAL", (short)303);
		map.put("NAL", (short)304);
		map.put("RSE", (short)305);
		map.put("RLO", (short)306);
		map.put("LT1", (short)307);
		map.put("LT2", (short)308);
		map.put("RPT", (short)309);
		map.put("NPT", (short)310);
		map.put("RWT", (short)311);
		map.put("RTI", (short)312);
		map.put("NWT", (short)313);
		map.put("NTI", (short)314);
		map.put("RMI", (short)315);
		map.put("NMI", (short)316);
		map.put("RNC", (short)317);
		map.put("NNC", (short)318);
		map.put("RRP", (short)319);
		map.put("NRP", (short)320);
		map.put("RRD", (short)321);
		map.put("NRD", (short)322);
		map.put("RLA", (short)323);
		map.put("NLA", (short)324);
		map.put("XUL", (short)325);
		map.put("BCR", (short)326);
		map.put("JOG", (short)327);
		map.put("CPL", (short)328);
		map.put("PTD", (short)329);
		map.put("MCT", (short)330);
		map.put("DS3", (short)331);
		map.put("LIQ", (short)332);
		map.put("XOF", (short)333);
		map.put("XOD", (short)334);
	}

	public int processRequest(RemoteClientId clientId, int dbCode, DatabaseMethod method, Key key, Data data,
	        boolean postAction)
	{
		// Only setup requests (database 7) from clients holding privilege 0 reach the data server;
		// every other request returns -7 without touching it.
		int errorCode = 0;

		if (dbCode == 7 && securityServer.hasPrivilege(clientId, 0L))
		{
			errorCode = dataServer.processRequest(clientId, dbCode, method, key, data, postAction);
			if (errorCode == 0 && ((SetupKey)key).getId() == 21)
			{
			}
		}
		else
			errorCode = -7;
		return errorCode;
	}

	@Override
	public void retrieved(RetrievalTimeEvent e)
	{
		// Runs the same shift-based retention pruning as a change to setup record 21, but takes
		// the day count from the stored record 21.
		final Calendar now = Calendar.getInstance();
		final long timeNow = now.getTimeInMillis();
		final long startDayMillis = timeNow - ((now.get(Calendar.HOUR_OF_DAY)*60*60*1000) +
		                                       (now.get(Calendar.MINUTE)*60*1000) +
		                                       (now.get(Calendar.SECOND)*1000) +
		                                       now.get(Calendar.MILLISECOND));
		long retentionDate = e.getRetrievalTime();
		SetupKey setupKey = new SetupKey();
		SetupData setupData = new SetupData();
		long startShiftMillis = 0;
		setupKey.setId(5);
		if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData, false) ==
		        0)
			startShiftMillis = setupData.getL() * 60 * 1000;

		int maxDays = 0;
		// The SetupData object is reused; if reading record 21 fails, maxDays stays 0 and no
		// records are deleted.
		setupKey.setId(21);
		if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData, false) ==
		        0)
		{
			maxDays = setupData.getInt();
		}

		// determine the start of the next shift
		if (timeNow < startDayMillis + startShiftMillis)
			retentionDate = startDayMillis + startShiftMillis;
		else
			retentionDate = startDayMillis + startShiftMillis + 24*60*60*1000;

		// delete all activity records older than maxDays
		if ( maxDays != -1 && maxDays != 0 )
		{
			SessionId sessionId = dataServer.openSession(clientId, 14);
			ActivityKey activityKey = new ActivityKey();
			ActivityData activityData = new ActivityData();
			int errorCode = dataServer.processRequest(sessionId, 14, DatabaseMethod.FIRST,
			        activityKey, activityData, false);
			long currentRecordTime = activityKey.getTime();

			// The loop also requires the computed next shift start to equal the event's retrieval
			// time. The test here is at-or-before the cutoff, so a record stamped exactly at the
			// cutoff is deleted too, and the cursor advances with NEXT rather than GET_NEXT.
			while (errorCode == 0 && retentionDate == e.getRetrievalTime() &&
			        retentionDate - (24 * 60 * 60 * 1000) - (maxDays * 24L * 60 * 60 * 1000) >= currentRecordTime)
			{
				dataServer.processRequest(clientId, 14, DatabaseMethod.DELETE, activityKey,
				        activityData, false);
				errorCode = dataServer.processRequest(sessionId, 14, DatabaseMethod.NEXT, activityKey,
				        activityData, false);
				currentRecordTime = activityKey.getTime();
			}
			dataServer.closeSession(sessionId);
		}
	}
}
