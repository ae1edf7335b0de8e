/*
 * Describes a page layout: size, margins, header and footer heights and font, with preset page
 * sizes given in points. The orientation setters swap width and height only when the flag changes,
 * so repeated calls are harmless.
 */
package dac.reports;

public class ReportMetrics
{
	public static final int LETTER_WIDTH = 612;
	public static final int LETTER_HEIGHT = 792;
	
	public static final int LEGAL_WIDTH = 612;
	public static final int LEGAL_HEIGHT = 1008;
	
	public static final int A4_WIDTH = 595;
	public static final int A4_HEIGHT = 841;
	
	public int pageWidth;
	public int pageHeight;
	
	public int horzMargin;
	public int vertMargin;
	
	public int headHeight;
	public int footHeight;
	
	public String fontName;
	public int fontSize;
	
	public boolean isLandscape = false;
	
	public void setLandscape()
	{
		if(!isLandscape)
		{
			int num = pageWidth;
			pageWidth = pageHeight;
			pageHeight = num;
			
			isLandscape = true;
		}
	}
	
	public void setPortrait()
	{
		if(isLandscape)
		{
			int num = pageWidth;
			pageWidth = pageHeight;
			pageHeight = num;
			
			isLandscape = false;
		}
	}
	
	public int getReportHeight()
	{
		// For example, a Letter portrait page with vertMargin 36 and head and foot heights of 20
		// leaves 792 - 72 - 40 = 680.
		return pageHeight - 2 * vertMargin - headHeight - footHeight;
	}
	
	public int getReportWidth()
	{
		return pageWidth - 2 * horzMargin;
	}
}
