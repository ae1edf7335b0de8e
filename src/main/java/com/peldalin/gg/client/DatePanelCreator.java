/*
 * Builds DatePanel objects whose month and weekday labels come from G2Client.getText in message
 * group 25. One factory takes a starting Calendar and one does not, and each call looks the names
 * up again.
 */
package com.peldalin.gg.client;

import dac.awt.DatePanel;
import dac.screens.G2Client;

import java.util.Calendar;

public class DatePanelCreator
{

	public static DatePanel getInstance()
	{
		final String[] months = loadMessages();
		return new DatePanel(months);
	}

	public static DatePanel getInstance(final Calendar time)
	{
		final String[] months = loadMessages();
		return new DatePanel(time, months);
	}

	// Month names followed by day abbreviations, translated
	private static String[] loadMessages()
	{
		// Order matters: positions 0 to 11 hold January to December and positions 12 to 18 hold
		// Sunday to Saturday.
		final String[] months = {
				getMsg("January"), getMsg("February"), getMsg("March"),
				getMsg("April"), getMsg("May"), getMsg("June"), getMsg("July"),
				getMsg("August"), getMsg("September"), getMsg("October"),
				getMsg("November"), getMsg("December"), getMsg("Sun"),
				getMsg("Mon"), getMsg("Tue"), getMsg("Wed"), getMsg("Thu"),
				getMsg("Fri"), getMsg("Sat")
		};
		return months;
	}

	private static String getMsg(String msg)
	{
		return G2Client.getText((short) 25,
				msg);
	}
}
