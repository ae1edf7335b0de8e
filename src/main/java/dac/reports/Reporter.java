/*
 * Shows a report one page at a time in a card panel, and also prints it or exports it to a writer.
 * Three TextPad pads take turns as the previous, current and next page. A worker thread started by
 * the constructor takes Next and Previous requests from a queue, moves the pads and refills the
 * freed pad through loadPage, which starts reading from the ReportLoader after the boundary record
 * saved in pageIndex. Printing builds a fresh pad for each page in drawPage and keeps its own
 * boundary list in keyVector, while exporting walks every record from the start.
 */
package dac.reports;

import dac.data.Data;
import dac.data.G2Record;
import dac.data.Key;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JPanel;

/* This class is used to print reports.
 */
public class Reporter <K extends Key, D extends Data> extends JPanel implements Runnable, Printable
{
	private static final long serialVersionUID = -6557944858768892560L;

	/**
	 * State codes.
	 */
	private static final int BEGIN = 1;
	/**
	 * BEGIN means page 1 is shown and more follow, PAGE_X a page in the middle, LAST the final
	 * page, and BEGIN_LAST a report that fits on one page.
	 */
	private static final int PAGE_X = 2;
	private static final int LAST = 3;
	private static final int BEGIN_LAST = 4;

	/**
	 * Request codes put on queue by the button handlers and taken off by run.
	 */
	private static final int NEXT_PAGE = 1;
	private static final int PREV_PAGE = 2;

	/**
	 * Page k of the report always sits in pad ((k-1) mod 3)+1. Moving forward fills the pad after
	 * the current one in the cycle pad1, pad2, pad3, and moving back fills the one before it,
	 * which is why the BEGIN branch of checkAndLoadNextPage can name pad1 and pad2 directly.
	 */
	private TextPad pad1;
	private TextPad pad2;
	private TextPad pad3;
	/**
	 * pageIndex.get(k) is the loader record after which page k+2 begins, so indexOfKey = page - 2
	 * selects it; it only grows when the furthest page is loaded for the first time.
	 */
	private List<G2Record<K,D>> pageIndex;
	/**
	 * Print-time counterpart of pageIndex: keyVector.get(n-1) is where printed page n (0-based)
	 * begins; sendToPrinter clears it before each job.
	 */
	private List<G2Record<K,D>> keyVector;
	/**
	 * currentPage is the pad on show; prevPage and nextPage hold the neighbouring pages, or null
	 * past either end.
	 */
	private TextPad currentPage;
	private TextPad prevPage;
	private TextPad nextPage;
	/**
	 * Pad that run passes to loadPage after a move, set by loadNextPage or loadPrevPage together
	 * with pageToBeLoaded.
	 */
	private TextPad pageContent;

	/**
	 * True when the page loadPage last filled ran out of room, so at least one record is left
	 * after it.
	 */
	private boolean morePages;
	private volatile boolean shutDown;

	private int state;
	/**
	 * 1-based number of the page on show.
	 */
	private int currentPageIndex = 1;
	private int pageToBeLoaded;
	/**
	 * Index into pageIndex for the next loadPage; it is not read when pageToBeLoaded is 1.
	 */
	private int indexOfKey;
	/**
	 * Stays 0 until loadPage fills a page without overflowing, and then holds that page's number.
	 */
	private int totalPages;

	private final int pageWidth;
	private final int pageHeight;
	/**
	 * Margins in points; header and footer are the heights each pad keeps for them.
	 */
	private int xLoc;
	private int yLoc;
	private int header;
	private int footer;
	/**
	 * During printing, the 0-based page on which records ran out; 0 also means the end is not
	 * found yet.
	 */
	private int pageNum;
	private final boolean landscape;

	private final ReportLoader<K,D> reportLoader;
	private final List<Integer> queue;
	private final List<ReporterListener> reporterListeners;

