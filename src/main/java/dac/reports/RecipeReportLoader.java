/*
 * Turns recipe records fetched from a remote server into printable page items: a centered title, a
 * footer with page number and print time, and one boxed block per recipe listing twelve material
 * slots. getNextRecord copies a starting record and has the inner cache query the server for a
 * batch of recipes whose name is greater than the starting name, returning the first of them.
 * nextRecord then walks that batch and, once it runs out, fetches the next batch after the last
 * cached name. Each item reports a height measured on a private Canvas with the same font its draw
 * method sets, so the engine can lay out a page before drawing it. nextRecord relies on an earlier
 * getNextRecord call having filled the cache.
 */
package dac.reports;

import com.peldalin.gg.common.MaterialType;

import dac.data.G2Record;
import dac.data.LanguageKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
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
import java.util.Date;

/**
 * 
 * The loader is responsible for fetching recipe records from the remote server.
 * Results are cached in memory and handed out one by one on subsequent record fetches.
 * When a print engine queries the loader for TextPadRecords, 
 * the loader queries the server and formats the record into a form that is ready to display.
 * The loader also determines the height needed to display each record.
 * 
 */
@SuppressWarnings("unchecked")
public class RecipeReportLoader implements ReportLoader<WSBRecipeKey, WSBRecipeData> {

	/**
	 * Local cache of fetched recipe records, used to create TextPadRecord(s)
	 */
	private class KeyDataHolder {
		// Used to keep data locally on the client
		private final ArrayList<G2Record<WSBRecipeKey, WSBRecipeData>> cache;
		/**
		 * Position of the next cached record to hand out; it equals cache.size() once the batch is
		 * used up, and that is the condition that makes getNext query the server again.
		 */
		private int index = 0;

        public KeyDataHolder() {
        	cache = new ArrayList<G2Record<WSBRecipeKey, WSBRecipeData>>();
        }

        public boolean add(final G2Record<WSBRecipeKey, WSBRecipeData> values) {
               return cache.add(values);
        }

        public void clear() {
               cache.clear();
        }

        /**
         * Starts a fresh pass: replaces the whole cache with the batch that follows key, copies
         * the first entry into key and data and leaves index at 1; returns null, with key and data
         * left as passed, when the server returned nothing.
         */
        public WSBRecipeKey getNextRecord(final WSBRecipeKey key, final WSBRecipeData data) {
        	index = 0; // To reset this index value
        	// getMultipleRecords clears this same cache before querying, so entries of an earlier
        	// batch never mix with the new one.
        	getMultipleRecords(key, data);
        	if (cache.isEmpty()) return null;
            key.copyFrom(cache.get(index).key);
            data.copyFrom(cache.get(index).data);
            index++;
            return key;
	     }

        /**
         * Hands out cached records in order by copying them into key and data; when index has
         * reached the end, the last cached record becomes the query start, so the next batch
         * begins strictly after it, and an empty batch ends the sequence with null.
         */
        public WSBRecipeKey getNext(final WSBRecipeKey key, final WSBRecipeData data) {
        	// Cache exhausted: fetch the next batch following the last cached record
        	if (index == cache.size()) {
        		// The last entry's key and data objects are read before getMultipleRecords clears
        		// the list, and they stay usable because the arguments still reference them.
        		getMultipleRecords(cache.get(index-1).key, cache.get(index-1).data);
        		index = 0;
        		if (cache.isEmpty()) return null;
        	}	
            key.copyFrom(cache.get(index).key);
            data.copyFrom(cache.get(index).data);
            index++;
            return key;
        }
	}
    
    private int width; // width of the page 
	private int height; // height of the page 
	/**
	 * Base point size; the header draws at fontSize + 4 and the footer at fontSize - 2.
	 */
	private int fontSize;
	private int margin; // horizontal margin of the page
	/**
	 * Font family used both for drawing every item and for the Canvas-based height and batch-size
	 * measurements.
	 */
	private String fontName;
	
	/**
	 * Connection and client identity sent with every batch query in getMultipleRecords.
	 */
	private RemoteServer remoteServer;
	private RemoteClientId clientId;
	/**
	 * Single cache shared by getNextRecord and nextRecord; it holds only one batch at a time.
	 */
	private KeyDataHolder holder;
	/**
	 * Off-screen Canvas used only to obtain FontMetrics for heights and batch sizes when no
	 * Graphics2D is available.
	 */
	private final Canvas canvas = new Canvas();
	
