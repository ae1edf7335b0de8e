/*
 * A Swing internal frame where the user picks materials and either the current inventory level or
 * a date range, then gets an inventory report in a new ReportWindow. setRemoteServer must run
 * first: it sets remoteServer and clientId, loads endOfDay from setup and fills the material list.
 * valueChanged keeps materials in step with the list selection. mouseReleased sends clicks to
 * reportButton_Clicked, which calls getCurrentInventories or createDatabase; each writes a local
 * Pds file named from the clock, appends a ReportQueueItem and returns its index for the report
 * loader. databaseActionPerformed keeps the date format, weight unit, endOfDay and material list
 * current as setup and material records change.
 */
package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.DatePanel;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.InventoryReportData;
import dac.data.InventoryReportKey;
import dac.data.Pds;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GeneralMaterialFilter;
import dac.data.filters.InventoryFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.InventoryReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Inventory Level screen.
 */
public class InventoryLevel extends JInternalFrame implements Screen,
  MouseListener, ListSelectionListener {

  /**
   * Code 10001 write, update or add actions on setup ids 1, 4 and 5 replace the date format index
   * (and redraw both date fields), the weight unit and endOfDay. A code 2 ADD of a material adds
   * it to the list and records an inventory entry for it. Any exception is printed and swallowed,
   * so a bad cast leaves earlier state as it was.
   */
  @Override public final void databaseActionPerformed(final DatabaseAction action) {
    final int databaseCode = action.getDatabaseCode();
    final DatabaseMethod method = action.getMethod();

    try {
      if (databaseCode == 10001) {
        if (method == DatabaseMethod.WRITE || method == DatabaseMethod.UPDATE
          || method == DatabaseMethod.ADD) {

          if (((SetupKey)action.getKey()).getId() == 1) {
            dateFormatIndex = ((SetupData)action.getData()).getInt();
            startDateField.setText(startDate.formatDate(dateFormatIndex));
            stopDateField.setText(stopDate.formatDate(dateFormatIndex));
          }
          else if (((SetupKey)action.getKey()).getId() == 4) {
            wtUnit = ((SetupData)action.getData()).getInt();
          }
          else if (((SetupKey)action.getKey()).getId() == 5) {
            // getL() is read as minutes and scaled to milliseconds, the same scaling
            // setRemoteServer uses (60000L); a value of 360 gives 21,600,000 ms, i.e. 06:00.
            endOfDay = ((SetupData)action.getData()).getL() * 1000L * 60L;
          }
        }
      }
      else if (databaseCode == 2) {
        if (method == DatabaseMethod.ADD) {
          final GeneralMaterialKey key = (GeneralMaterialKey)action.getKey();
          final GeneralMaterialData data = (GeneralMaterialData)action.getData();
          // The list text is the code followed by the trimmed description. valueChanged and
          // createDatabase read the code back as the first 20 characters, and 20 is the width
          // handed to Util.addItem.
          final String materialName = key.getCode() + data.getDesc().trim();

          // add the material name
          Util.addItem(materialList, materialName, 20);

          // update the inventory db
          final InventoryKey key1 = new InventoryKey();
          // The entry is keyed by material code and the local clock, with no server offset. Type 1
          // with amount 0 carries the new material's on-hand quantity as its level, and
          // createDatabase turns type 1 entries into level records. A nonzero result from table 16
          // is only logged.
          final long now = System.currentTimeMillis();

          key1.setMatCode(key.getCode());
          key1.setTime(now);

          final InventoryData data1 = new InventoryData();

          data1.setInventoryLevel(data.getQoh());
          data1.setType((short)1);
          data1.setAmount(0L);

          final RemoteRecord record = remoteServer.remoteRequest(clientId,
              16, DatabaseMethod.ADD, key1, data1);

          if (record.result != 0) {
            System.err.println("(InventoryLevel:DatabaseActionPerformed: " +
                "Error adding to DB.");
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reset the radio buttons and deselect items.
   */
  private void clearButton_Clicked() {
    // Both radio buttons are set explicitly here; mouseReleased also sets them in pairs, which is
    // how only one stays selected.
    currentLevelButton.setSelected(true);
    dateRangeButton.setSelected(false);

    // getSelectedIndex returns -1 when nothing is selected, the same value as ERROR.
    if (materialList.getSelectedIndex() != ERROR) {
      materialList.clearSelection();
    }
  }

  /**
   * Create the pds database and add the material names
   * to match the selected materials.
   */
  private int createDatabase(final long _startDate, final long _stopDate) {
    // Works in two passes. The first pages inventory entries from table 16 into a temp Pds as one
    // level record per entry, keyed by day index and material. The second walks that temp file,
    // carrying a running level per selected material, and writes one merged record per material
    // and day into a file named from the current time. Returns the new queue index, or ERROR after
    // an IOException.
    try {
      InventoryKey key = new InventoryKey();
      InventoryData data = new InventoryData();
      InventoryReportKey key1 = new InventoryReportKey();
      InventoryReportData data1 = new InventoryReportData();
      boolean beginningDate = false;
      final Calendar cal = Calendar.getInstance();
      // The name is hour, minute, second and millisecond run together; at 14:05:09.042 it is
      // "140509042", so two reports started in the same millisecond get the same name.
      final String fileName = String.format("%02d%02d%02d%03d",
        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
      Pds pds1 = new Pds(mlanDataHome, INVENTORY_FILENAME + "temp",
        InventoryReportKey.class, InventoryReportData.class);

      // If a file of that name already exists, create(true) is called on it and a new Pds is
      // opened over the same name before any insert.
      if (pds1.exists()) {
        pds1.create(true);
        pds1 = new Pds(mlanDataHome, INVENTORY_FILENAME + "temp",
          InventoryReportKey.class, InventoryReportData.class);
      }

      // The lower time bound comes from the startTime field that reportButton_Clicked sets, not
      // from _startDate, which is one day later.
      key.setTime(startTime);

      InventoryFilter filter = new InventoryFilter(key, data,
        buildInventoryClause(key, _stopDate), MAX_RECORDS,
        _stopDate + G2Constants.ONE_DAY, materials);

      QueryResult qr = remoteServer.multiRequest(clientId, 16,
        filter);

      // A full batch (size >= MAX_RECORDS) asks for more from the last key's time, since the
      // clause's lower bound is a strict ">". A short batch or a nonzero result ends the loop.
      while (qr.result == 0) {
        if (qr.size() > 0) {
          for (G2Record record : (Iterable<G2Record>)qr) {
            key = (InventoryKey)record.key;
            data = (InventoryData)record.data;

            // key and data are assigned before this skip, so a skipped last record still sets the
            // start point of the next page.
            if (data.getInventoryLevel() < 1) {
              continue;
            }

            // find the start of the day of this entry
            cal.setTimeInMillis(key.getTime());

            // Subtracting the hours, minutes, seconds and milliseconds gives local midnight of the
            // entry's day; an entry at 14:30 gives midnight of that day.
            final long firstentry = key.getTime() -
              ((cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) +
              (cal.get(Calendar.MINUTE) * 60 * 1000) +
              (cal.get(Calendar.SECOND) * 1000) +
              (cal.get(Calendar.MILLISECOND)));
            final long endOfFirstDay;

            // endOfFirstDay is the latest end-of-day cutoff at or before the entry. With endOfDay
            // at 06:00, an entry at 14:30 gets 06:00 the same day, and an entry at 03:00 gets
            // 06:00 the day before.
            if (key.getTime() >= firstentry + endOfDay) {
              endOfFirstDay = firstentry + endOfDay;
            }
            else {
              endOfFirstDay = firstentry + endOfDay - G2Constants.ONE_DAY;
            }

            // days since the start date
            key1.setIndex((int)((endOfFirstDay -
              _startDate) / G2Constants.ONE_DAY));
            // The stored time is one day before the cutoff.
            key1.setTime(endOfFirstDay - G2Constants.ONE_DAY);
            key1.setMatCode(key.getMatCode());

            // Type 1 entries become log 2 level records with value 0 and the entry's level. Types
            // 2 and 3 are skipped. Any other type is inserted with the log and data values still
            // held in the reused key1 and data1 from the last level record.
            if ((data.getType() == 1) && (!beginningDate)) {
              key1.setLog(2);
              data1.setValue(0);
              data1.setInventory(data.getInventoryLevel());
              beginningDate = true;
            }
            else if (data.getType() == 3 ||
                data.getType() == 2) {
              continue;
            }
            else if (data.getType() == 1 && beginningDate) {
              key1.setLog(2);
              data1.setValue(0);
              data1.setInventory(data.getInventoryLevel());
            }

            pds1.insert(key1, data1);
          }
        }

        // get more, unless this was the end
        if (qr.size() >= MAX_RECORDS) {
          // The filter is moved past the last record read and given a new clause, then reused for
          // the next page.
          filter.setKeyData(key, data);
          filter.setWhereClaus(buildInventoryClause(key, _stopDate));

          qr = remoteServer.multiRequest(clientId, 16, filter);
        }
        else {
          break;
        }
      }

      // merge the entries per material and day into the report file
      InventoryReportKey key2 = new InventoryReportKey();
      InventoryReportData data2 = new InventoryReportData();
      InventoryReportKey key3 = new InventoryReportKey();
      InventoryReportData data3 = new InventoryReportData();
      // num is passed to next starting at 1 and goes up by one on each call.
      long num = 1;
      Pds pds = new Pds(mlanDataHome, INVENTORY_FILENAME + fileName,
        InventoryReportKey.class, InventoryReportData.class);

      if (pds.exists()) {
        pds.create(true);
        pds = new Pds(mlanDataHome, INVENTORY_FILENAME + fileName,
          InventoryReportKey.class, InventoryReportData.class);
      }

      // One InventoryItem per selected entry, with the code trimmed and level 0. indexOf finds
      // items through InventoryItem.equals, which compares only material.
      final List list = new Vector();
      final Object[] o = materialList.getSelectedValuesList().toArray();

      for (int i = 0; i < o.length; i++) {
        list.add(new InventoryItem(((String)o[i]).
          substring(0, 20).trim(), 0L));
      }

      int i = ERROR;

      // The first record becomes the pending output record in key2/data2. A log 1 or 2 record also
      // sets its material's running level.
      if (pds1.first(key2, data2)) {
        if ((i = list.indexOf(new InventoryItem(key2.
            getMatCode().trim()))) != ERROR && (key2.getLog() == 2 ||
            key2.getLog() == 1)) {
          ((InventoryItem)list.get(i)).inventory = data2.getInventory();
        }

        while (pds1.next(key3, data3, num++)) {
          /*
           * first check the level
           * if there is a level entry
           * then reset the level
           * otherwise add the entry to the level
           */
          long level = 0;

          // level starts from the running level of the pending record's material, or 0 when that
          // material is not among the selected ones.
          if ((i = list.indexOf(new InventoryItem(key2.
              getMatCode().trim()))) != ERROR) {
            level = ((InventoryItem)list.get(i)).inventory;
          }

          // Same day and same material: the record folds into the pending one instead of being
          // written. Trace for material A: pending day 0 at 50 (A=50), then day 0 at 40 gives
          // value 50+0=50, level 40, A=40. Then day 1 at 45 is a new day, so A=45, day 0 is
          // written as value 50, inventory 40, and day 1 becomes pending with inventory 45.
          if (key3.getIndex() == key2.getIndex() &&
              key3.getMatCode().trim().equals(key2.getMatCode().trim())) {
            // still on same day
            level = level + data3.getValue();

            final long value = level;

            if (key3.getLog() == 2 ||
                key3.getLog() == 1) {
              level = data3.getInventory();
            }

            // Only the material code changes here, being trimmed; index and time are set to their
            // current values.
            key2.setIndex(key2.getIndex());
            key2.setMatCode(key2.getMatCode().trim());
            key2.setTime(key2.getTime());

            data2.setValue(value);
            data2.setInventory(level);

            if (i != ERROR) {
              ((InventoryItem)list.get(i)).inventory = level;
            }

            continue;
          }

          // a new day, so go with the new materialCode's inventory bal.
          if (key2.getMatCode().trim().equals(key3.getMatCode().trim())) {
            if (key3.getLog() == 2 ||
                key3.getLog() == 1) {
              ((InventoryItem)list.get(i)).inventory = data3.getInventory();
            }
            else {
              ((InventoryItem)list.get(i)).inventory = data3.getValue() + level;
            }
          }
          else { // until now, level points to the last inventory level
            // so do the same thing here because this has a new matCode
            i = list.indexOf(new InventoryItem(key3.getMatCode().trim()));

            if (key3.getLog() == 2 ||
                key3.getLog() == 1) {
              ((InventoryItem)list.get(i)).inventory = data3.getInventory();
            }
            else {
              ((InventoryItem)list.get(i)).inventory += data3.getValue();
            }
          }

          // The finished pending record is written. The current record then becomes pending, with
          // its inventory replaced by its material's running level.
          pds.write(key2, data2);
          key2.copyFrom(key3);
          data2.copyFrom(data3);
          data2.setInventory(((InventoryItem)list.get(i)).inventory);
        }

        // Writes the last pending record, which the loop never writes.
        pds.write(key2, data2);
      }

      // The returned index is the new item's position in reportQueue; reportButton_Clicked uses it
      // to get the file name back.
      i = reportQueue.size();
      reportQueue.add(new ReportQueueItem(fileName));

      return i;
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    // Only IOException is caught here; other exceptions reach reportButton_Clicked, which catches
    // Exception.
    return ERROR;
  }

  /**
   * Build the where clause for the date range and the selected materials.
   */
  private String buildInventoryClause(final InventoryKey key, final long date) {
    // Both bounds compare one packed number built from the row's date fields, with each field at
    // its own power of ten; for 10:05:09.042 the time part is 100,000,000 + 500,000 + 9,000 + 42 =
    // 100,509,042. Util.getSQLTime supplies the values it is compared to. Both bounds are strict,
    // and the upper one is date plus one day.
    StringBuilder where = new StringBuilder();

    // the time
    where.append("year * 10000000000000");
    where.append(" + month * 100000000000");
    where.append(" + day * 1000000000");
    where.append(" + hour * 10000000");
    where.append(" + minute * 100000");
    where.append(" + second * 1000");
    where.append(" + millisecond > ").append(
      Util.getSQLTime(key.getTime()));

    where.append(" AND year * 10000000000000");
    where.append(" + month * 100000000000");
    where.append(" + day * 1000000000");
    where.append(" + hour * 10000000");
    where.append(" + minute * 100000");
    where.append(" + second * 1000");
    where.append(" + millisecond < ").append(Util.getSQLTime(date +
      G2Constants.ONE_DAY));

    // the material code
    where.append(" AND (");

    // Each code is trimmed, put in double quotes and joined with OR. The closing parenthesis is
    // written on the last pass; reportButton_Clicked turns away an empty selection, so at least
    // one pass runs.
    for (int i = 0; i < materials.size(); i++) {
      where.append("material = \"").append(materials.get(i).trim()).
        append("\"");

      if (i < materials.size() - 1) {
        where.append(" OR ");
      }
      else {
        where.append(" )");
      }
    }

    return where.toString();
  }

  /**
   * Build the pds from the on hand table.
   */
  private int getCurrentInventories() {
    // For each selected code, the material is read from table 2 and written as a log 1 record with
    // index 0, the current time, empty activity, and both value and inventory set to its on-hand
    // quantity. Codes whose lookup returns nonzero are left out. Returns the queue index, or ERROR
    // after any exception.
    try {
      final InventoryReportKey key1 = new InventoryReportKey();
      final InventoryReportData data1 = new InventoryReportData();

      final Calendar cal = Calendar.getInstance();
      final String fileName = String.format("%02d%02d%02d%03d",
        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
        cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
      Pds pds = new Pds(mlanDataHome, INVENTORY_FILENAME + fileName,
        InventoryReportKey.class, InventoryReportData.class);

      if (pds.exists()) {
        pds.create(true);
        pds = new Pds(mlanDataHome, INVENTORY_FILENAME + fileName,
          InventoryReportKey.class, InventoryReportData.class);
      }

      for (int i = 0; i < materials.size(); i++) {
        final String materialCode = materials.get(i);
        final GeneralMaterialKey key =
          new GeneralMaterialKey(materialCode);
        final GeneralMaterialData data = new GeneralMaterialData();
        final RemoteRecord record = remoteServer.remoteRequest(clientId,
          2, DatabaseMethod.GET, key, data);

        if (record.result == 0) {
          // key1 and data1 are reused for every material, and each write sets every field again
          // first.
          key1.setIndex(0);
          key1.setTime(System.currentTimeMillis());
          key1.setMatCode(((GeneralMaterialKey)record.key).getCode());
          key1.setLog(1);

          data1.setValue(((GeneralMaterialData)record.data).getQoh());
          data1.setActivity("");
          data1.setInventory(((GeneralMaterialData)record.data).getQoh());

          pds.write(key1, data1);
        }
      }

      final int i = reportQueue.size();
      reportQueue.add(new ReportQueueItem(fileName));

      return i;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return ERROR;
  }

  /**
   * Clears the list model and reloads every material from table 2 in pages of MAX_RECORDS. Each
   * later page asks for codes greater than the last one read, and a new filter is built for it. A
   * short page or a nonzero result stops the loop, and an IOException leaves the list partly
   * filled.
   */
  private void loadMaterialList() {
    try {
      mlistModel.clear();

      GeneralMaterialKey key = new GeneralMaterialKey();
      GeneralMaterialData data = new GeneralMaterialData();

      GeneralMaterialFilter filter = new GeneralMaterialFilter(key, data,
          "", MAX_RECORDS, null);

      QueryResult qr = remoteServer.multiRequest(clientId, 2,
          filter);

      while (qr.result == 0) {
        for (G2Record record : (Iterable<G2Record>)qr) {
          key = (GeneralMaterialKey)record.key;
          data = (GeneralMaterialData)record.data;

          final String materialName = key.getCode() + data.getDesc().trim();

          Util.addItem(materialList, materialName, 20);
        }

        if (qr.size() >= MAX_RECORDS) {
          filter = new GeneralMaterialFilter(key, data,
              "material > \"" + key.getCode().trim() + "\"",
              MAX_RECORDS, null);

          qr = remoteServer.multiRequest(clientId, 2,
              filter);
        }
        else {
          break;
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks the selection and dates, builds the report file through one of the two builders, then
   * opens a full-screen ReportWindow over it.
   */
  private void reportButton_Clicked() {
    if (materialList.isSelectionEmpty()) {
      // one of the materials must be selected
      G2Client.showMessage(getMsg("Attention"), getMsg("Select materials.") + ".",
          getMsg("Okay"));

      return;
    }

    try {
      // The wait cursor is reset in the finally block, so every early return below also restores
      // it.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // first create any needed databases
      int i;

      if (currentLevelButton.isSelected()) {
        i = getCurrentInventories();
      }
      else {
        // Both chosen dates are moved by endOfDay; with endOfDay at 06:00, midnight becomes 06:00.
        // startTime is stored in the field before validation, so it changes even when the dates
        // are rejected.
        startTime = startDate.getTimeInMillis();

        final long stopTime = stopDate.getTimeInMillis();
        startTime += endOfDay;
        final long thisStop = stopTime + endOfDay;

        if (startTime > thisStop) {
          // start date must come before stop date, try again
          G2Client.showMessage(
              getMsg("Attention"),
              getMsg("Start date must come before stop date") + ".",
              getMsg("OKay"));

          return;
        }
        else {
          // The key time of the record that FIRST returns from table 16 is used as the earliest
          // possible date; a stop date before it is rejected, and the message shows that record's
          // date.
          final RemoteRecord record = remoteServer.remoteRequest(clientId,
              16, DatabaseMethod.FIRST, new InventoryKey(),
              new InventoryData());

          if (record.result != 0) {
            G2Client.showMessage(getMsg("Attention"),
                getMsg("No records found"), getMsg("Okay"));

            return;
          }

          final long firstRecord = ((InventoryKey)record.key).getTime();

          if (thisStop < firstRecord) {
            final Date firstDate = new Date(firstRecord);
            final DateFormat format = new SimpleDateFormat("MMM dd yyyy");

            G2Client.showMessage(getMsg("Attention"),
                getMsg("No records found, please reselect the stop date after") +
                " " + format.format(firstDate),
                getMsg("OKay"));

            return;
          }

          // Both bounds are moved one more day; createDatabase then measures day indexes from
          // startTime plus one day.
          i = createDatabase(startTime + G2Constants.ONE_DAY,
              thisStop + G2Constants.ONE_DAY);
        }
      }

      // i < 0 already covers ERROR, so any failed build ends here without a report.
      if (i == ERROR || i < 0) {
        return;
      }

      // get the pds
      final Pds pds = new Pds(mlanDataHome, INVENTORY_FILENAME +
          reportQueue.get(i).fileName, InventoryReportKey.class,
          InventoryReportData.class);
      // Page metrics come from the client, with head and foot heights fixed by this class.
      final G2Client client = G2Client.get();
      final ReportMetrics metrics = client.getPageMetrics();

      metrics.fontName = client.getFontName(27);
      metrics.fontSize = client.getFontSize(33);
      metrics.headHeight = HEAD_HEIGHT;
      metrics.footHeight = FOOT_HEIGHT;

      // The loader gets endOfDay converted back to minutes; 21,600,000 ms gives 360.
      final InventoryReportLoader loader = new InventoryReportLoader(
        dateRangeButton.isSelected(), currentLevelButton.isSelected(), wtUnit,
        metrics, startTime, startDateField.getText(),
        stopDateField.getText(), pds, (int)(endOfDay / 60000L));
      final ReportWindow reportWindow = new ReportWindow<>(
        getMsg("Inventory Report"), new Reporter<>(loader,
        metrics));

      // Open report windows are kept so setRemoteServer can close them when the connection
      // changes.
      listeners.add(reportWindow); // keep a list of listeners

      reportWindow.setBounds(0, 0, G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
      reportWindow.toFront();
      reportWindow.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(final WindowEvent we) {
            final Window window = we.getWindow();

            // A window is dropped from the list on closing only if it implements
            // WindowCloseActionListener, the type the list holds.
            if (window instanceof WindowCloseActionListener) {
              listeners.remove(window);
            }
          }
        });
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Sets clientId, resets the radio buttons and selection, then swaps the server. Every open
   * report window is sent closeWindow and the list is emptied. With a non-null server, setup id 5
   * from table 7 sets endOfDay (minutes to ms); a RemoteException or a nonzero result keeps the
   * old endOfDay. The material list is then reloaded.
   */
  @Override public final void setRemoteServer(final ServerConnection _remoteServerConnection) {
    clientId = _remoteServerConnection.clientId;

    clearButton_Clicked();

    remoteServer = _remoteServerConnection.server;

    if (listeners.size() != 0) {
      final Iterator it = listeners.iterator();

      while (it.hasNext()) {
        ((WindowCloseActionListener)it.next()).closeWindow(
          new WindowCloseActionEvent(this));
      }

      listeners.clear();
    }

    if (remoteServer != null) {
      final SetupKey setupKey = new SetupKey(5);
      final SetupData setupData = new SetupData();

      try {
        final RemoteRecord record = remoteServer.remoteRequest(clientId,
            7, DatabaseMethod.GET, setupKey, setupData);

        if (record.result == 0) {
          endOfDay = ((SetupData)record.data).getL() * 60000L;
        }
      }
      catch (RemoteException e) {
      }

      loadMaterialList();
    }
  }

  /**
   * Rebuilds materials from scratch on each selection change. The first 20 characters are kept
   * untrimmed here; createDatabase and buildInventoryClause trim them.
   */
  @Override public void valueChanged(final ListSelectionEvent _listSelectionEvent) {
    if (_listSelectionEvent.getSource() == materialList) {
      final List materialNames = materialList.getSelectedValuesList();

      materials = new Vector<>();

      final Iterator it = materialNames.iterator();

      while (it.hasNext()) {
         // only get the material code, not the desc
        final String materialName = (String)it.next();

        materials.add(materialName.substring(0,
            20));
      }
    }
  }

  @Override public void mouseExited(final MouseEvent _mouseEvent) {
  }

  @Override public void mousePressed(final MouseEvent _mouseEvent) {
  }

  @Override public void mouseEntered(final MouseEvent _mouseEvent) {
  }

  @Override public void mouseClicked(final MouseEvent _mouseEvent) {
  }

  /**
   * Opening one date panel disables the other field, so only one panel can be open. The field's
   * position is converted from its parent's coordinates to the content pane, which holds the
   * panels. The stop panel is shifted left by its width less the field's, so its right edge lines
   * up with the field's.
   */
  @Override public void mouseReleased(final MouseEvent _mouseEvent) {
    final Component component = _mouseEvent.getComponent();

    // show a date panel below its field
    if (component == startDateField && !startDate.isVisible()
        && startDateField.isEnabled()) {
      final Point location = component.getLocation();

      location.translate(0, component.getHeight());

      final Point point = SwingUtilities.convertPoint(component.getParent(),
          location, this.getContentPane());

      startDate.setLocation(point);
      startDate.setVisible(true);
      stopDateField.setEnabled(false);
    }
    else if (component == stopDateField && !stopDate.isVisible()
        && stopDateField.isEnabled()) {
      final Point location = component.getLocation();

      location.translate(component.getWidth() - stopDate.getWidth(),
          component.getHeight());

      final Point point = SwingUtilities.convertPoint(component.getParent(),
          location, this.getContentPane());

      stopDate.setLocation(point);
      stopDate.setVisible(true);
      startDateField.setEnabled(false);
    }

    // a date was picked, copy it to its field
    if (component == startDate && !startDate.isVisible()) {
      startDateField.setEnabled(true);
      startDateField.setText(startDate.formatDate(dateFormatIndex));
      startDate.setVisible(false);
      stopDateField.setEnabled(true);
    }
    else if (component == stopDate && !stopDate.isVisible()) {
      stopDateField.setEnabled(true);
      stopDateField.setText(stopDate.formatDate(dateFormatIndex));
      stopDate.setVisible(false);
      startDateField.setEnabled(true);
    }

    if (component == clearButton) {
      clearButton_Clicked();
    }
    else if (component == reportButton) {
      reportButton_Clicked();
    }
    else if (component == currentLevelButton) {
      currentLevelButton.setSelected(true);
      dateRangeButton.setSelected(false);
    }
    else if (component == dateRangeButton) {
      dateRangeButton.setSelected(true);
      currentLevelButton.setSelected(false);
    }
  }

  /**
   * Constructor
   */
  InventoryLevel(final String menuitem) {
    // The content pane uses a null layout, so every control is placed by the setBounds calls
    // below.
    super(menuitem, true, true, true, true);

    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.getContentPane().setLayout(null);

    listeners = new Vector<>();
    reportQueue = new Vector<>();

    dateFormatIndex = G2Client.get().getDateFormat();

    /*
     * Get time
     */
    final Calendar cal = Calendar.getInstance();
    long time = System.currentTimeMillis();
    // Both date panels start at the local clock plus the server time offset.
    time = time + G2Client.getServerTimeOffSet();

    cal.setTimeInMillis(time);
    startDate = DatePanelCreator.getInstance(cal);
    stopDate = DatePanelCreator.getInstance(cal);

    final JLabel startLabel = new JLabel(getMsg("Start Date"));
    final JLabel stopLabel = new JLabel(getMsg("Stop Date"));

    startDateField = new JLabel(startDate.formatDate(dateFormatIndex),
        SwingConstants.CENTER);
    stopDateField = new JLabel(stopDate.formatDate(dateFormatIndex),
        SwingConstants.CENTER);

    currentLevelButton = new JRadioButton(getMsg("Current Inventory Level"));
    dateRangeButton = new JRadioButton(getMsg("Date Range:"));

    mlistModel = new DefaultListModel<>();

    materialList = new JList<>(mlistModel);

    final JScrollPane materialPanel = new JScrollPane(materialList);

    materialList.setSelectionModel(new DefaultListSelectionModel());
    materialList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    clearButton = new JButton(getMsg("Clear"));
    reportButton = new JButton(getMsg("Start Report"));

    final JLabel materialLabel = new JLabel(getMsg("Material"));
    final JPanel dateRange = new JPanel();
    final JPanel start = new JPanel();
    final JPanel stop = new JPanel();

    dateRange.setOpaque(false);
    start.setOpaque(false);
    stop.setOpaque(false);

    dateRange.setLayout(null);
    start.setLayout(null);
    stop.setLayout(null);

    currentLevelButton.setOpaque(false);
    dateRangeButton.setOpaque(false);
    currentLevelButton.setBackground(this.getBackground());

    startDateField.setBackground(G2Prefs.FIELD_BG);
    stopDateField.setBackground(G2Prefs.FIELD_BG);

    materialList.setBackground(G2Prefs.FIELD_BG);
    materialLabel.setBackground(this.getBackground());
    dateRange.setBackground(this.getBackground());
    start.setBackground(this.getBackground());
    stop.setBackground(this.getBackground());

    currentLevelButton.setBounds(15, 10, 210, 20);
    dateRange.setBounds(10, 35, 590, 55);
    dateRangeButton.setBounds(5, 15, 200, 30);
    start.setBounds(210, 2, 190, 52);
    stop.setBounds(405, 2, 190, 52);
    startLabel.setBounds(10, 3, 170, 20);
    stopLabel.setBounds(10, 3, 170, 20);
    startDateField.setBounds(10, 28, 120, 20);
    stopDateField.setBounds(10, 28, 120, 20);
    reportButton.setBounds(460, 490, 140, 30);
    clearButton.setBounds(460, 10, 140, 25);
    materialLabel.setBounds(10, 100, 160, 25);
    materialPanel.setBounds(10, 135, 590, 342);

    startDateField.setOpaque(true);
    stopDateField.setOpaque(true);

    clearButton.setFont(G2Prefs.BUTTON_FONT);
    reportButton.setFont(G2Prefs.BUTTON_FONT);
    currentLevelButton.setFont(G2Prefs.BUTTON_FONT);
    dateRangeButton.setFont(G2Prefs.BUTTON_FONT);

    materialLabel.setFont(G2Prefs.LABEL_FONT);

    startDateField.setFont(G2Prefs.FIELD_FONT);
    stopDateField.setFont(G2Prefs.FIELD_FONT);

    materialList.setFont(G2Prefs.LIST_FONT);

    materialLabel.setForeground(this.getForeground());
    currentLevelButton.setForeground(this.getForeground());

    startDateField.setForeground(G2Prefs.FIELD_FG);
    stopDateField.setForeground(G2Prefs.FIELD_FG);

    materialList.setForeground(G2Prefs.FIELD_FG);

    dateRange.setForeground(this.getForeground());
    start.setForeground(this.getForeground());
    stop.setForeground(this.getForeground());
    startLabel.setForeground(this.getForeground());
    stopLabel.setForeground(this.getForeground());
    dateRangeButton.setForeground(this.getForeground());
    materialList.setEnabled(true);

    // The date panels are added first, so they sit above the other controls in the content pane's
    // stacking order and cover the fields when shown.
    this.getContentPane().add(startDate);
    this.getContentPane().add(stopDate);
    this.getContentPane().add(currentLevelButton);
    this.getContentPane().add(dateRange);
    this.getContentPane().add(clearButton);
    this.getContentPane().add(reportButton);
    this.getContentPane().add(materialLabel);
    this.getContentPane().add(materialPanel);
    dateRange.add(dateRangeButton);
    dateRange.add(start);
    dateRange.add(stop);
    start.add(startDateField);
    start.add(startLabel);
    stop.add(stopLabel);
    stop.add(stopDateField);
    startLabel.setBackground(startLabel.getParent().getBackground());
    stopLabel.setBackground(stopLabel.getParent().getBackground());
    dateRangeButton.setBackground(dateRangeButton.getParent().getBackground());
    materialPanel.getViewport().setBackground(
        materialPanel.getParent().getBackground());
    materialPanel.setVisible(true);
    startDate.setVisible(false);
    stopDate.setVisible(false);
    currentLevelButton.setSelected(true);
    dateRangeButton.setSelected(false);
    wtUnit = G2Client.get().getWeightUnit();

    // The two arrays are paired by position, and colors[0] and colors[1] come back in the same
    // order as background and foreground.
    final int[] keySet = { 2000069, 2000071 };
    final int[] dataSet = { SetupData.INVENTORY_BG, SetupData.INVENTORY_FG };
    final Color[] colors = G2Client.get().getColors(keySet, dataSet);

    this.getContentPane().setBackground(colors[0]);
    this.getContentPane().setForeground(colors[1]);

    clearButton.addMouseListener(this);
    reportButton.addMouseListener(this);
    startDateField.addMouseListener(this);
    stopDateField.addMouseListener(this);
    startDate.addMouseListener(this);
    stopDate.addMouseListener(this);
    materialList.addListSelectionListener(this);
    materialList.addMouseListener(this);
    currentLevelButton.addMouseListener(this);
    dateRangeButton.addMouseListener(this);

    // Directory where every Pds report file, temp or named, is created.
    mlanDataHome = G2Client.getDataDir();

    // Registers for the actions handled by databaseActionPerformed.
    G2Client.get().addDatabaseListener(this);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Allows the material name to be added to use for the report information.
   * Also use to compare to the materialname in inventory db.
   * Do not add the material name to the item until Start Report is pressed.
   */
  class InventoryItem {
    /**
     * Running level for this material while createDatabase merges records; equals ignores it.
     */
    public long inventory;
    public String material;

    /**
     * Constructor
     *
     * @param _matcode
     */
    InventoryItem(final String _matcode) {
      material = _matcode;
    }

    /**
     * Constructor
     *
     * @param _matcode
     * @param _inventory
     */
    InventoryItem(final String _matcode, final long _inventory) {
      material = _matcode;
      inventory = _inventory;
    }

    /**
     * Equals
     *
     * @param _o
     */
    @Override
    public boolean equals(final Object _o) {
      return ((_o instanceof InventoryItem) && material
        .equals(((InventoryItem)_o).material));
    }
  }

  /**
   * Names one report file by the suffix added after INVENTORY_FILENAME; two items are equal when
   * their names match.
   */
  class ReportQueueItem {
    public String fileName;

    ReportQueueItem(final String _fileName) {
      fileName = _fileName;
    }

    @Override
    public boolean equals(final Object _o) {
      return ((_o instanceof ReportQueueItem) && fileName
        .equals(((ReportQueueItem)_o).fileName));
    }
  }

  /**
   * Null until setRemoteServer supplies a connection.
   */
  private RemoteServer remoteServer = null;
  private RemoteClientId clientId = null;

  private JLabel startDateField;
  private JLabel stopDateField;

  private JButton reportButton;
  private JButton clearButton;

  private JRadioButton currentLevelButton;
  private JRadioButton dateRangeButton;

  private JList<String> materialList;
  private DefaultListModel<String> mlistModel;

  private DatePanel startDate;
  private DatePanel stopDate;

  private final String mlanDataHome;
  /**
   * Index passed to formatDate for both date fields; changed by setup id 1.
   */
  private int dateFormatIndex;
  private int wtUnit;

  /**
   * Milliseconds after midnight at which a business day ends; createDatabase's day cutoffs and the
   * loader's minutes come from it.
   */
  private long endOfDay;
  /**
   * Start of the date range including endOfDay, set by reportButton_Clicked and read by
   * createDatabase and the loader.
   */
  private long startTime;

  // selected material codes
  private List<String> materials;

  // open report windows
  private List<WindowCloseActionListener> listeners;
  /**
   * Grows by one item for each report built; builders return the index of their item.
   */
  private List<ReportQueueItem> reportQueue;

  private static final long serialVersionUID = -6009242879011162040L;
  private static final int HEAD_HEIGHT = 80;
  private static final int FOOT_HEIGHT = 20;
  /**
   * Page size for every multiRequest, and the size that counts as a full page when deciding to
   * fetch more.
   */
  private static final int MAX_RECORDS = 100;
  /**
   * Equal to -1, the value JList and List.indexOf return when nothing matches.
   */
  private static final int ERROR = -1;
  private static final String INVENTORY_FILENAME = "InventoryReport";

  /**
   * All screen text goes through G2Client.getText with this screen's fixed group number.
   */
  private static String getMsg(final String msg) {
    return G2Client.getText((short)43, msg);
  }
}