	/**
	 * Lays out three page-sized white pads, starts the worker, loads page 1 into pad1 and, if it
	 * overflowed, page 2 into pad2, so the first Next only has to reveal pad2. Each pad's content
	 * area is the page less both margins, e.g. a 612 x 792 page with 36-point margins gives 540 x
	 * 720.
	 */
	public Reporter(ReportLoader<K,D> reportLoader, ReportMetrics metrics)
	{
		super(new CardLayout());

		pageIndex = new Vector<G2Record<K,D>>();
		keyVector = new Vector<G2Record<K,D>>();

		this.reportLoader = reportLoader;
		morePages = false;
		indexOfKey = 0;
		totalPages = 0;
		pageWidth = metrics.pageWidth;
		pageHeight = metrics.pageHeight;
		xLoc = metrics.horzMargin;
		yLoc = metrics.vertMargin;
		header = metrics.headHeight;
		footer = metrics.footHeight;
		shutDown = false;
		landscape = metrics.isLandscape;
		pageNum = 0;
		queue = new Vector<Integer>();
		reporterListeners = new Vector<ReporterListener>();

		pad1 = new TextPad(pageWidth-2*xLoc, pageHeight-2*yLoc, header, footer);
		pad2 = new TextPad(pageWidth-2*xLoc, pageHeight-2*yLoc, header, footer);
		pad3 = new TextPad(pageWidth-2*xLoc, pageHeight-2*yLoc, header, footer);

		pad1.setPreferredSize(new Dimension(pageWidth, pageHeight));
		pad1.setBackground(Color.WHITE);
		pad1.setForeground(Color.BLACK);

		pad2.setSize(pageWidth, pageHeight);
		pad2.setBackground(Color.WHITE);
		pad2.setForeground(Color.BLACK);

		pad3.setSize(pageWidth, pageHeight);
		pad3.setBackground(Color.WHITE);
		pad3.setForeground(Color.BLACK);

		add(pad1, "page1");
		add(pad2, "page2");
		add(pad3, "page3");

		new Thread(this).start();
		setState(BEGIN);
		pageToBeLoaded = 1;
		pageContent = pad1;
		loadPage(pageContent);

		prevPage = null;
		currentPage = pad1;

		if (morePages)
		{
			loadNextPage(pad2);
			loadPage(pageContent);
			nextPage = pad2;
		}
		else
		{
			nextPage = null;
			// BEGIN_LAST matches no branch in checkAndLoadNextPage or checkAndLoadPrevPage, so
			// requests leave the single page where it is.
			setState(BEGIN_LAST);
			totalPages = 1;
		}
	}

	/**
	 * Can be used to add ReportListeners to this reporter
	 * so that they will be notified of pagination events.
	 * 
	 * @param listener 		ReporterListener to add  
	 */
	public void addReporterListener(ReporterListener listener)
	{
		reporterListeners.add(listener);
	}

	/**
	 * Will remove a ReporterListener from the list of listeners.
	 * 
	 * @param listener 		ReporterListener to remove.
	 */
	public void removeReportLister(ReporterListener listener)
	{
		reporterListeners.remove(listener);
	}

	/**
	 * Renders printed page pageNum (0-based) on its own pad, starting after the boundary keyVector
	 * holds for it, and saves where the following page starts. The print system may ask for the
	 * same page more than once, so a boundary whose key matches the last saved one is not added
	 * again.
	 */
	private synchronized void drawPage(Graphics2D graphics, int pageNum)
	{
		int keyRepeated = 0;
		TextPad pad = new TextPad(pageWidth-2*xLoc, pageHeight-2*yLoc, header, footer); 
		// The pad needs the full page size because TextPad.drawPage takes the top margin from
		// getHeight() minus the content height.
		pad.setSize(new Dimension(pageWidth, pageHeight));

		G2Record previousRecord = reportLoader.createRecord();
		if (pageNum > 0)	
			previousRecord.copyFrom(keyVector.get(pageNum-1));

		G2Record temp = reportLoader.createRecord();
		TextPadRecord line;
		line = reportLoader.getNextRecord(previousRecord);

		// No records are left for this page, so it is marked as the end and print refuses any
		// later index.
		if (line == null)	
		{
			this.pageNum = pageNum;
			return;
		}

		pad.addHeader(reportLoader.getHeader(), xLoc);

		boolean addLine = pad.addLine(line, xLoc);
		while (addLine)
		{
			line = reportLoader.nextRecord(previousRecord);	

			if (line == null)	break;

			addLine = pad.addLine(line, xLoc);
			if (addLine)
				temp.copyFrom(previousRecord);
			else
			{
				// temp is previousRecord as it stood after the last line that fit, so the next
				// page begins after it.
				if (!keyVector.isEmpty() && keyVector.get(keyVector.size()-1).key.matches(temp.key))
					keyRepeated = 1;

				if (keyRepeated == 0)	keyVector.add(temp);

				break;
			}
		}

		// Records ran out on this page, so it is the last one.
		if (line == null)
			this.pageNum = pageNum;

		// Footer page numbers are 1-based.
		pad.addFooter(reportLoader.getFooter(pageNum+1), xLoc);

		pad.drawPage(graphics);
	}