    // Each record represents the details about a recipe
    private class TextPadRecordLine implements TextPadRecord {

    	private String recipeCode;
        private String description;
        private int recipeNum;
        
        /**
         * Vertical space reported to the print engine; both callers set it to ten line heights of
         * the base font.
         */
        private int height;
        private int width;
        /**
         * Left edge of the block; both callers pass the page margin.
         */
        private int xLoc;
      
        /**
         * Fixed at twelve slots, one per material position; type and settings hold display strings
         * prepared in the constructor rather than raw values.
         */
        private MaterialType[] types = new MaterialType[12];
        private String[] materials = new String[12];
        private String[] type   = new String[12];
        private String[] settings   = new String[12];

        TextPadRecordLine(String recipeCode, String description, int recipeNum, String[] matCodes, MaterialType[] types, short[] settings, int height, int xLoc, int width) {
            
        	this.recipeCode = recipeCode;
        	this.description = description;
        	this.recipeNum = recipeNum;
        	// The type and setting columns are padded to the length of their localized headings,
        	// capped at 4 and 7 characters; a heading of "Setting" gives 7, and a 10-character
        	// translation still gives 7.
        	int mtypeLength = getMsg("Type").length();
        	if (mtypeLength >=4) mtypeLength=4;
        	int mSetLength = getMsg("Setting").length();
        	if (mSetLength >=7) mSetLength=7;
        	// Walks every passed material code, so matCodes may not be longer than twelve because
        	// the arrays here are fixed at that size; both callers pass exactly twelve.
        	for (int i = 0; i < matCodes.length; i++){
        		this.materials[i] = matCodes[i]; this.types[i] = types[i];
        		// Each known material category is shown as one letter; any other value leaves the
        		// type column blank before it is padded.
        		switch(this.types[i]) {
                case REGRIND:
                	this.type[i] = "R";
                	break;
                case NATURAL:
                	this.type[i] = "N";
                    break;
                case ADDITIVE:
                	this.type[i] = "A";
                    break;
                case COLOR:
                	this.type[i] = "C";
                    break;
                default:
                	this.type[i] = "";
        		}
        		this.type[i] = Util.pad(this.type[i], mtypeLength, ' ', false);
        		this.settings[i] = Util.pad(String.valueOf(settings[i]), mSetLength, ' ', false);
        		// An empty material code marks an unused slot, so its type and setting are blanked
        		// after padding; a slot with code "" and setting 0 prints nothing instead of 0.
        		if (this.materials[i].equals("")) {
        			this.type[i] = "";
        			this.settings[i] = "";
        		}
        	}
            this.xLoc = xLoc;
            this.width = width;
            this.height = height;
        }

		@Override
		public String toString() {
			// Dump of the whole record: code and number, then all twelve slots as code, type and
			// setting, with two spaces after each slot.
			StringBuilder sb = new StringBuilder();
			sb.append(recipeCode).append(' ').append(recipeNum);
			for (int i=0; i < 12; i = i + 1) {
					sb.append(materials[i]).append(' ').append(type[i]).append(' ').append(settings[i]).append("  ");
			};
			return sb.toString();
		}
		
		/**
		 * Tries to fit a String into the given width.
		 * If an overflow is detected the String will be truncated
		 * 
		 * @param metrics
		 * @param input
		 * @param width
		 * @return the trimmed and possibly truncated string
		 */
		String setNewString(FontMetrics metrics, String input, int width) {
			// Adds character widths from left to right and stops at the first character that
			// brings the running total to or past width, keeping that character. With 6-pixel
			// characters and width 15: "a" gives 6, "ab" gives 12, "abc" gives 18, which is at
			// least 15, so "abc" is returned. Input that fits comes back whole after trimming, and
			// empty input returns an empty string.
			String res = "";
			int runWidth = 0;
			int charWidth = 0;
			input = input.trim();
			for (int i = 0; i < input.length(); i++) {
				charWidth = metrics.charWidth(input.charAt(i));
				runWidth += charWidth;
				if (runWidth >= width) {
					res = input.substring(0, i+1);
					break;
				}
				res = input.substring(0, i+1);
				if (i == input.length()-1) {
					break;
				}
			}
			return res;
		}
		
