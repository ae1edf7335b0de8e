package com.peldalin.gg.server.reports;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.MessagesLoader;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.G2Record;
import dac.data.GenericData;
import dac.data.LanguageKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SchedReportData;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.CycleByCycleFilter;
import dac.data.filters.GenericFilter;
import dac.exceptions.OpenDataBaseException;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.reports.Filter;
import dac.reports.LogicalNode;
import dac.reports.MaterialUsageReportLoader;
import dac.reports.Rdb;
import dac.reports.RdbReportKey;
import dac.reports.ReportData;
import dac.reports.ReportHeader;
import dac.reports.ReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.ReportParameters;
import dac.reports.ReportUtils;
import dac.reports.Reporter;
import dac.reports.TextPadRecord;
import dac.servers.DataServer;
import dac.servers.G2Server;
import dac.servers.MlanDac;
import dac.servers.SBServer;
import dac.util.ReportScheduleUtil;
import dac.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportGenerator {

	private static final String REPORT_FILENAME = "Report";
	private static final int FOOTER_HEIGHT = 30;
	private static MessagesLoader messagesLoader;

	private static ReportHeader buildReportDB(DataServer dataServer, RemoteClientId clientId,
			ReportParameters parameters, String reportDir, String reportName) {

		SessionId sessionId = null;
		try {
			long stopTime = parameters.stopDate;
			long startTime = parameters.startDate;

			if (!parameters.showTime) {
				// Set the start and stop time to the day the start and stop dates are.
				SetupKey key = new SetupKey(SetupKey.END_OF_DAY);
				SetupData data = new SetupData();

				int retCode = dataServer.clientRequest(clientId, 7, DatabaseMethod.GET,
						key, data, false);

				if (retCode != 0) {
					System.err.println("(Report:query) Error getting END OF DAY record");
				} else {
					// Get the end-of-day minute.
					long endOfDayMins = data.getL();

					// Add the minutes to the dates to create the period for the report.
					startTime = parameters.startDate + (endOfDayMins * 60L * 1000L);
					stopTime = parameters.stopDate + (endOfDayMins * 60L * 1000L);
				}
			} else {
				startTime = parameters.startDate + (parameters.startTime * 60L * 1000L);
				stopTime = parameters.stopDate + (parameters.stopTime * 60L * 1000L);
			}

			// Build the report information structure
			ReportHeader reportHeader = new ReportHeader(startTime, stopTime, parameters.reportCode,
					parameters.tagCode, 22, parameters.showPercent);

			// Now create the RDB report database.
			Rdb reportDb = new Rdb(reportDir, reportName, RdbReportKey.class);
			if (reportDb.create(true) == false)
				throw new OpenDataBaseException("Error creating Report" + reportHeader.getDatabaseCode());

			MaterialUsageKey muKey = new MaterialUsageKey(startTime - 1L, null);
			MaterialUsageData muData = new MaterialUsageData();
			RdbReportKey rdbReportKey = new RdbReportKey();
			long totalUsage = 0L;

			StringBuilder tagCheckValues = new StringBuilder(80);

			int[] columnFields = new int[3];
			columnFields[0] = (byte) (parameters.reportCode >>> 16);
			columnFields[1] = (byte) (parameters.reportCode >>> 8);
			columnFields[2] = (byte) parameters.reportCode;

			String[] columnValues = { "                    ", "                    ", "                    " };

			// Cache data to handle duplication in report.
			short lastId = Short.MIN_VALUE;
			String lastButtonValue = null;
			long lastDayValue = Long.MIN_VALUE;

			BlenderKey bKey = new BlenderKey();
			BlenderData bData = new BlenderData();
			Calendar cal = Calendar.getInstance();
			int[] retrievalTimes = null;
			String[] idDesc = getDeviceDescriptions(dataServer, clientId);

			if (columnFields[0] == ReportHeader.RETRIEVALTIME || columnFields[1] == ReportHeader.RETRIEVALTIME
					|| columnFields[2] == ReportHeader.RETRIEVALTIME) {
				if (parameters.retrievalTimes != null)
					retrievalTimes = parameters.retrievalTimes;
			}

			if (!parameters.showTime) {
				// For End of Day we need to set the ending date to one day from the stop time
				// specified
				stopTime = stopTime + G2Constants.ONE_DAY;
			}

			long stop = stopTime;

			// Now compute the start date that will be used to access the MaterialUsageDB.
			// This will be
			// one millisecond prior to the true start time of this report. There will be
			// one record
			// in this database for every change in conditions. For example, the recipe in
			// the blender
			// changes.
			dataServer.clientRequest(clientId, 5, DatabaseMethod.GET_NEXT, muKey, muData, false);

			// Use all criteria.
			cal.setTimeInMillis(muKey.getStartTime());

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			String filterExpr = String.format(
					"year > %1$d OR " +
							"year = %1$d AND (" +
							"month > %2$d OR " +
							"month = %2$d AND (" +
							"day > %3$d OR " +
							"day = %3$d AND (" +
							"hour > %4$d OR " +
							"hour = %4$d AND " +
							"minute >= %5$d" +
							")))",
					year, month, day, hour, minute);

			GenericFilter<MaterialUsageKey, MaterialUsageData> gFilter = new GenericFilter<>(muKey, muData,
					filterExpr, 100);

			muKey.setStartTime(startTime - 1L);
			muKey.setMatCode("");

			QueryResult qResult;
			boolean done = false;

			// From here on qResult.size() will reflect the size of the page we are handling
			qResult = dataServer.multiRequest(clientId, 5, DatabaseMethod.GET_MULTIPLE_RECORDS,
					gFilter);

			long maxStop = Long.MIN_VALUE;
			long minStart = Long.MAX_VALUE;

			while ((qResult.result == 0) && !done && (qResult.size() > 0)) {
				for (G2Record currentRecord : (Iterable<G2Record>) qResult) {
					muKey = (MaterialUsageKey) currentRecord.key;
					muData = (MaterialUsageData) currentRecord.data;
					if (muKey.getStartTime() >= stop) {
						done = true;
						break;
					}

					if (parameters.showTime) {
						minStart = Math.min(minStart, muKey.getStartTime());
						maxStop = Math.max(maxStop, muData.getStopTime());
					}
					short tagType = muKey.getTagType();

					if (tagType == parameters.tagCode) {
						boolean inFilter = true;
						if (parameters.filter != null)
							if (!parameters.filter.satisfies(muKey, muData))
								inFilter = false;

						if (inFilter) {
							// Output required columns.
							for (int c = 0; c < 3; ++c) {
								switch (columnFields[c]) {
									// Button:
									case 0:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
										if (!muData.getTagValue().equals(lastButtonValue)) {
											lastButtonValue = muData.getTagValue();
											columnValues[c] = lastButtonValue;
										}
										break;

									case 7:
										// Blender:
										if (lastId != muKey.getId()) {
											short id = muKey.getId();
											columnValues[c] = String.format("%03d %s", id, idDesc[id]);
											lastId = id;
										}
										break;

									case 8:
										// Day:
										if (lastDayValue != muKey.getStartTime()) {
											cal.setTimeInMillis(muKey.getStartTime());
											columnValues[c] = ReportUtils.processDayTag(retrievalTimes, columnFields,
													cal);
											lastDayValue = muKey.getStartTime();
										}
										break;

									case 9:
										// Retrieval Time:
										if ((retrievalTimes != null) && (retrievalTimes.length != 0)) {
											cal.setTimeInMillis(muKey.getStartTime());
											columnValues[c] = ReportUtils.processRTTag(retrievalTimes, cal);
										}
										break;
								}

								tagCheckValues.append(Util.pad(columnValues[c], 20));
							}
							// Build the report key.
							tagCheckValues.append(muKey.getMatCode());

							// Set the index into the Report DB.
							rdbReportKey.setKey(tagCheckValues.toString());
							tagCheckValues.setLength(0);

							// Add data to the report DB
							long usage = muData.getMatUsage();
							totalUsage += usage;
							rdbReportKey.setMaterialUsage(usage);
							reportDb.append(rdbReportKey);
						}
					}
				}

				if (!done && (qResult.size() >= 100)) {
					// Retrieve the next 100 records
					cal.setTimeInMillis(muKey.getStartTime());

					year = cal.get(Calendar.YEAR);
					month = cal.get(Calendar.MONTH) + 1;
					day = cal.get(Calendar.DAY_OF_MONTH);
					hour = cal.get(Calendar.HOUR_OF_DAY);
					minute = cal.get(Calendar.MINUTE);
					int second = cal.get(Calendar.SECOND);
					int millisecond = cal.get(Calendar.MILLISECOND);
					String matCode = '"' + muKey.getMatCode().trim() + '"';

					filterExpr = String.format(
							"(" +
									"year > %1$d OR " +
									"year = %1$d AND (" +
									"month > %2$d OR " +
									"month = %2$d AND (" +
									"day > %3$d OR " +
									"day = %3$d AND (" +
									"hour > %4$d OR " +
									"hour = %4$d AND (" +
									"minute > %5$d OR " +
									"minute = %5$d AND (" +
									"second > %6$d OR " +
									"second = %6$d AND " +
									"millisecond > %7$d" +
									")))))) OR " +
									"(" +
									"year > %1$d OR " +
									"year = %1$d AND (" +
									"month > %2$d OR " +
									"month = %2$d AND (" +
									"day > %3$d OR " +
									"day = %3$d AND (" +
									"hour > %4$d OR " +
									"hour = %4$d AND (" +
									"minute > %5$d OR " +
									"minute = %5$d AND (" +
									"second > %6$d OR " +
									"second = %6$d AND " +
									"millisecond >= %7$d" +
									"))))) AND " +
									"material > %8$s) OR " +
									"(" +
									"year > %1$d OR " +
									"year = %1$d AND (" +
									"month > %2$d OR " +
									"month = %2$d AND (" +
									"day > %3$d OR " +
									"day = %3$d AND (" +
									"hour > %4$d OR " +
									"hour = %4$d AND (" +
									"minute > %5$d OR " +
									"minute = %5$d AND (" +
									"second > %6$d OR " +
									"second = %6$d AND " +
									"millisecond >= %7$d" +
									"))))) AND " +
									"material = %8$s AND " +
									"blender > %9$d) OR " +
									"(" +
									"year > %1$d OR " +
									"year = %1$d AND (" +
									"month > %2$d OR " +
									"month = %2$d AND (" +
									"day > %3$d OR " +
									"day = %3$d AND (" +
									"hour > %4$d OR " +
									"hour = %4$d AND (" +
									"minute > %5$d OR " +
									"minute = %5$d AND (" +
									"second > %6$d OR " +
									"second = %6$d AND " +
									"millisecond >= %7$d" +
									"))))) AND " +
									"material = %8$s AND " +
									"blender = %9$d AND " +
									"type > %10$d" +
									")",
							year, month, day, hour, minute, second, millisecond,
							matCode, muKey.getId(), muKey.getTagType());

					gFilter = new GenericFilter<>(muKey, muData, filterExpr, 100);

					qResult = dataServer.multiRequest(clientId, 5,
							DatabaseMethod.GET_MULTIPLE_RECORDS, gFilter);
				} else {
					done = true;
				}

			}

			// If current period, incorporate the live data.
			long timeNow = System.currentTimeMillis();

			// Make sure we have a boundary fit to include live data:
			if ((timeNow >= startTime) && (timeNow < stop)) {
				SBServer sbServer = MlanDac.getSBServer();

				sessionId = dataServer.openSession(clientId, 0);
				long[] totals = new long[12];
				String lastButtonValue2 = null;
				short lastId2 = Short.MIN_VALUE;

				dataServer.clientRequest(sessionId, 0, DatabaseMethod.FIRST, bKey, bData, false);
				do {
					// Acquire data from each blender currently on line and online
					if (bData.getState() == DeviceState.ON_LINE) {
						if (bData.getTagValue(parameters.tagCode).trim().length() != 0) {
							// Call into the SB server to get the current totals from each blender in the
							// system.
							if (sbServer.getTotals(bKey.getId(), totals)) {
								// Set the data into the Report DB database
								muKey.setId(bKey.getId());
								muKey.setStartTime(bData.getLogTagTime(parameters.tagCode));
								muKey.setTagType(parameters.tagCode);

								muData.setStopTime(System.currentTimeMillis());
								muData.setTagValue(bData.getTagValue(parameters.tagCode));

								boolean InFilter = true;
								if (parameters.filter != null)
									if (!parameters.filter.satisfies(muKey, muData))
										InFilter = false;

								if (InFilter) {
									if (parameters.showTime) {
										minStart = Math.min(minStart, muKey.getStartTime());
										maxStop = Math.max(maxStop, muData.getStopTime());
									}
									// Process this record for every material in the blender.
									for (int materialIndex = 0; materialIndex < 12; ++materialIndex) {
										// Material code in the blender? Is the current total different than the
										// start total?
										if (bData.getMatCode(materialIndex).trim().length() != 0) {
											if ((totals[materialIndex]
													- bData.getLogTagTotal(parameters.tagCode, materialIndex)) != 0) {
												// Set the data into the MaterialUsageDB database
												muData.setMatUsage((totals[materialIndex]
														- bData.getLogTagTotal(parameters.tagCode, materialIndex)));
												muKey.setMatCode(bData.getMatCode(materialIndex));
												// Output required columns.

												for (int c = 0; c < 3; ++c) {
													switch (columnFields[c]) {
														// Button:
														case 0:
														case 2:
														case 3:
														case 4:
														case 5:
														case 6:
															if (!muData.getTagValue().equals(lastButtonValue2)) {
																lastButtonValue2 = muData.getTagValue();
																columnValues[c] = lastButtonValue2;
															}
															break;

														case 7:
															// Blender:
															if (lastId2 != muKey.getId()) {
																short id = muKey.getId();
																columnValues[c] = String.format("%03d %s", id,
																		idDesc[id]);
																lastId2 = id;
															}
															break;

														case 8:
															// Day:
															if (lastDayValue != muKey.getStartTime()) {
																cal.setTimeInMillis(muKey.getStartTime());
																columnValues[c] = ReportUtils.processDayTag(
																		retrievalTimes, columnFields, cal);
																lastDayValue = muKey.getStartTime();
															}
															break;

														case 9:
															// Retrieval Time:
															if ((retrievalTimes != null)
																	&& (retrievalTimes.length != 0)) {
																cal.setTimeInMillis(muKey.getStartTime());
																columnValues[c] = ReportUtils.processRTTag(
																		retrievalTimes, cal);
															}
															break;
													}

													tagCheckValues
															.append(Util.pad(columnValues[c], 20));
												}
												// Build the report key.
												tagCheckValues.append(muKey.getMatCode());

												// Set the index into the Report DB.
												rdbReportKey.setKey(tagCheckValues.toString());
												tagCheckValues.setLength(0);

												// Add data to the report DB
												long usage = muData.getMatUsage();
												totalUsage += usage;

												rdbReportKey.setMaterialUsage(usage);
												reportDb.append(rdbReportKey);
											}
										}
									}
								}
							}
						}
					}
				} while (dataServer.clientRequest(sessionId, 0, DatabaseMethod.NEXT, bKey,
						bData, false) == 0);
			}

			// Now post process, check, sort, eliminate duplicates, etc.
			reportHeader.setTotal(totalUsage);

			// Sort the key database in the proper order.
			reportDb.sort();

			reportDb.scanForDuplicates();

			ReportUtils.addSubTotals(reportDb);

			// Calculate the percentages
			if (parameters.showPercent) {
				reportDb.percentPass(totalUsage);
			}

			if (parameters.showTime) {
				if (minStart == Long.MAX_VALUE) {

					reportHeader.setStartTime(startTime);
					reportHeader.setStopTime(stopTime);
				} else {
					reportHeader.setStartTime(minStart);
					reportHeader.setStopTime(maxStop);
				}
			}
			return reportHeader;
		} catch (Exception ex) {
			System.err.println("(Report:query)");
			ex.printStackTrace();
			return null;
		} finally {
			dataServer.closeSession(sessionId);
		}
	}

	private static String[] getDeviceDescriptions(DataServer dataServer, RemoteClientId clientId) {
		// Build a collection of devices by id number for
		// easy lookup later.
		int retCode;
		String[] idDesc = new String[(1 << Byte.SIZE)];
		Arrays.fill(idDesc, "");

		BlenderKey bKey = new BlenderKey();
		BlenderData bData = new BlenderData();

		SessionId sessionId = dataServer.openSession(clientId, 0);

		for (retCode = dataServer.clientRequest(sessionId, 0, DatabaseMethod.FIRST, bKey,
				bData, false); retCode == 0; retCode = dataServer.clientRequest(sessionId,
						0, DatabaseMethod.NEXT, bKey, bData, false)) {
			idDesc[bKey.getId()] = bData.getDesc();
		}
		dataServer.closeSession(sessionId);
		return idDesc;
	}

	private static Filter buildFilter(FilterData filterData) {
		// Iterate over the filter data and determine the filter structure.
		int groupLength = 0;

		List<Integer> lengths = new ArrayList<Integer>();

		for (int index = 0; filterData.getLogical(index) != 0; ++index) {
			++groupLength;
			for (; (filterData.getLogical(index) != 0)
					&& (filterData.getConnector(index) == 1); ++index) {
				++groupLength;
			}

			// Add the length of the group.
			lengths.add(groupLength);
			groupLength = 0;
		}

		// Build the filter structure from the lengths.
		LogicalNode[][] filters = new LogicalNode[lengths.size()][];

		for (int index = 0; index < filters.length; ++index) {
			filters[index] = new LogicalNode[lengths.get(index).intValue()];
		}

		int filterOffset = 0;
		for (int group = 0; group < filters.length; ++group) {
			for (int index = 0; index < filters[group].length; ++index) {
				String compareValue = filterData.getValue(filterOffset).trim();
				int logical = filterData.getLogical(filterOffset);
				String fieldName = null;
				Object value = null;
				short field = filterData.getField(filterOffset);
				if (field == 0) {
					fieldName = Filter.ID;
					value = Short.parseShort(compareValue);
				} else if (field == 6) {
					fieldName = Filter.RETRIEVAL_TIME;

					int colon = compareValue.indexOf(':');

					int minutes;
					if (colon < 0)
						minutes = Integer.parseInt(compareValue);
					else
						minutes = Integer.parseInt(compareValue.substring(0, colon)) * 60
								+ Integer.parseInt(compareValue.substring(colon + 1));
					if (minutes >= 1440)
						minutes = minutes % 1440;
					value = minutes;
				} else {
					fieldName = Filter.TAG_VALUE;
					value = compareValue;
				}
				filters[group][index] = new LogicalNode(fieldName, logical, value);
				++filterOffset;
			}
		}

		return new Filter(filters);
	}

	private static short getTagCode(int reportCode) {
		// Computes the tag code from the three packed column limits.
		int tagCode;
		switch (reportCode >>> 16 & 0xFF) {
			case 0:
				tagCode = 1;
				break;
			case 2:
				tagCode = 3;
				break;
			case 3:
				tagCode = 2;
				break;
			case 4:
				tagCode = 5;
				break;
			case 5:
				tagCode = 4;
				break;
			case 6:
				tagCode = 1;
				break;
			case 7:
				tagCode = 1;
				break;
			case 8:
				tagCode = 1;
				break;
			case 9:
				tagCode = 1;
				break;
			default:
				tagCode = 1;
		}

		switch (reportCode >>> 8 & 0xFF) {
			case 2:
				tagCode = 3;
				break;
			case 3:
				tagCode = 2;
				break;
			case 4:
				tagCode = 5;
				break;
			case 5:
				tagCode = 4;
				break;
			case 6:
				tagCode = 1;
				break;
			case 9:
				tagCode = 1;
				break;
		}
		switch (reportCode & 0xFF) {
			case 2:
				tagCode = 3;
				break;
			case 3:
				tagCode = 2;
				break;
			case 4:
				tagCode = 5;
				break;
			case 5:
				tagCode = 4;
				break;
			case 6:
				tagCode = 1;
				break;
			case 9:
				tagCode = 1;
				break;
		}
		return (short) tagCode;
	}

	private static int getNumCols(int reportCode) {
		int numCols = 4;
		if ((reportCode >>> 16 & 0xFF) == 1)
			numCols--;
		if ((reportCode >>> 8 & 0xFF) == 1)
			numCols--;
		if ((reportCode & 0xFF) == 1)
			numCols--;
		return numCols;
	}

	private static int getCriteriaColumnCount(int reportCode) {
		int count = 0;
		if ((reportCode >>> 16 & 0xFF) != 1)
			count++;
		if ((reportCode >>> 8 & 0xFF) != 1)
			count++;
		if ((reportCode & 0xFF) != 1)
			count++;
		return count;
	}

	private static int getPaperSize(DataServer dataServer, RemoteClientId clientId) {
		int paperSize = 0;

		SetupKey key = new SetupKey(SetupKey.PRINT_FORMAT);
		SetupData data = new SetupData();

		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key, data,
				false) == 0) {
			paperSize = data.getInt();
		}

		return paperSize;
	}

	private static String getFontName(DataServer dataServer, RemoteClientId clientId) {
		SetupKey key = new SetupKey(SetupKey.MATUSAGEFONT);
		SetupData data = new SetupData();

		int retCode = dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key,
				data, false);

		String fontName;

		int i = 0;
		if (retCode == 0) {
			i = data.getInt();
		}

		switch (i) {
			case SetupData.TIMESROMAN:
				fontName = "TimesRoman";
				break;
			case SetupData.SANSERIF:
				fontName = "SansSerif";
				break;
			case SetupData.SERIF:
				fontName = "Serif";
				break;
			case SetupData.MONOSPACED:
				fontName = "Monospaced";
				break;
			case SetupData.HELVETICA:
				fontName = "Helvetica";
				break;
			default:
				fontName = "Courier";
				break;
		}
		return fontName;
	}

	private static int getFontSize(DataServer dataServer, RemoteClientId clientId) {
		SetupKey key = new SetupKey(SetupKey.MATUSAGESIZE);
		SetupData data = new SetupData();

		int retCode = dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key,
				data, false);

		int i = 0;
		if (retCode == 0) {
			i = data.getInt();
		}

		int fontSize;
		switch (i) {
			case SetupData.FONT12:
				fontSize = 12;
				break;

			case SetupData.FONT10:
				fontSize = 10;
				break;

			default:
				fontSize = 14;
				break;
		}
		return fontSize;
	}

	private static int getPaperOrientation(DataServer dataServer, RemoteClientId clientId) {
		int orientation = 0;
		SetupKey key = new SetupKey(SetupKey.ORIENTATION);
		SetupData data = new SetupData();

		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key, data,
				false) == 0) {
			orientation = data.getInt();
		}
		return orientation;
	}

	private static int getPaperMargin(DataServer dataServer, RemoteClientId clientId) {
		SetupKey key = new SetupKey(SetupKey.MARGIN);
		SetupData data = new SetupData();

		int retCode = dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key,
				data, false);

		int i = 0;
		if (retCode == 0) {
			i = data.getInt();
		}

		int paperMargins;
		switch (i) {
			case SetupData.THREEQUATERINCH:
				paperMargins = 54;
				break;

			case SetupData.HALFINCH:
				paperMargins = 36;
				break;

			case SetupData.QUATERINCH:
				paperMargins = 18;
				break;

			default:
				paperMargins = 72;
				break;
		}

		return paperMargins;
	}

	private static int getDateFormat(DataServer dataServer, RemoteClientId clientId) {
		int dateFormat = 0;
		SetupKey key = new SetupKey(SetupKey.DATE_FORMAT);
		SetupData data = new SetupData();

		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key, data,
				false) == 0) {
			dateFormat = data.getInt();
		}
		return dateFormat;
	}

	private static int getTimeFormat(DataServer dataServer, RemoteClientId clientId) {
		int timeFormat = 0;
		SetupKey key = new SetupKey(SetupKey.TIME_FORMAT);
		SetupData data = new SetupData();

		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key, data,
				false) == 0) {
			timeFormat = data.getInt();
		}

		return timeFormat;
	}

	private static int getWeightUnits(DataServer dataServer, RemoteClientId clientId) {
		int weightUnits = 0;
		SetupKey key = new SetupKey(SetupKey.WEIGHT_UNIT);
		SetupData data = new SetupData();

		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, key, data,
				false) == 0) {
			weightUnits = data.getInt();
		}

		return weightUnits;
	}

	/**
	 * Writes the built report to a text or CSV file on disk.
	 */
	private static void saveToFile(Reporter<RdbReportKey, ReportData> rptGen, File dest, SchedReportData repData,
			int reportCode, long periodStart, long periodStop) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("cannot create directory: " + parent);
		int fmt = repData.getReportFormat();
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(dest))) {
			if (fmt == SchedReportData.FMT_CSV || fmt == SchedReportData.FMT_CSV_HEADERS) {
				boolean includeHeaders = fmt == SchedReportData.FMT_CSV_HEADERS;
				if (!exportCsvReport(bw, rptGen, reportCode, repData, periodStart, periodStop,
						includeHeaders))
					throw new IOException("CSV export failed");
			} else {
				if (!rptGen.exportReport(bw, fmt == SchedReportData.FMT_DEFAULT))
					throw new IOException("text export failed");
			}
		}
		if (!dest.exists() || dest.length() == 0L)
			throw new IOException("output file empty: " + dest.getAbsolutePath());
	}

	private static String extensionForFormat(int reportFormat) {
		return reportFormat == SchedReportData.FMT_CSV || reportFormat == SchedReportData.FMT_CSV_HEADERS
				? ".csv"
				: ".txt";
	}

	private static File buildOutputFile(SchedReportData repData, long runTime) throws IOException {
		String basePath = repData.resolveOutputFile().getPath();
		String ext = extensionForFormat(repData.getReportFormat());
		String stamp;
		if (repData.getReportDest() == SchedReportData.DEST_TS_FILE) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
			stamp = fmt.format(new Date(runTime));
			int dot = basePath.lastIndexOf('.');
			if (dot < 0)
				basePath = basePath + stamp + ext;
			else
				basePath = basePath.substring(0, dot) + stamp + ext;
		} else if (!basePath.toLowerCase().endsWith(ext)) {
			int dot = basePath.lastIndexOf('.');
			basePath = dot > 0 ? basePath.substring(0, dot) + ext : basePath + ext;
		}
		return new File(basePath);
	}

	private static String limitFieldName(int field) {
		switch (field) {
			case 0:
				return "DumpAll";
			case 2:
				return "WorkOrder";
			case 3:
				return "Operator";
			case 4:
				return "Line";
			case 5:
				return "LineRecipe";
			case 6:
				return "Recipe";
			case 7:
				return "Blender";
			case 8:
				return "Day";
			case 9:
				return "RetrievalTime";
			default:
				return "Limit";
		}
	}

	/** Header row for table-style cycle-by-cycle CSV export. */
	private static String buildCycleCsvHeader() {
		StringBuilder header = new StringBuilder();
		header.append("Date,Time,Cycle #,Cycle Time");
		for (int j = 1; j <= 12; ++j) {
			header.append(",Name ").append(j);
			header.append(",Type ").append(j);
			header.append(",Setting ").append(j);
			header.append(",Total ").append(j);
		}
		return header.toString();
	}

	/**
	 * Exports the built report as CSV, one row per report line.
	 * <p>
	 * Uses {@link Util#csvEscape} on the limit columns, material names and amounts so commas and
	 * quotes do not shift data.
	 *
	 * @param reportCode packed limit/column codes
	 */
	private static boolean exportCsvReport(BufferedWriter bw,
			Reporter<RdbReportKey, ReportData> rptGen, int reportCode, SchedReportData repData,
			long periodStart, long periodStop, boolean includeHeaders) throws IOException {
		int limitColumns = getCriteriaColumnCount(reportCode);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (includeHeaders) {
			StringBuilder header = new StringBuilder();
			header.append("PeriodStart,PeriodStop");
			int[] limits = {
					reportCode >>> 16 & 0xFF,
					reportCode >>> 8 & 0xFF,
					reportCode & 0xFF
			};
			for (int i = 0; i < 3; i++) {
				if (limits[i] == 1)
					continue;
				header.append(',').append(limitFieldName(limits[i]));
			}
			header.append(",MaterialCode,Amount");
			bw.write(header.toString());
			bw.newLine();
		}

		ReportLoader loader = rptGen.getReportLoader();
		G2Record pageObject = loader.createRecord();
		String[] carryCriteria = new String[limitColumns];
		String lastMaterialSignature = null;
		TextPadRecord line = loader.getNextRecord(pageObject);
		while (line != null) {
			FixedWidthRow row = parseFixedWidthRow(line.getNonFormattedRecord(),
					limitColumns);
			for (int i = 0; i < limitColumns; i++) {
				if (row.criteria[i] != null && !row.criteria[i].isEmpty())
					carryCriteria[i] = row.criteria[i];
				else
					row.criteria[i] = carryCriteria[i] != null ? carryCriteria[i] : "";
			}
			String materialSignature = buildRowSignature(row.criteria, row.materialCode);
			if (shouldSkipCsvRow(row, materialSignature, lastMaterialSignature)) {
				line = loader.nextRecord(pageObject);
				continue;
			}
			StringBuilder csv = new StringBuilder();
			csv.append(sdf.format(new Date(periodStart))).append(',');
			csv.append(sdf.format(new Date(periodStop)));
			for (int i = 0; i < limitColumns; i++) {
				csv.append(',').append(Util.csvEscape(row.criteria[i]));
			}
			csv.append(',').append(Util.csvEscape(row.materialCode));
			csv.append(',').append(Util.csvEscape(row.amount));
			bw.write(csv.toString());
			bw.newLine();
			if (!isZeroAmount(row.amount))
				lastMaterialSignature = materialSignature;
			line = loader.nextRecord(pageObject);
		}
		return true;
	}

	/**
	 * Skips zero rows: zero usage plus repeated criteria+material, or zero usage with no
	 * material. Non-zero usage is always exported.
	 */
	private static boolean shouldSkipCsvRow(FixedWidthRow row, String materialSignature,
			String lastMaterialSignature) {
		if (!isZeroAmount(row.amount))
			return false;
		if (row.materialCode == null || row.materialCode.isEmpty())
			return true;
		return lastMaterialSignature != null && materialSignature.equals(lastMaterialSignature);
	}

	/** Parsed 20-char limit/material/amount columns from the non-formatted report line. */
	private static final class FixedWidthRow {
		final String[] criteria;
		String materialCode;
		String amount;

		FixedWidthRow(int criteriaCount) {
			criteria = new String[criteriaCount];
		}
	}

	private static FixedWidthRow parseFixedWidthRow(String record, int criteriaCount) {
		final int cellWidth = 20;
		FixedWidthRow row = new FixedWidthRow(criteriaCount);
		int offset = 0;
		for (int i = 0; i < criteriaCount; i++) {
			row.criteria[i] = sliceField(record, offset, cellWidth);
			offset += cellWidth;
		}
		row.materialCode = sliceField(record, offset, cellWidth);
		offset += cellWidth;
		row.amount = normalizeAmount(sliceField(record, offset, cellWidth));
		return row;
	}

	/** True when the exported amount is empty or numerically zero. */
	private static boolean isZeroAmount(String amount) {
		String v = normalizeAmount(amount);
		if (v == null || v.isEmpty())
			return true;
		try {
			return Double.parseDouble(v) == 0.0d;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	private static String normalizeAmount(String amount) {
		if (amount == null)
			return null;
		return amount.trim().replace(",", "").trim();
	}

	private static String buildRowSignature(String[] criteria, String materialCode) {
		StringBuilder sig = new StringBuilder();
		if (criteria != null) {
			for (String c : criteria)
				sig.append(normalizeSignatureField(c)).append('\u0001');
		}
		sig.append(normalizeSignatureField(materialCode));
		return sig.toString();
	}

	private static String normalizeSignatureField(String value) {
		if (value == null)
			return "";
		String t = value.trim();
		if (t.isEmpty())
			return "";
		StringBuilder normalized = new StringBuilder(t.length());
		boolean lastWasSpace = false;
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c <= 0x1F || c == ',')
				continue;
			if (Character.isWhitespace(c)) {
				if (!lastWasSpace) {
					normalized.append(' ');
					lastWasSpace = true;
				}
				continue;
			}
			lastWasSpace = false;
			normalized.append(c);
		}
		return normalized.toString();
	}

	private static String sliceField(String record, int offset, int length) {
		if (offset >= record.length())
			return "";
		return record.substring(offset, Math.min(offset + length, record.length())).trim();
	}

	private static short getEndOfDay(DataServer dataServer, RemoteClientId clientId) {
		SetupData data = new SetupData();
		if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET,
				new SetupKey(SetupKey.END_OF_DAY), data, false) == 0)
			return (short) data.getL();
		return 0;
	}

	private static int[] getRetrievalTimes(DataServer dataServer, RemoteClientId clientId) {
		ArrayList<Short> retList = new ArrayList<>();

		SessionId sessionId = dataServer.openSession(clientId, 6);
		try {
			RetrievalTimeKey key = new RetrievalTimeKey();
			RetrievalTimeData data = new RetrievalTimeData();
			for (int result = dataServer.clientRequest(sessionId, 6,
					DatabaseMethod.FIRST, key, data,
					false); result == 0; result = dataServer.clientRequest(
							sessionId, 6,
							DatabaseMethod.NEXT, key, data, false)) {
				if (key.getTime() >= 0 && key.getTime() < 1440)
					retList.add(key.getTime());
			}
		} finally {
			dataServer.closeSession(sessionId);
		}

		// Add the end of day minutes to the list of retrieval time values.
		short endOfDay = getEndOfDay(dataServer, clientId);
		if (endOfDay >= 0 && endOfDay < 1440)
			retList.add(endOfDay);

		Collections.sort(retList);

		int[] times = new int[retList.size()];
		for (int i = 0; i < retList.size(); i++) {
			times[i] = retList.get(i);
		}
		return times;
	}

	private static String getMsg(String message) {
		return messagesLoader.getText(LanguageKey.LG_REPORT, message);
	}

	public static boolean generateMUReport(MessagesLoader messagesLoader, SchedReportData repData) {
		return generateMUReport(messagesLoader, repData, repData.getReportTime());
	}

	/**
	 * Generates a scheduled report. Depending on the limit setting of the report's filter, either a
	 * cycle-by-cycle report or a material usage report is produced.
	 *
	 * @param messagesLoader the messages loader used for report texts
	 * @param repData        the scheduled report information to process
	 * @param timeLong       the time in long that will be used to compute the report period
	 *
	 * @return true if the report was produced correctly. False otherwise,
	 */
	public static boolean generateScheduledReport(MessagesLoader messagesLoader, SchedReportData repData,
			long timeLong) {
		// Fetch the filter and determine the report type.
		FilterKey filtKey = new FilterKey(repData.getFilterKey());
		FilterData filtData = new FilterData();
		DataServer dataServer = MlanDac.getDataServer();
		if (dataServer.clientRequest(MlanDac.get().getServerClient(), 15, DatabaseMethod.GET,
				filtKey, filtData, false) == 0) {
			if (ReportHeader.isCycleReport(filtData.getLimitBy()))
				return generateCycleReport(messagesLoader, repData, timeLong, filtData);
		}
		return generateMUReport(messagesLoader, repData, timeLong);
	}

	/** Offset subtracted from the run time to get the inclusive stop of the report period. */
	private static final long INCLUSIVE_STOP_TO_QUERY_STOP_MS = 1000L;

	/**
	 * Writes a cycle-by-cycle CSV log for the machine selected in the filter. One data row is
	 * written per cycle with name, type, setting and total for all twelve material slots.
	 *
	 * @param messagesLoader the messages loader used for report texts
	 * @param repData        the scheduled report definition to process
	 * @param timeLong       the logical end of the report period
	 * @param filterData     the filter whose limit setting selects the machine and whether totals
	 *                       are shown as differences between cycles
	 *
	 * @return true if the report was written, false otherwise
	 */
	public static boolean generateCycleReport(MessagesLoader messagesLoader, SchedReportData repData,
			long timeLong, FilterData filterData) {
		ReportGenerator.messagesLoader = messagesLoader;
		DataServer dataServer = MlanDac.getDataServer();
		RemoteClientId clientId = MlanDac.get().getServerClient();
		short machineId = ReportHeader.getCycleReportMachineId(filterData.getLimitBy());
		boolean showDiffs = ReportHeader.getCycleReportShowDiffs(filterData.getLimitBy());
		if (machineId <= 0) {
			G2Server.err.println("(ReportGenerator) Cycle report has no machine selected");
			return false;
		}
		long periodStop = timeLong - INCLUSIVE_STOP_TO_QUERY_STOP_MS;
		long periodStart = ReportScheduleUtil.computePeriodStart(repData, timeLong,
				ReportScheduleUtil.loadPlantRetrievalMinutes(dataServer, clientId));
		if (periodStart >= periodStop) {
			G2Server.err.println("(ReportGenerator) Invalid cycle report period start="
					+ new Date(periodStart) + " stop=" + new Date(periodStop));
			return false;
		}
		if (repData.getReportDest() == SchedReportData.DEST_PRINTER) {
			G2Server.err.println("(ReportGenerator) Cycle reports must be saved to a file");
			return false;
		}
		List<CycleByCycle> cycles = loadCycleRecords(dataServer, clientId, machineId, periodStart,
				periodStop);
		if (cycles.isEmpty())
			G2Server.out.println("(ReportGenerator) No cycle records for machine " + machineId
					+ " between " + new Date(periodStart) + " and " + new Date(periodStop));
		try {
			File output = buildOutputFile(repData, timeLong);
			exportCycleCsv(output, cycles, showDiffs, repData.getReportFormat() == SchedReportData.FMT_CSV_HEADERS);
			G2Server.out.println("(ReportGenerator) Wrote " + output.getAbsolutePath()
					+ " (" + output.length() + " bytes)");
			return true;
		} catch (IOException | IllegalArgumentException ex) {
			G2Server.err.println("(ReportGenerator) Failed to write cycle report file: "
					+ repData.getFilename() + " — " + ex.getMessage());
			return false;
		}
	}

	private static List<CycleByCycle> loadCycleRecords(DataServer dataServer, RemoteClientId clientId,
			short machineId, long periodStart, long periodStop) {
		List<CycleByCycle> records = new ArrayList<>();
		// Each machine has its own cycle-by-cycle database.
		int dbSelectCode = 124 + machineId - 1;
		CycleByCycle fromCycle = new CycleByCycle();
		fromCycle.setTime(periodStart);
		GenericData toTime = new GenericData(periodStop);
		QueryResult qResult;
		while (true) {
			String filterExpr = Util.getSQLTimeExpr(" > ", fromCycle.getTime()) + " AND "
					+ Util.getSQLTimeExpr(" <= ", toTime.getStopTime());
			CycleByCycleFilter filter = new CycleByCycleFilter(fromCycle, toTime,
					filterExpr, 10000);
			qResult = dataServer.multiRequest(clientId, dbSelectCode,
					DatabaseMethod.GET_MULTIPLE_RECORDS, filter);
			if (qResult.result != 0)
				break;
			for (G2Record rec : (Iterable<G2Record>) qResult)
				records.add(((CycleByCycle) rec.key).copy());
			if (qResult.size() < 10000)
				break;
			G2Record last = (G2Record) qResult.records.get(qResult.size() - 1);
			fromCycle = (CycleByCycle) last.key;
			toTime = (GenericData) last.data;
		}
		return records;
	}

	private static void exportCycleCsv(File dest, List<CycleByCycle> cycles, boolean showDiffs,
			boolean includeHeaders) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("cannot create directory: " + parent);
		SimpleDateFormat dateFmt = new SimpleDateFormat("MM/dd/yyyy");
		SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss");
		try (Writer out = new OutputStreamWriter(
				new FileOutputStream(dest), StandardCharsets.UTF_8)) {
			if (includeHeaders)
				out.write(buildCycleCsvHeader() + System.lineSeparator());
			StringBuilder line = new StringBuilder(128);
			CycleByCycle lastCycle = new CycleByCycle();
			Iterator<CycleByCycle> cycIter = cycles.iterator();
			if (showDiffs && cycIter.hasNext())
				lastCycle.copyFrom(cycIter.next());
			while (cycIter.hasNext()) {
				CycleByCycle cycle = cycIter.next();
				Date when = new Date(cycle.getTime());
				line.append(dateFmt.format(when)).append(',');
				line.append(timeFmt.format(when)).append(',');
				line.append(cycle.getCycles()).append(',');
				line.append(cycle.getCycleTimeSeconds());
				for (int j = 0; j < 12; ++j) {
					MaterialType materialType = cycle.getMatType(j);
					line.append(',');
					line.append(Util.csvEscape(cycle.getMatCode(j).trim())).append(',');
					line.append(materialType.getValue()).append(',');
					if (materialType == MaterialType.NATURAL)
						line.append(cycle.getMatSetting(j) / 1000.0f);
					else
						line.append(cycle.getMatSetting(j) / 10000.0f);
					line.append(',');
					long total = cycle.getTotal(j);
					if (showDiffs)
						total -= lastCycle.getTotal(j);
					line.append(total / 10.0);
				}
				out.write(line.toString() + System.lineSeparator());
				line.setLength(0);
				lastCycle.copyFrom(cycle);
			}
		}
		if (!dest.exists() || dest.length() == 0L)
			throw new IOException("output file empty: " + dest.getAbsolutePath());
	}

	/**
	 * Generates a material usage report for a given scheduled report definition. The period used for
	 * the report is calculated according to the definition with respect to the provided time. The
	 * report is printed or written to a file depending on the report destination.
	 *
	 * @param messagesLoader the messages loader used for report texts
	 * @param repData        the scheduled report information to process
	 * @param timeLong       the time in long that will be used to compute the report period
	 *
	 * @return true if the report was produced correctly. False otherwise,
	 */
	public static boolean generateMUReport(MessagesLoader messagesLoader, SchedReportData repData,
			long timeLong) {
		ReportGenerator.messagesLoader = messagesLoader;
		DataServer dataServer = MlanDac.getDataServer();
		RemoteClientId clientId = MlanDac.get().getServerClient();

		// The query is against one database table
		// (MaterialUsageDB). The database is searched for all
		// records within the computed time period.
		long periodStop = timeLong - INCLUSIVE_STOP_TO_QUERY_STOP_MS;
		long periodStart = ReportScheduleUtil.computePeriodStart(repData, timeLong,
				ReportScheduleUtil.loadPlantRetrievalMinutes(dataServer, clientId));
		if (periodStart >= periodStop) {
			G2Server.err.println("(ReportGenerator) Invalid period start=" + new Date(periodStart)
					+ " stop=" + new Date(periodStop) + " for scheduled report");
			return false;
		}

		// Fetch the filter from the repData and reconstruct the tree for the report generator thread
		// we will work with.
		FilterKey filtKey = new FilterKey(repData.getFilterKey());
		FilterData filtData = new FilterData();
		// No limit in any of the three columns.
		int filterCode = 65793;
		Filter gFilter = null;

		if (dataServer.clientRequest(clientId, 15, DatabaseMethod.GET,
				filtKey, filtData, false) == 0) {
			filterCode = filtData.getLimitBy();
			if (filtData.getLogical(0) != 0)
				gFilter = buildFilter(filtData);
		}

		// Initialize settings with default values.
		MaterialUsageReportLoader.Settings settings = new MaterialUsageReportLoader.Settings();
		settings.numOfCols = getNumCols(filterCode);

		int[] colFields = new int[3];
		colFields[0] = (byte) (filterCode >>> 16);
		colFields[1] = (byte) (filterCode >>> 8);
		colFields[2] = (byte) filterCode;

		// Build a list of retrieval times if needed.
		int[] retrievalTimes = null;
		if (colFields[0] == ReportHeader.RETRIEVALTIME || colFields[1] == ReportHeader.RETRIEVALTIME
				|| colFields[2] == ReportHeader.RETRIEVALTIME) {

			retrievalTimes = getRetrievalTimes(dataServer, clientId);
		}

		settings.reportDir = System.getProperty("java.io.tmpdir");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		settings.reportName = "SReport" + dateFormat.format(new Date());

		// Build the report database
		ReportHeader header = buildReportDB(dataServer, clientId,
				ReportParameters.getBuilder().withStartDate(periodStart).withStopDate(periodStop)
						.withReportCode(filterCode).withTagCode(getTagCode(filterCode)).withFilter(gFilter)
						.withRetrievalTimes(retrievalTimes).withShowPercent(false).withStartTime(0)
						.withStopTime(0).withShowTime(false).withNumColumns(settings.numOfCols).build(),
				settings.reportDir, settings.reportName);
		if (header == null) {
			G2Server.err.println("(ReportGenerator) buildReportDB failed for scheduled report");
			return false;
		}

		MaterialUsageReportLoader materialUsageReportLoader;

		ReportMetrics reportMetrics;

		reportMetrics = getPageMetrics(dataServer, clientId);

		// Setup report loader settings
		settings.showTime = false;
		settings.startTime = 0;
		settings.stopTime = 0;
		settings.start = new Date(periodStart);
		settings.stop = new Date(periodStop);
		settings.dateFormat = getDateFormat(dataServer, clientId);
		settings.timeFormat = getTimeFormat(dataServer, clientId);

		// Initialize units to user setup and save in settings unitAb
		int units = getWeightUnits(dataServer, clientId);

		// We make the default units Pounds
		switch (units) {
			case 1:
				settings.multiplier = 1.0D / (1000.0D * 10.0D);
				settings.unitAb = getMsg("Kilograms");
				break;

			case 2:
				settings.multiplier = 0.0035273961;
				settings.unitAb = getMsg("Ounces");
				break;

			case 3:
				settings.multiplier = 0.1d;
				settings.unitAb = getMsg("Grams");
				break;

			default:
				settings.multiplier = 0.00022046226;
				settings.unitAb = getMsg("Pounds");
				break;
		}

		// Set foot height here.
		reportMetrics.footHeight = FOOTER_HEIGHT;
		try {
			materialUsageReportLoader = new MaterialUsageReportLoader(reportMetrics, settings, header,
					messagesLoader);
		} catch (IllegalStateException ex) {
			G2Server.err.println("(ReportGenerator) " + ex.getMessage());
			return false;
		}

		reportMetrics.headHeight = materialUsageReportLoader.getHeight();

		Reporter<RdbReportKey, ReportData> rptPrinter = new Reporter<>(materialUsageReportLoader, reportMetrics);

		// Print or write to file the report database here.
		if (repData.getReportDest() != SchedReportData.DEST_PRINTER) {
			try {
				File dest = repData.resolveOutputFile();
				String nameErr = Util.invalidFileNameReason(dest.getName());
				if (nameErr != null) {
					G2Server.err.println("(ReportGenerator) Invalid output file name \"" + dest.getName()
							+ "\": " + nameErr);
					rptPrinter.shutDown();
					return false;
				}
				dest = buildOutputFile(repData, timeLong);
				saveToFile(rptPrinter, dest, repData, filterCode, periodStart, periodStop);
				G2Server.out.println("(ReportGenerator) Wrote " + dest.getAbsolutePath()
						+ " (" + dest.length() + " bytes)");
			} catch (IOException | IllegalArgumentException ex) {
				G2Server.err.println("(ReportGenerator) Failed to write report file: "
						+ repData.getFilename() + " — " + ex.getMessage());
				rptPrinter.shutDown();
				return false;
			}
		} else {
			rptPrinter.sendToPrinter(false);
		}

		rptPrinter.shutDown();

		return true;
	}

	private static ReportMetrics getPageMetrics(DataServer dataServer, RemoteClientId clientId) {
		ReportMetrics repSetup = new ReportMetrics();

		int margin = 0;
		switch (getPaperSize(dataServer, clientId)) {
			case SetupData.PFORMAT_A4:
				// A4 size paper
				repSetup.pageWidth = ReportMetrics.A4_WIDTH;
				repSetup.pageHeight = ReportMetrics.A4_HEIGHT;
				break;

			default:
				// Letter size paper
				repSetup.pageWidth = ReportMetrics.LETTER_WIDTH;
				repSetup.pageHeight = ReportMetrics.LETTER_HEIGHT;
				break;
		}
		margin = getPaperMargin(dataServer, clientId);
		repSetup.horzMargin = margin;
		repSetup.vertMargin = margin;

		// Overwrite the current orientation setting and page info.
		if (getPaperOrientation(dataServer, clientId) == SetupData.LANDSCAPE) {
			repSetup.setLandscape();
		}

		repSetup.fontName = getFontName(dataServer, clientId);
		repSetup.fontSize = getFontSize(dataServer, clientId);

		return repSetup;
	}
}