	/**
	 * Stops once the index passes the end page found by drawPage; with pageNum 3, index 4 returns
	 * NO_SUCH_PAGE. A pageNum of 0 cannot tell "not found" from "page 0 was last", so one-page
	 * reports rely on totalPages being 1 instead.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
	{
		if (pageNum != 0 && pageIndex >= pageNum+1)	return NO_SUCH_PAGE;

		if (totalPages == 1 && pageIndex >= 1)	return NO_SUCH_PAGE;

		drawPage((Graphics2D) graphics, pageIndex);
		return PAGE_EXISTS;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Sends the report to the printer
	 * 
	 * @param showDialog 	indicates whether to show the print dialog before 
	 * 						product is printed.
	 */
	public void sendToPrinter(boolean showDialog)
	{
		PrintRequestAttributeSet printAttrSet = new HashPrintRequestAttributeSet();
		// The metrics are in points, 72 to the inch.
		MediaPrintableArea area = new MediaPrintableArea(xLoc / 72f, yLoc / 72f, (pageWidth - 2 * xLoc) / 72f,
				(pageHeight - 2 * yLoc) / 72f, MediaPrintableArea.INCH);

		if (landscape)
			printAttrSet.add(OrientationRequested.REVERSE_LANDSCAPE);
		else
			printAttrSet.add(OrientationRequested.PORTRAIT);

		printAttrSet.add(new Copies(1));
		printAttrSet.add(area);
		// Cleared so this job finds its page boundaries and end page afresh.
		pageNum = 0;
		keyVector.clear();

		PrinterJob printerJob = PrinterJob.getPrinterJob();
		printerJob.setPrintable(this, printerJob.defaultPage());

		// Without the dialog the job prints at once; with it, only if the user confirms.
		if (!showDialog || printerJob.printDialog(printAttrSet))
			try
		{
				printerJob.print(printAttrSet);
		} 
		catch (PrinterException e){}
	}

	/**
	 * Notifies the reporter that the "Next" button was clicked.
	 */
	public synchronized void nextPageButton_Clicked()
	{
		// Only queues the request; the worker does the move and the loading, so the caller returns
		// at once.
		queue.add(NEXT_PAGE);
		notifyAll();
	}

	/**
	 * Moves the display forward one page. When a page after the new current one exists, it points
	 * loadNextPage at the freed pad and returns true so run calls loadPage; otherwise it returns
	 * false and nothing is loaded.
	 */
	private boolean checkAndLoadNextPage()
	{
		if (getState() == BEGIN)
		{
			currentPageIndex++;
			currentPage = pad1;
			nextPage = pad2;
			prevPage = currentPage;
			currentPage = nextPage;
			pad1.setVisible(false);
			pad2.setVisible(true);

			// morePages tells whether page 2 overflowed; totalPages > 2 covers a report already
			// paged through further.
			if (morePages || totalPages > 2)
			{
				setState(PAGE_X);
				loadNextPage(pad3);
				nextPage = pad3;
				return true;
			}
			else if (totalPages == 2)
			{
				setState(LAST);
				return false;
			}
		}
		else if (getState() == PAGE_X)
		{
			currentPage.setVisible(false);
			nextPage.setVisible(true);
			currentPageIndex++;
			prevPage = currentPage;

			if (morePages)
			{
				// Each branch refills the pad that follows the new current pad in the cycle pad1,
				// pad2, pad3, which is the one that held the old previous page.
				if (currentPage == pad1)
				{
					currentPage = nextPage;
					loadNextPage(pad3);
					nextPage = pad3;			
				}
				else if (currentPage == pad2)
				{
					currentPage = nextPage;
					loadNextPage(pad1);
					nextPage = pad1;						
				}
				else
				{
					currentPage = nextPage;
					loadNextPage(pad2);
					nextPage = pad2;
				}
				return true;
			}
			else
			{
				// The page after this one was loaded earlier and none follows it, so nothing is
				// refilled.
				currentPage = nextPage;
				setState(LAST);
				return false;
			}
		}
		else if (getState() == LAST)
		{
			currentPage.setVisible(false);
			nextPage.setVisible(true);
			currentPageIndex++;
			totalPages = currentPageIndex;
			prevPage = currentPage;
			currentPage = nextPage;
			nextPage = null;
			return false;
		}
		return false;
	}

	/**
	 * Notifies the reporter that the "Previous" button was pressed.
	 */
	public synchronized void previousPageButton_Clicked()
	{
		queue.add(PREV_PAGE);
		notifyAll();
	}