        // Draws the string in the paint buffer
        public void draw(int ypos, Graphics2D g2d) {
        	// The font is set on the Graphics2D first so that the metrics below match what is
        	// drawn; the reported height assumes this same plain base font.
        	g2d.setFont(new Font(fontName, Font.PLAIN, fontSize));
        	FontMetrics metrics = g2d.getFontMetrics();
        	// Column widths are measured on fixed English words, not on the localized headings, so
        	// the grid is the same in every language; the localized headings are cut to these
        	// widths by setNewString.
        	int componentsLng = metrics.stringWidth("Components"); 
            int descLng = metrics.stringWidth("Description: "); 
            int setLng = metrics.stringWidth("Setting"); 
            int typeLng = metrics.stringWidth("Type");
            // The space to the right of the Components column is split into two equal material
            // columns, each holding code, type and setting. With width 600, margin 30 and
            // Components 80 px this gives (600 - 60 - 80) / 2 = 230 per column; with Setting 45 px
            // and Type 30 px the code gets 230 - 45 - 30 = 155.
            int colWidth = (width - 2*margin - componentsLng)/2; 
            int matWidth = colWidth - setLng - typeLng;
            // The name value and the Number label share the space after the label column, in two
            // equal halves.
            int descWidth = (width - 2*margin - descLng)/2; 
            
            // Text is drawn at baselines, so the first baseline sits one line height below ypos.
            int offSet = ypos + metrics.getHeight();
            g2d.drawString(setNewString(metrics, getMsg("Name")+":",descLng), xLoc, offSet);
            g2d.drawString(setNewString(metrics, recipeCode,descWidth), xLoc + descLng , offSet); 
            g2d.drawString(getMsg("Number")+":", xLoc + descLng + descWidth, offSet); 
            // Because descWidth is half of width - 2*margin - descLng, width - margin - descWidth
            // equals xLoc + descLng + descWidth (up to rounding) when xLoc is the margin, so the
            // number starts right after the localized Number label.
            g2d.drawString(" " + recipeNum, width - margin - descWidth + metrics.stringWidth(getMsg("Number")+":"), offSet); 
            
            // Steps smaller than a full line height (2/3 here, 4/5 below) keep the top lines tight
            // inside the block.
            offSet += metrics.getHeight()*2/3;
            g2d.drawString(setNewString(metrics, getMsg("Description")+":",descLng), xLoc, offSet);
            g2d.drawString(setNewString(metrics, description, width - 2*margin - descLng), xLoc + descLng, offSet); 
            
            // Draw Title Row
            g2d.drawLine(xLoc + componentsLng, offSet + 2, xLoc + componentsLng, offSet + metrics.getHeight());
            // Vertical rules at the Components edge and between the two material columns; they are
            // repeated for each row below to form the grid.
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());
            offSet += metrics.getHeight()*4/5;   
            g2d.drawString(setNewString(metrics, getMsg("Components"),componentsLng), xLoc,offSet);
            g2d.drawString(setNewString(metrics, getMsg("Mat.Code"),matWidth), xLoc + componentsLng + 5,offSet); 
            // Type and Setting headings are right-aligned in the left column with a 5-pixel gap
            // before Type; the same offsets, measured from width - margin, place them in the right
            // column.
            g2d.drawString(setNewString(metrics, getMsg("Type"),typeLng), xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(setNewString(metrics, getMsg("Setting"),setLng), xLoc + componentsLng + colWidth - setLng ,offSet); 
            g2d.drawString(setNewString(metrics, getMsg("Mat.Code"),matWidth), xLoc + componentsLng + 5 + colWidth,offSet); 
            g2d.drawString(setNewString(metrics, getMsg("Type"),typeLng), width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(setNewString(metrics, getMsg("Setting"),setLng), width - margin - setLng,offSet); 
            // Draw Materials
            offSet += 4;   
            // Horizontal rule across the full text width under the heading row.
            g2d.drawLine(xLoc, offSet, width - margin, offSet);
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());

            // Six rows follow, each showing slots i and i+1 (0-based) side by side and labeled
            // with their 1-based pair, such as "1 - 2".
            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("1 - 2", 7, ' ', false), xLoc ,offSet);
            g2d.drawString(setNewString(metrics, materials[0],matWidth), xLoc + componentsLng + 5 ,offSet);
            // Type and setting strings are drawn as the constructor prepared them, without width
            // trimming; only material codes go through setNewString.
            g2d.drawString(type[0], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[0], xLoc + componentsLng + colWidth - setLng ,offSet); 
            g2d.drawString(setNewString(metrics, materials[1],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet);
            g2d.drawString(type[1], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[1], width - margin - setLng ,offSet);
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());

            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("3 - 4", 7, ' ', false), xLoc ,offSet); 
            g2d.drawString(setNewString(metrics, materials[2],matWidth), xLoc + componentsLng + 5 ,offSet);
            g2d.drawString(type[2], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[2], xLoc + componentsLng + colWidth - setLng ,offSet);
            g2d.drawString(setNewString(metrics, materials[3],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet);
            g2d.drawString(type[3], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[3], width - margin - setLng ,offSet);
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());
            
            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("5 - 6", 7, ' ', false), xLoc ,offSet);
            g2d.drawString(setNewString(metrics, materials[4],matWidth), xLoc + componentsLng + 5 ,offSet);
            g2d.drawString(type[4], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[4], xLoc + componentsLng + colWidth - setLng ,offSet); 
            g2d.drawString(setNewString(metrics, materials[5],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet); 
            g2d.drawString(type[5], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[5], width - margin - setLng ,offSet);
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());

            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("7 - 8", 7, ' ', false), xLoc ,offSet);
            g2d.drawString(setNewString(metrics, materials[6],matWidth), xLoc + componentsLng + 5 ,offSet);
            g2d.drawString(type[6], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[6], xLoc + componentsLng + colWidth - setLng ,offSet); 
            g2d.drawString(setNewString(metrics, materials[7],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet); 
            g2d.drawString(type[7], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[7], width - margin - setLng ,offSet); 
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());

            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("9 -10", 7, ' ', false), xLoc ,offSet);
            g2d.drawString(setNewString(metrics, materials[8],matWidth), xLoc + componentsLng + 5 ,offSet);
            g2d.drawString(type[8], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[8], xLoc + componentsLng + colWidth - setLng ,offSet);
            g2d.drawString(setNewString(metrics, materials[9],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet);
            g2d.drawString(type[9], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[9], width - margin - setLng ,offSet); 
            g2d.drawLine(xLoc + componentsLng, offSet, xLoc + componentsLng, offSet + metrics.getHeight());
            g2d.drawLine(xLoc + componentsLng + colWidth, offSet, xLoc + componentsLng + colWidth, offSet + metrics.getHeight());

            offSet += metrics.getHeight(); 
            g2d.drawString(Util.pad("11-12", 7, ' ', false), xLoc ,offSet); 
            g2d.drawString(setNewString(metrics, materials[10],matWidth), xLoc + componentsLng + 5 ,offSet); 
            g2d.drawString(type[10], xLoc + componentsLng + colWidth - setLng - typeLng - 5 ,offSet);
            g2d.drawString(settings[10], xLoc + componentsLng + colWidth - setLng ,offSet);
            g2d.drawString(setNewString(metrics, materials[11],matWidth), xLoc + componentsLng + 5 + colWidth ,offSet); 
            g2d.drawString(type[11], width - margin - setLng - typeLng - 5,offSet);
            g2d.drawString(settings[11], width - margin - setLng ,offSet); 
            // Closing rule six pixels below the last baseline. From ypos the block uses about 1 +
            // 2/3 + 4/5 + 6 line heights plus 10 pixels, which fits inside the ten line heights
            // reported by getHeight.
            g2d.drawLine(xLoc, offSet + 6, width - margin, offSet + 6); 
        }

        public int getHeight() {
            return height;
        }
        
        
        // Formats the record as fixed-width text lines
        public String getFormattedRecord() {
        	// Plain-text layout that mirrors draw: a name and number line, a description line, a
        	// heading row, then six rows of slot pairs, with each line ending in the platform line
        	// separator.
        	StringBuilder sb = new StringBuilder();
        	sb.append(Util.pad(getMsg("Name")+":",20)).append(Util.pad(recipeCode,40)).append("  ").append(getMsg("Number")).append(':').append(recipeNum).append(System.getProperty("line.separator")); 
            sb.append(Util.pad(getMsg("Description")+":",20)).append(description).append(System.getProperty("line.separator"));
           
            // Title Row
            sb.append(Util.pad(getMsg("Components"),19)).append(' '); 
            // Widths are 20 for labels and codes (19 plus a space in the heading row) and 10 each
            // for type and setting, with two spaces between the two halves.
            sb.append(Util.pad(getMsg("Mat.Code"),19)).append(' '); 
            sb.append(Util.pad(getMsg("Type"),10, ' ', false)).append(Util.pad(getMsg("Setting"),10, ' ', false)).append("  "); 
            sb.append(Util.pad(getMsg("Mat.Code"),19)).append(' ');
            sb.append(Util.pad(getMsg("Type"),10, ' ', false)).append(Util.pad(getMsg("Setting"),10, ' ', false)).append(System.getProperty("line.separator")); 
            // i steps by two, so each row covers slots i and i+1; for i = 4 the label is "5 - 6".
            for (int i = 0; i < 12; i = i+2) {
                sb.append(Util.pad(i+1 + " - " +  (i+2) , 20)).append(Util.pad(materials[i],20)).  
                	append(Util.pad(type[i], 10, ' ', false)).append(Util.pad(settings[i], 10, ' ', false)).  
                	append("  ").append(Util.pad(materials[i+1],20)).  
                	append(Util.pad(type[i+1], 10, ' ', false)).append(Util.pad(settings[i+1], 10, ' ', false)).append(System.getProperty("line.separator"));
            }
            return sb.toString();
        }        

	/**
	 * One line per recipe: the code padded to 20, the number padded to 7, then each slot's code
	 * padded to 20, followed by its type and setting as already padded in the constructor.
	 */
	public String getNonFormattedRecord() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(Util.pad(recipeCode,20)).append(Util.pad(recipeNum+"",7)); 
        for (int i =0; i<12; i++) {
        	sb.append(Util.pad(materials[i],20)).append(type[i]).append(settings[i]).append("  ");
        }
        return sb.toString();
    }
}

    /**
     * Report title item; xLoc is used only as the start of the underline.
     */
    private class TextPadRecordHeader implements TextPadRecord {
    	
        private String header;
        private int height;
        private int width;
        private int xLoc;
        
        /**
         * @param hdr
         * @param height
         * @param xLoc
         * @param width
         */
        TextPadRecordHeader(String hdr, int height, int xLoc, int width) {
            header = hdr;
            this.height = height;
            this.width = width;
            this.xLoc = xLoc;
        }
        
        public String toString() {
        	return header;
        }

        /**
         * Center the header on the output buffer and underline it
         */
        public void draw(int ypos, Graphics2D g2d) {
            // Uses the same bold font, four points larger, that getHeader measures with, so the
            // reported height matches what is drawn.
            g2d.setFont(new Font(fontName, Font.BOLD, fontSize + 4));
            FontMetrics metrics = g2d.getFontMetrics();
            int offSet = ypos + metrics.getHeight();
            // Centered on the full page width rather than between the margins; with width 600 and
            // a 200-pixel title, the text starts at x = 200.
            g2d.drawString(header, (width - metrics.stringWidth(header)) / 2, offSet);
            // The underline sits ten pixels below the baseline and runs from the left margin to
            // the right margin.
            offSet = offSet + 10;
            g2d.drawLine(xLoc, offSet, width - margin, offSet); 
        }
        
        public int getHeight() {
            return height;
        }
        
        
        // Centers the header text
        public String getFormattedRecord() {
        	// The target width is 50 plus half the header length; a 20-character title is padded
        	// to 60 characters.
        	return Util.pad(header, 50 + header.length()/2, ' ', false) ;
        }
        
		public String getNonFormattedRecord() {
			// Titles contribute nothing to the unformatted output.
			return "";
		}
    }

    /**
     * Page footer line with the page number and print time; it has no left position and is
     * centered on the page width.
     */
    private class TextPadRecordFooter implements TextPadRecord {
    	
        private String footer;
        private int height;
        private int width;
        
        /**
         * @param str
         * @param height
         * @param width
         */
        TextPadRecordFooter(String str, int height, int width) {
            footer = str;
            this.height = height;
            this.width = width;
        } 
        
        public String toString() {
        	return footer;
        }
        
        /**
         * Center the page number and time on the page 
         */
        public void draw(int ypos, Graphics2D g2d) {
            // Two points smaller than the base font, matching the font getFooter measures with.
            g2d.setFont(new Font(fontName, Font.PLAIN, fontSize - 2));
            FontMetrics metrics = g2d.getFontMetrics();
            int offSet = ypos + metrics.getHeight();
            g2d.drawString(footer, (width - metrics.stringWidth(footer)) / 2, offSet); 
        }


        public int getHeight() {
            return height;
        }
    }
    
    /**
     * Copies page geometry and font from metrics; the cache starts empty, so getNextRecord has to
     * run before nextRecord.
     */
    public RecipeReportLoader(final ReportMetrics metrics, final RemoteServer remoteServer, final RemoteClientId clientId) {
    	this.height = metrics.pageHeight; 
    	this.width = metrics.pageWidth;
    	this.fontSize = metrics.fontSize;
    	this.margin = metrics.horzMargin;
    	this.fontName = metrics.fontName;
    	
    	// Used to fetch WSBRecipeData from the server
    	this.remoteServer = remoteServer;
    	this.clientId = clientId;
    	
    	// Temporary local cache of WSBRecipeData
    	this.holder = new KeyDataHolder();
    }
    
    /**
     * 
     * Footer contains the page number and the time when the report was generated
     * 
     * The footer is centered on the page
     * 
     * @return TextPadRecord
     */
	public TextPadRecord getFooter(int pageNum) {
    	final Font font = new Font(fontName, Font.PLAIN, fontSize - 2);
    	// Height is measured with the same font the footer's draw sets, through the off-screen
    	// canvas.
    	final FontMetrics metrics = canvas.getFontMetrics(font);
    	final int lineHeight = metrics.getHeight();
    	// The time is read on each call, so every footer shows when that footer was built.
    	DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
        // The text is the localized Page label, the page number, three spaces and the formatted
        // date and time.
        String str = String.format("%s %d   %s", getMsg("Page"), pageNum, dateFormat.format(new Date()));
        return new TextPadRecordFooter(str, lineHeight, width);
    }
    
    /**
     * The header contains the report title in a larger bold font
     * 
     * @return TextPadRecord
     */
    public TextPadRecord getHeader() {
    	final Font font = new Font(fontName, Font.BOLD, fontSize + 4);
    	final FontMetrics metrics = canvas.getFontMetrics(font);
    	final int lineHeight = metrics.getHeight();
        String str = getMsg("Recipes");
        // The page margin is passed as xLoc, where the title underline starts.
        return new TextPadRecordHeader(str, lineHeight, margin, width);
    }
    
    
    /**
     * Creates a new, empty recipe record
     */
    public G2Record<WSBRecipeKey, WSBRecipeData> createRecord() {
    	WSBRecipeKey key = new WSBRecipeKey();
    	WSBRecipeData data = new WSBRecipeData();
    	// Built with the raw G2Record type, which the unchecked suppression on the class covers.
    	G2Record<WSBRecipeKey, WSBRecipeData> child = new G2Record(key, data);
        return child;
    }

    
    /**
     * Replaces the cache with one server batch of recipes whose name is greater than key's name,
     * so the key's own recipe is not included. After a -99 result, an empty result or a
     * RemoteException the cache stays empty, and both holder methods then return null.
     */
    private void getMultipleRecords(final WSBRecipeKey key, final WSBRecipeData data) {
           // Clearing first means the cache never holds more than one batch.
           holder.clear();

           final Font font = new Font(fontName, Font.PLAIN, fontSize);
           final FontMetrics metrics = canvas.getFontMetrics(font);
           final int lineHeight = metrics.getHeight();
           // Retrieve about 10 pages worth of records following the given key,
           // reserving space for header, footer and the text line header
           final int currentCount = (height - 2*margin - 35 - 20)/(lineHeight)  * 10;
           final GenericFilter spec = new GenericFilter<>(key, data, 
	           "recipe > \"" + key.getName() + "\"", currentCount);
           
           try {
       		QueryResult result = remoteServer.multiRequest(clientId, 8, spec);
       		
       		// A -99 result code or an empty result adds nothing, leaving the cache empty after the
       		// clear above.
       		if((result.result == -99) || (result.isEmpty())) return;
               // Records are kept in the order the result iterates them; getNext uses the last one
               // as the start of the following batch.
               for (G2Record value : (Iterable<G2Record>) result) {	
               	holder.add(value);
               }
           } catch (RemoteException e) {
               // The failure is only written to standard error; the cache stays empty, so the
               // caller gets null.
               System.err.println("(RecipeReportLoader:getMultipleRecords):");
               e.printStackTrace();
           }           
    }
    
    
    /**
     * Refills the cache starting after the given record and returns the first cached record
     * 
     * @param record
     * @return  A TextPadRecord that the print engine adds to the page, or null if there is none
     */
	public TextPadRecord getNextRecord(G2Record<WSBRecipeKey,WSBRecipeData> record) {
		// Fresh copies receive the first result, so record itself keeps its old value, unlike in
		// nextRecord.
		final WSBRecipeKey key = new WSBRecipeKey();
		final WSBRecipeData data = new WSBRecipeData();
		final Font font = new Font(fontName, Font.PLAIN, fontSize);
		final FontMetrics metrics = canvas.getFontMetrics(font);
		// Each recipe block is reported as ten line heights of the plain base font.
		final int recordHeight = metrics.getHeight() * 10;
		
		key.copyFrom(record.key);
		data.copyFrom(record.data);
    	// Returns null when no recipe follows the given one.
    	if (holder.getNextRecord(key, data) == null) return null;
		
		// Name, description and material codes have surrounding spaces trimmed before layout.
		String recipeCode = key.getName().trim();
        String description = data.getDesc().trim();
        int recipeNum = data.getNum(); // Get the recipe number
        
        String[] materials = new String[12];
        MaterialType[] types = new MaterialType[12];
        short[] settings = new short[12];
        // Copies all twelve material slots, the most that TextPadRecordLine can hold.
        for (int i = 0; i < materials.length; i = i + 1) {
               materials[i] = data.getMatCode(i).trim(); 
               types[i] = data.getMatType(i);
               settings[i] = data.getMatSet(i);
        }
        
        return new TextPadRecordLine(recipeCode, description, recipeNum, materials, types, settings, recordHeight, margin, width);
	}
	
    /**
     * Returns the next cached record; the server is only queried again once
     * the cache has been exhausted. The given record is updated with the returned data.
     * 
     * @param record
     * @return  A TextPadRecord that the print engine adds to the page, or null if there is none
     */
	public TextPadRecord nextRecord(G2Record<WSBRecipeKey,WSBRecipeData> record) {
		final WSBRecipeKey key = new WSBRecipeKey();
		final WSBRecipeData data = new WSBRecipeData();
    	// Advances through the cache and fetches the next batch when it is used up; returns null
    	// once the server has no further recipes.
    	if (holder.getNext(key, data) == null) return null;
        // record is updated to the returned recipe, so the caller keeps the current position.
        record.key.copyFrom(key);
        record.data.copyFrom(data);

        String[] materials = new String[12];
        MaterialType[] types = new MaterialType[12];
        short[] settings = new short[12];
        final Font font = new Font(fontName, Font.PLAIN, fontSize);
		final FontMetrics metrics = canvas.getFontMetrics(font);
		final int recordHeight = metrics.getHeight() * 10;

		String recipeCode = key.getName().trim();
        String description = data.getDesc().trim();
        int recipeNum = data.getNum(); // Get the recipe number
        for (int i = 0; i < materials.length; i = i + 1) {
           materials[i] = data.getMatCode(i).trim();
           types[i] = data.getMatType(i);
           settings[i] = data.getMatSet(i);
        }
        
        return new TextPadRecordLine(recipeCode, description, recipeNum, materials, types, settings, recordHeight, margin, width);
	}

    /**
     * Every label is looked up in the recipe language section, so headings follow the client's
     * language.
     */
    private static String getMsg(String key) {
        return G2Client.getText(LanguageKey.LG_RECIPE, key);
  }

        
}
