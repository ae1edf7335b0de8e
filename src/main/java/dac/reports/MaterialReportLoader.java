/*
 * Produces the lines of a paged material report: a centred title with column headings, one line
 * per material with its code, description and localized type, and a page footer. Each line can
 * draw itself with Java2D or render as padded text. Material rows come from the remote server in
 * batches sized to about one page, requested as materials whose code sorts after a given key. A
 * cache hands the rows out one at a time. getNextRecord starts a run from a given record, and
 * nextRecord continues it, fetching the following batch when the cache is used up.
 */
package dac.reports;

import com.peldalin.gg.common.MaterialType;

import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.LanguageKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.screens.G2Client;
import dac.util.Util;

import java.awt.Canvas;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class MaterialReportLoader implements ReportLoader<GeneralMaterialKey, GeneralMaterialData> {

	private final ReportMetrics rm;
	private final Font fontHeader;
	private final Font fontText;
	private final Font fontFooter;
	/**
	 * Captured once at construction, so every page footer shows the same timestamp.
	 */
	private final Date reportDate;
	private RemoteServer remoteServer;
	private RemoteClientId clientId;
	private KeyDataHolder holder;
	/**
	 * Off-screen component used only to obtain FontMetrics for record heights without a Graphics
	 * context.
	 */
	private final Canvas canvas;

	/**
	 * Holds the current batch of fetched records and the position of the next one to hand out; it
	 * calls the outer getMultipleRecords, which refills it.
	 */
	private class KeyDataHolder {
		private ArrayList<G2Record<GeneralMaterialKey, GeneralMaterialData>> cache;
		private int index;

		private KeyDataHolder() {
			cache = new ArrayList<G2Record<GeneralMaterialKey, GeneralMaterialData>>();
			index = 0;
		}

		void addAll(Collection<G2Record<GeneralMaterialKey, GeneralMaterialData>> collection) {
			cache.addAll(collection);
		}

		public void clear() {
			cache.clear();
		}

		/**
		 * Copies the record at index into the caller's key and data and advances; returns null
		 * only when the batch is empty, which is how an empty or failed fetch ends the report.
		 */
		private GeneralMaterialKey nextRecord(GeneralMaterialKey key, GeneralMaterialData data) {
			if (cache.isEmpty())
				return null;
			key.copyFrom(cache.get(index).key);
			data.copyFrom(cache.get(index).data);
			index++;
			return key;
		}

		/**
		 * Starts a new run: fetches records after the given key, rewinds to the first and returns
		 * it.
		 */
		public GeneralMaterialKey getNextRecord(GeneralMaterialKey key, GeneralMaterialData data) {
			getMultipleRecords(key, data);
			index = 0;
			return nextRecord(key, data);
		}

		public GeneralMaterialKey getNext(GeneralMaterialKey key, GeneralMaterialData data) {
			// Once every cached record is used, the last one's key becomes the start of the next
			// fetch, so paging continues after the last code handed out.
			if (index == cache.size()) {
				getMultipleRecords(cache.get(index - 1).key, cache.get(index - 1).data);
				index = 0;
			}
			return nextRecord(key, data);
		}
	}

	private class TextPadRecordLine implements TextPadRecord {
		private int height;
		private MaterialType type;
		private String matCode;
		private String description;

		TextPadRecordLine(String matCode, String description, MaterialType type, int height) {
			this.matCode = matCode;
			this.description = description;
			this.type = type;
			this.height = height;
		}

		private String getTypeName(MaterialType type) {
			switch (type) {
				case REGRIND:
					return getMsg("regrind");
				case NATURAL:
					return getMsg("natural");
				case ADDITIVE:
					return getMsg("additive");
				case COLOR:
					return getMsg("color");
				default:
					return "";
			}
		}

		@Override
		public String toString() {
			String typeName = getTypeName(type);
			return matCode + " " + description + " " + typeName + " " + matCode + " " + description;
		}

		@Override
		public void draw(int y, Graphics2D g) {
			int horzMargin = rm.horzMargin;
			String typeName = getTypeName(type);
			g.setFont(fontText);
			g.drawString(matCode, horzMargin, y);
			// Columns sit at fixed fractions of the report width: with a width of 600, the
			// description starts at margin + 150 and the type at margin + 500. The header uses the
			// same offsets so headings line up.
			g.drawString(description, horzMargin + rm.getReportWidth() / 4, y);
			g.drawString(typeName, horzMargin + 5 * rm.getReportWidth() / 6, y);
		}

		@Override
		public int getHeight() {
		    return height;
		}

		@Override
		public String getFormattedRecord() {
		    String typeName = getTypeName(type);
		    // Column widths 20, 80 and 20 add up to the 120-character width the header uses.
		    return Util.pad(matCode, 20) + Util.pad(description, 80) + Util.pad(typeName, 20, ' ', false);
		}

		@Override
		public String getNonFormattedRecord() {
		    String typeName = getTypeName(type);
		    return Util.pad(matCode, 20) + Util.pad(description, 80) + typeName;
		}
	}

	private class TextPadRecordHeader implements TextPadRecord {
		private int height;
		private final String title;
		private String matheader;
		private String descHeader;
		private String typeheader;
		private int xLoc;

		TextPadRecordHeader(String title, String matheader, String descHeader, String typeheader, int height) {
			this.title = title;
			this.matheader = matheader;
			this.descHeader = descHeader;
			this.typeheader = typeheader;
			this.height = height;
			xLoc = rm.horzMargin;
		}

		@Override
		public String toString() {
			return title + " " + matheader + " " + descHeader + " " + typeheader;
		}

		@Override
		public void draw(int y, Graphics2D g) {
			// Title
			g.setFont(fontHeader);
			FontMetrics fontMetrics = g.getFontMetrics();
			// drawString takes a baseline, so adding the ascent keeps the title's top at y.
			int titleY = y + fontMetrics.getAscent();
			g.drawString(title, xLoc + (rm.getReportWidth() - fontMetrics.stringWidth(title)) / 2, titleY);
			// headers
			int lineY = titleY + fontMetrics.getHeight();
			g.setFont(fontText);
			g.drawString(matheader, xLoc, lineY);
			g.drawString(descHeader, xLoc + rm.getReportWidth() / 4, lineY);
			g.drawString(typeheader, xLoc + 5 * rm.getReportWidth() / 6, lineY);
			// line just below headers.
			lineY = lineY + 5;
			g.drawLine(xLoc, lineY, rm.pageWidth - rm.horzMargin, lineY);
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public String getFormattedRecord() {
		    // The title's target length is half the width plus half the title: for a 15-character
		    // title, 60 + 7 = 67. A title longer than 120 widens the width to its own length.
		    int width = 120;
		    if (title.length() > width)
		        width = title.length();
		    
		    return Util.pad(title, (width / 2) + (title.length() / 2), ' ', false) + 
		           System.getProperty("line.separator") + 
		           Util.pad(matheader, 20) + Util.pad(descHeader, 80) + Util.pad(typeheader, 20, ' ', false);
		}

		@Override
		public String getNonFormattedRecord() {
		    return Util.pad(matheader, 20) + Util.pad(descHeader, 80) + typeheader;
		}
	}

	private class TextPadRecordFooter implements TextPadRecord {
		private int height;
		private String footer;

		TextPadRecordFooter(String footer, int height) {
			this.footer = footer;
			this.height = height;
		}

		@Override
		public String toString() {
			return footer;
		}

		@Override
		public void draw(int y, Graphics2D g) {
			g.setFont(fontFooter);
			FontMetrics fontMetrics = g.getFontMetrics();
			// Centres the footer within the report width; its baseline sits one footer line below
			// y.
			int x = rm.horzMargin + (rm.getReportWidth() - fontMetrics.stringWidth(footer)) / 2;
			g.drawString(footer, x, y + fontMetrics.getHeight());
		}

		@Override
		public int getHeight() {
			return height;
		}
	}

	public MaterialReportLoader(ReportMetrics rm, RemoteServer remoteServer, RemoteClientId clientId) {
		reportDate = new Date();
		canvas = new Canvas();
		this.rm = rm;
		// The header is bold and 4 points larger than body text; the footer is 2 points smaller.
		fontHeader = new Font(rm.fontName, Font.BOLD, rm.fontSize + 4);
		fontText = new Font(rm.fontName, Font.PLAIN, rm.fontSize);
		fontFooter = new Font(rm.fontName, Font.PLAIN, rm.fontSize - 2);
		this.remoteServer = remoteServer;
		this.clientId = clientId;
		holder = new KeyDataHolder();
	}

	private void getMultipleRecords(GeneralMaterialKey key, GeneralMaterialData data) {
		holder.clear();
		FontMetrics fontMetrics = canvas.getFontMetrics(fontText);
		// Asks for one page of lines plus one: a report height of 700 and a line height of 14 give
		// 51 records.
		int recordCount = rm.getReportHeight() / fontMetrics.getHeight() + 1;
		try {
			// Selects materials whose code sorts after the key's code. The holder was cleared
			// first, so on a nonzero result or a RemoteException it stays empty and callers see
			// the end of data.
			QueryResult result = remoteServer.multiRequest(clientId, 2,
					new GenericFilter(key, data, "material > \"" + key.getCode() + "\"", recordCount));
			if (result.result == 0)
				holder.addAll(result.records);
		} catch (RemoteException e) {
			System.err.println("(MaterilaReportLoader:getMultipleRecords):");
			e.printStackTrace();
		}
	}

	@Override
	public TextPadRecord getNextRecord(G2Record<GeneralMaterialKey, GeneralMaterialData> record) {
		GeneralMaterialKey key = new GeneralMaterialKey();
		GeneralMaterialData data = new GeneralMaterialData();
		// Works on copies, so the caller's record is not overwritten when the first fetched row is
		// copied into key and data.
		key.copyFrom(record.key);
		data.copyFrom(record.data);
		if (holder.getNextRecord(key, data) == null)
			return null;
		FontMetrics fontMetrics = canvas.getFontMetrics(fontText);
		String code = key.getCode();
		String desc = data.getDesc();
		MaterialType type = data.getType();
		return new TextPadRecordLine(code, desc, type, fontMetrics.getHeight());
	}

	@Override
	public TextPadRecord nextRecord(G2Record<GeneralMaterialKey, GeneralMaterialData> record) {
		GeneralMaterialKey key = new GeneralMaterialKey();
		GeneralMaterialData data = new GeneralMaterialData();
		if (holder.getNext(key, data) == null)
			return null;
		// Writes the fetched row back into the caller's record so it reflects the last row
		// returned.
		record.key.copyFrom(key);
		record.data.copyFrom(data);
		FontMetrics fontMetrics = canvas.getFontMetrics(fontText);
		String code = key.getCode();
		String desc = data.getDesc();
		MaterialType type = data.getType();
		return new TextPadRecordLine(code, desc, type, fontMetrics.getHeight());
	}

	@Override
	public TextPadRecord getFooter(int pageNumber) {
		FontMetrics fontMetrics = canvas.getFontMetrics(fontFooter);
		// The formatter is created on each call; the date itself is the fixed reportDate.
		DateFormat format = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
		return new TextPadRecordFooter(String.format("%s %d   %s", getMsg("Page"), pageNumber, format.format(reportDate)), 
		                fontMetrics.getHeight());
	}

	@Override
	public TextPadRecord getHeader() {
		FontMetrics fontMetrics = canvas.getFontMetrics(fontHeader);
		return new TextPadRecordHeader(getMsg("Material Report"), getMsg("Material Code"), getMsg("Description"), 
		                getMsg("Type"), fontMetrics.getHeight());
	}

	@Override
	public G2Record<GeneralMaterialKey, GeneralMaterialData> createRecord() {
		GeneralMaterialKey key = new GeneralMaterialKey();
		GeneralMaterialData data = new GeneralMaterialData();
		return new G2Record<GeneralMaterialKey, GeneralMaterialData>(key, data);
	}

	/**
	 * Looks up localized text in the material-editing language group.
	 */
	private static String getMsg(String key) {
		return G2Client.getText(LanguageKey.LG_MATERIAL_EDIT, key);
	}
}