	/**
	 * Moves the display back one page, first dropping LAST to PAGE_X or BEGIN. For a current page
	 * of 3 or more, the pad before the new current one in the cycle gets the page before it and
	 * true is returned. From page 2 the move lands on page 1, already held in pad1, so false is
	 * returned.
	 */
	private boolean checkAndLoadPrevPage()
	{		
		if (getState() == LAST)
		{
			if (currentPageIndex > 2)
				setState(PAGE_X);
			else
				setState(BEGIN);
		}

		// Example: at page 5 the index drops to 4 and loadPrevPage loads page 3 from
		// pageIndex.get(1); at page 3 it drops to 2 and page 1 is loaded with no boundary.
		if (currentPageIndex > 3)
		{
			currentPage.setVisible(false);
			prevPage.setVisible(true);
			currentPageIndex--;
			nextPage = currentPage;

			if (currentPage == pad1)
			{
				currentPage = prevPage;
				loadPrevPage(pad2);
				prevPage = pad2;
			}
			else if (currentPage == pad2)
			{
				currentPage = prevPage;
				loadPrevPage(pad3);
				prevPage = pad3;
			}
			else
			{
				currentPage = prevPage;
				loadPrevPage(pad1);
				prevPage = pad1;
			}
			return true;
		}
		else if (currentPageIndex == 3)
		{
			currentPage.setVisible(false);
			prevPage.setVisible(true);
			currentPageIndex--;
			nextPage = currentPage;

			if (currentPage == pad1)
			{
				currentPage = prevPage;
				loadPrevPage(pad2);
				prevPage = pad2;
			}
			else if (currentPage == pad2)
			{
				currentPage = prevPage;
				loadPrevPage(pad3);
				prevPage = pad3;
			}
			else
			{
				currentPage = prevPage;
				loadPrevPage(pad1);
				prevPage = pad1;
			}
			return true;
		}
		else if (currentPageIndex == 2)
		{
			currentPage.setVisible(false);
			prevPage.setVisible(true);
			currentPageIndex--;
			currentPage = prevPage;
			prevPage = null;
			// nextPage points at the pad on show here; the BEGIN branch of checkAndLoadNextPage
			// reassigns pad1 and pad2 before using it.
			nextPage = currentPage;
			setState(BEGIN);

			return false;
		}

		return false;
	}

	/**
	 * Writes the header, then each record's formatted text on a new line, skipping empty strings,
	 * so the output has no trailing newline. Records are read from the start whatever page is
	 * shown, and the writer is neither flushed nor closed. Returns false if the writer throws.
	 */
	private boolean printFormattedReportToStream(BufferedWriter fileWriter)
	{
		String line;

		try
		{
			fileWriter.write(reportLoader.getHeader().getFormattedRecord());
			G2Record previousRecord = reportLoader.createRecord();
			TextPadRecord reportRecord = reportLoader.getNextRecord(previousRecord);

			while (reportRecord != null)
			{
				line = reportRecord.getFormattedRecord();

				if (line.length() > 0)
				{
					fileWriter.newLine();
					fileWriter.write(line);
				}

				reportRecord = reportLoader.nextRecord(previousRecord);
			}
			return true;
		} 
		catch (IOException e){e.printStackTrace();}
		return false;
	}

	/**
	 * Same walk using getNonFormattedRecord; records that keep the interface's default empty
	 * string are left out.
	 */
	private boolean printNonFormattedReportToStream(BufferedWriter fileWriter)
	{
		String line;

		try
		{
			fileWriter.write(reportLoader.getHeader().getNonFormattedRecord());
			G2Record previousRecord = reportLoader.createRecord();
			TextPadRecord reportRecord = reportLoader.getNextRecord(previousRecord);

			while (reportRecord != null)
			{
				line = reportRecord.getNonFormattedRecord();

				if (line.length() > 0)
				{
					fileWriter.newLine();
					fileWriter.write(line);
				}

				reportRecord = reportLoader.nextRecord(previousRecord);
			}
			return true;
		} 
		catch (IOException e){e.printStackTrace();}
		return false;
	}

	/**
	 * Writes the report to the given writer.
	 * 
	 * @param file			The writer used to output the report.
	 * @param isFormatted	Indicates what version of the report to use.
	 * @return				True if the report was written, false on an I/O error.
	 */
	public boolean exportReport(BufferedWriter file, boolean isFormatted)
	{			
		return isFormatted ? printFormattedReportToStream(file) : printNonFormattedReportToStream(file);
	}

	public ReportLoader<K,D> getReportLoader()
	{
		return reportLoader;	
	}

	/**
	 * Fills pageContent with page pageToBeLoaded: header, then lines from the record after
	 * pageIndex.get(indexOfKey), or from the start for page 1, until one does not fit, then
	 * footer. A missing boundary prints the exception, clears morePages and sets LAST.
	 */
	private void loadPage(TextPad pageContent)
	{
		pageContent.clear();

		G2Record previousRecord = reportLoader.createRecord();
		if (pageToBeLoaded != 1)  
			try
		{
				previousRecord.copyFrom(pageIndex.get(indexOfKey));
		} 
		catch (IndexOutOfBoundsException e){e.printStackTrace();morePages = false;setState(LAST);return;}

		// Cleared first; set again only if this page overflows.
		if (morePages)
			morePages = false;

		TextPadRecord nextLine;
		TextPadRecord newRecord;
		G2Record temp = reportLoader.createRecord();

		pageContent.addHeader(reportLoader.getHeader(), xLoc);

		nextLine = reportLoader.getNextRecord(previousRecord);

		// With no records the page keeps its header but gets no footer, and totalPages is not
		// updated.
		if (nextLine == null)	return;

		boolean addLine = pageContent.addLine(nextLine, xLoc);
		while (addLine)
		{
			newRecord = reportLoader.nextRecord(previousRecord);

			if (newRecord == null)	break;

			addLine = pageContent.addLine(newRecord, xLoc);
			if (addLine)
			{
				temp.copyFrom(previousRecord);
			}
			else
			{
				// Only the first load of the furthest page adds a boundary, so reloading earlier
				// pages while going back appends nothing. E.g. the first load of page 2 with one
				// boundary saved adds pageIndex.get(1), the start of page 3.
				if (pageToBeLoaded == pageIndex.size()+1)
					pageIndex.add(temp);

				morePages = true;
				break;
			}
		}

		pageContent.addFooter(reportLoader.getFooter(pageToBeLoaded), xLoc);

		// A page that took every remaining record fixes the page count.
		if (!morePages)
			totalPages = pageToBeLoaded;
	}

	/**
	 * Runs after currentPageIndex has already dropped and picks the page before the new current
	 * one. At index 2 that is page 1, which needs no boundary, so indexOfKey is left alone.
	 */
	private synchronized void loadPrevPage(TextPad pageContent)
	{
		if (currentPageIndex > 2)
		{
			pageToBeLoaded = currentPageIndex - 1;
			this.pageContent = pageContent;
			indexOfKey = pageToBeLoaded - 2;
		}
		else if (currentPageIndex == 2)
		{
			pageToBeLoaded = 1;
			this.pageContent = pageContent;
		}
	}

	/**
	 * E.g. with page 3 current this selects page 4 and pageIndex.get(2).
	 */
	private synchronized void loadNextPage(TextPad pageContent)
	{
		pageToBeLoaded = currentPageIndex + 1;
		indexOfKey = pageToBeLoaded - 2;
		this.pageContent = pageContent;
	}

	/**
	 * Handles each request outside the monitor, so the button handlers are not blocked while a
	 * page loads. It then tells listeners which buttons may be turned on; these callbacks run on
	 * this thread, and the loop only ever enables buttons, never disables them.
	 */
	public void run()
	{
		while (!shutDown)
		{		
			try
			{
				synchronized(this)
				{
					// Woken by clicks and shutDown(). Each pass handles one queued request, and
					// waits only when none remain.
					while (queue.isEmpty() && !shutDown)
						wait(); //key to saving CPU cycles
				}

				if (!shutDown)
				{
					if (queue.isEmpty())	continue;

					int requestType = queue.remove(0);

					if (requestType == NEXT_PAGE)
					{
						if (checkAndLoadNextPage())	
							loadPage(pageContent);
					}
					else if (requestType == PREV_PAGE)
					{
						if (checkAndLoadPrevPage())
							loadPage(pageContent);
					}

					if (getState() != LAST)
						for (ReporterListener listener:reporterListeners)
							listener.enableNextButton();

					if (getState() != BEGIN)
						for (ReporterListener listener:reporterListeners)
							listener.enablePreviousButton();
				}
			}
			catch (InterruptedException e){}
		}		
	}

	/**
	 * Shuts down the thread running in the reporter.
	 */
	public synchronized void shutDown()
	{
		// Setting the volatile flag and waking run ends the loop after any page now being loaded.
		shutDown = true;
		notifyAll();
	}

	private void setState(int s)
	{
		state = s;
	}
}
