/*
 * Runs an internal-frame editor for general material records held on a remote server. The user
 * picks an entry from a paged material list, edits it across General, Supplier and AIMS tabs, and
 * then saves, deletes or reports on it. Quantities are stored as integers and shown in kilograms
 * or pounds through the multiplier field, while prices are stored on a per-kilogram basis and
 * converted with 0.4536 whenever pounds are chosen. The changesMade flag ties the handlers
 * together: keystrokes set it, and clearing, changing the selection or saving check it before
 * edits are dropped. setRemoteServer must run before any remote call, and databaseActionPerformed
 * keeps the list, flags, units and colours in step with changes pushed by the client.
 */
package dac.screens;

import com.peldalin.gg.common.MaterialType;

import dac.G2Prefs;
import dac.awt.NumberField;
import dac.awt.SizedRealField;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.MaterialReportLoader;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The frame is its own listener for key presses, mouse releases, list selection, checkbox actions
 * and database events, so each handler below dispatches on the component or source that raised the
 * event.
 */
public class MaterialEdit extends JInternalFrame implements KeyListener, MouseListener, ListSelectionListener, Screen, ActionListener
{
  private static final long serialVersionUID = -1689344445971901311L;
  private static final int LEFTMOST = 15;
  private static final int RIGHTMOST = 4;
  /**
   * Both values are passed as the two constructor arguments of every quantity NumberField:
   * quantity on hand, usage rate, adjustment and the three order quantities.
   */
  private static final int QTYLEFTMOST = 13;
  private static final int QTYRIGHTMOST = 4;
  /**
   * Copied into the ReportMetrics by reportButton_Clicked as the report's header and footer
   * heights.
   */
  private static final int HEAD_HEIGHT = 75;
  private static final int FOOT_HEIGHT = 20;
  /**
   * Stays null until setRemoteServer supplies a connection, and every remote request in this class
   * goes through it together with clientId.
   */
  private RemoteServer remoteServer;
  private RemoteClientId clientId;
  /**
   * Set by typing in most fields or by any action event other than the supplier checkboxes. It is
   * cleared after a load, a successful save or a clear, and it decides whether the user is asked
   * to save before the form is replaced.
   */
  private boolean changesMade = false;
  /**
   * Each flag marks a field that holds a value, either loaded from a record or confirmed by Enter,
   * Space or a mouse release on it. Only flagged fields are rescaled when the weight unit changes,
   * so fields that were never filled are left alone.
   */
  private boolean loadQoh;
  private boolean loadAvg;
  /**
   * Indexed like qtyFields: 0 is the normal order, 1 the best price order and 2 the minimum
   * accepted order quantity.
   */
  private boolean[] loadQty = new boolean[3];
  /**
   * True only when G2Client.allowAIMS is set and the setup entry with id 15 holds true. It is
   * passed to aimsEnableUI.
   */
  private boolean enableAIMS;
  /**
   * Displayed quantity equals stored quantity times this factor. For example, 50000 stored times
   * 0.0001 shows as 5 kgs, and input is divided by it on save.
   */
  private double multiplier = 1;
  /**
   * Codes 1 and 3 select kilograms. Code 2 and every other code select pounds, as mapped in
   * setWeightUnits.
   */
  private int wtUnit;
  private String currencyUnit;
  /**
   * When true, the specific gravity widgets are visible and each material list row gets a trailing
   * specific gravity column.
   */
  private boolean gaugeControl;
  /**
   * unitAb is the plural label used beside quantity fields. qtyUnitAb is the singular form used in
   * the currency-per-unit price labels.
   */
  private String unitAb;
  private String qtyUnitAb;
  /**
   * Formats specific gravity for the material list. It is set up in the constructor with an
   * English locale and a fixed pattern.
   */
  private NumberFormat sgFormatter;
  private JCheckBox autoOrderCheckbox;
  private JComboBox<String> actionCombo, typeChoice;
  private JButton addButton, clearButton, deleteButton, viewMatButton, viewRecButton, hideListButton,
    showListButton, reportButton;
  private JLabel adjQohLabel, adjQohUnitLabel, materialLabel, recipeLabel, specGravLabel, specGravUnitLabel, avgUsageRateLabel,
    minStockLevelLabel, ackLateLabel, shipLateLabel, receivedLateLabel, normalOrderQtyLabel, bestPriceLabel,
    minAccptbleLabel, unitQohLabel, avgUsageRateUnitsLabel, daysLabel[], qtyUnitLabel[], priceUnitLabel[], advanceLabel;
  private JList<String> materialList, recipeList;
  private JScrollPane mScrollPane, rScrollPane;
  private NumberField qohField, adjQohField, specificGravityField, avgUsageRateField;
  private SizedRealField minStockLevelField, ackLateField, shipLateField, recievedLateField, leadTimeFields[],
    shipTimeFields[], emgShipTimeFields[], advanceField, priceFields[];
  private JCheckBox supplierEnable[];
  private SizedTextField codeField, descField, supplierNames[];
  private NumberField qtyFields[];
  private JTabbedPane matInfo;
  
  MaterialEdit(String title)
  {
    // The four flags make the internal frame resizable, closable, maximizable and iconifiable.
    super(title, true, true, true, true);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    // The English locale fixes the decimal separator as a point. With the pattern "#0.0##", 1.05
    // formats as "1.05", 1.0 as "1.0" and 0.001 as "0.001".
    sgFormatter = NumberFormat.getInstance(Locale.ENGLISH);
    if (sgFormatter instanceof DecimalFormat)
      ((DecimalFormat) sgFormatter).applyPattern("#0.0##");
    // Must run before createForm, because the unit labels in the General and AIMS tabs are created
    // with the current unitAb text.
    setWeightUnits(G2Client.get().getWeightUnit());
    // The two setup ids are the same ones databaseActionPerformed watches to recolour the content
    // pane later.
    Color[] colors = G2Client.get().getColors(
    		new int[] {2000009, 2000029}, 
    		new int[] {SetupData.MATERIAL_BG, SetupData.MATERIAL_FG});
    // The background is set before createForm because the form panel and every tab copy
    // getContentPane().getBackground() when they are created.
    getContentPane().setBackground(colors[0]);
    getContentPane().setForeground(colors[1]);
    setContentPane(createForm());
    // Runs after createForm, since setCurrency writes into the priceUnitLabel array that
    // createAIMSTab creates.
    getCurrency();
    // Registered only once every widget exists, because incoming database events update list and
    // field components directly.
    G2Client.get().addDatabaseListener(this);
    setCursor(Cursor.getDefaultCursor());
  }


  /**
   * The three supplier checkboxes form a chain: checking row i enables its fields and the checkbox
   * of row i + 1, and unchecking a row empties it and disables it.
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    if (event.getSource() == supplierEnable[0])
    {
      if (supplierEnable[0].isSelected())
      {
        supplierNames[0].setEnabled(true);
        leadTimeFields[0].setEnabled(true);
        shipTimeFields[0].setEnabled(true);
        emgShipTimeFields[0].setEnabled(true);
        supplierEnable[1].setEnabled(true);
      }
      else
      {
        // doClick fires this method again for row 1, which in turn unchecks row 2 if needed, so
        // unchecking row 0 empties every later checked row.
        if (supplierEnable[1].isSelected())
          supplierEnable[1].doClick();
        supplierNames[0].setText("");
        leadTimeFields[0].clear();
        shipTimeFields[0].clear();
        emgShipTimeFields[0].clear();
        supplierNames[0].setEnabled(false);
        leadTimeFields[0].setEnabled(false);
        shipTimeFields[0].setEnabled(false);
        emgShipTimeFields[0].setEnabled(false);
      }
    }
    else if (event.getSource() == supplierEnable[1])
    {
      if (supplierEnable[1].isSelected())
      {
        supplierNames[1].setEnabled(true);
        leadTimeFields[1].setEnabled(true);
        shipTimeFields[1].setEnabled(true);
        emgShipTimeFields[1].setEnabled(true);
        supplierEnable[2].setEnabled(true);
      }
      else
      {
        if (supplierEnable[2].isSelected())
          supplierEnable[2].doClick();
        supplierNames[1].setText("");
        leadTimeFields[1].clear();
        shipTimeFields[1].clear();
        emgShipTimeFields[1].clear();
        // During a cascade from row 0, that checkbox is already unchecked, so row 1's checkbox is
        // disabled and cannot be ticked until row 0 is checked again.
        supplierEnable[1].setEnabled(supplierEnable[0].isSelected());
        supplierNames[1].setEnabled(false);
        leadTimeFields[1].setEnabled(false);
        shipTimeFields[1].setEnabled(false);
        emgShipTimeFields[1].setEnabled(false);
      }
    }
    else if (event.getSource() == supplierEnable[2])
    {
      if (supplierEnable[2].isSelected())
      {
        supplierNames[2].setEnabled(true);
        leadTimeFields[2].setEnabled(true);
        shipTimeFields[2].setEnabled(true);
        emgShipTimeFields[2].setEnabled(true);
      }
      else
      {
        supplierNames[2].setText("");
        leadTimeFields[2].clear();
        shipTimeFields[2].clear();
        emgShipTimeFields[2].clear();
        // Row 2's checkbox stays usable only while row 1 remains checked, which keeps the rows
        // filled from the top down.
        supplierEnable[2].setEnabled(supplierEnable[1].isSelected());
        supplierNames[2].setEnabled(false);
        leadTimeFields[2].setEnabled(false);
        shipTimeFields[2].setEnabled(false);
        emgShipTimeFields[2].setEnabled(false);
      }
    }
    else
      changesMade = true;
  }

  /**
   * Fetches the named supplier and copies its lead, ship and emergency ship times into row index.
   * A non-zero result or a RemoteException is only printed, and the row keeps its current values.
   */
  private void setSupplierInfo(int index, String supName)
  {
    try
    {
    	SupplierKey key = new SupplierKey(supName);
    	SupplierData data = new SupplierData();
      RemoteRecord supplierRecord = remoteServer.remoteRequest(clientId, 12, 
    		  DatabaseMethod.GET, key, data);
  
      if(supplierRecord.result != 0) {
      	System.err.println("(MaterialEdit:actionListener): Supplier db GET failure - Material Edit screen");
      }
      else {
        data = (SupplierData) supplierRecord.data;
  	
        leadTimeFields[index].setText( String.valueOf( data.getLeadTime() ) );
        shipTimeFields[index].setText( String.valueOf( data.getShipTime() ) );
        emgShipTimeFields[index].setText( String.valueOf( data.getEmergencyShipTime() ) );
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Validates the form, records any quantity-on-hand adjustment in the inventory log and writes
   * the material record. It returns true only when the final write succeeds; a false return makes
   * valueChanged stay on the current entry.
   */
  private boolean addButton_Clicked()
  {
    if (codeField.getText().trim().length() == 0)
    {
      G2Client.showMessage(getMsg("Attention"), getMsg("You must enter a material code."), getMsg("Okay"));
      return false;
    }
    if (typeChoice.getSelectedIndex() == 0)
    {
      G2Client.showMessage(getMsg("Attention"), getMsg("You must select a material type."), getMsg("Okay"));
      return false;
    }
    try
    {
      // For a code not yet on the server, currentQoh stays 0 and hasOld stays false, so an
      // adjustment is applied to zero and the record is added rather than written.
      long currentQoh = 0, adjQty = 0;
      boolean hasOld = false;
      GeneralMaterialKey generalMaterialKey = new GeneralMaterialKey();
      GeneralMaterialData generalMaterialData = new GeneralMaterialData();
      generalMaterialKey.setCode(codeField.getText().trim());
      RemoteRecord generalMaterialRecord = remoteServer.remoteRequest(clientId, 2, 
    		  DatabaseMethod.GET, generalMaterialKey, generalMaterialData);
      if (generalMaterialRecord.result == 0)
      {
        currentQoh = ((GeneralMaterialData) generalMaterialRecord.data).getQoh();
        hasOld = true;
      }
      // Fresh objects are built so that nothing from the fetched record is carried over except the
      // quantity on hand saved in currentQoh.
      generalMaterialKey = new GeneralMaterialKey();
      generalMaterialData = new GeneralMaterialData();
      generalMaterialKey.setCode(codeField.getText().trim());
      // The combo index is turned into a MaterialType. The combo order built in createForm must
      // therefore match what MaterialType.valueOf and setMaterialInfo expect for indices 1 to 4.
      generalMaterialData.setType(MaterialType.valueOf(typeChoice.getSelectedIndex()));
      generalMaterialData.setDesc(descField.getText().trim());
      generalMaterialData.setSpecificGravity((int) specificGravityField.toLong());
      // The stored quantity is the baseline; the value shown in qohField is never read, so the
      // quantity on hand changes only through the adjustment action.
      generalMaterialData.setQoh(currentQoh);
      if (actionCombo.getSelectedIndex() > 0)
      {
        // The typed adjustment is in display units. Dividing by the factor gives stored units,
        // e.g. 2 kg / 0.0001 = 20000. The result is rounded to the nearest stored unit.
        adjQty = Math.round(adjQohField.getValue() / multiplier);
        // The indices follow the actionCombo items. With currentQoh 50000 and adjQty 20000, Add
        // gives 70000, Subtract gives 30000 and Reset to gives 20000.
        switch (actionCombo.getSelectedIndex()) {
	        case 1:
	          generalMaterialData.setQoh(adjQty + currentQoh);
	          break;
	        case 2:
	          generalMaterialData.setQoh(currentQoh - adjQty);
	          break;
	        case 3:
	          generalMaterialData.setQoh(adjQty);
	          break;
        }
      }
      // Each save logs one inventory entry keyed by the current time and the material code,
      // recording the net change and the resulting level.
      InventoryKey adjInvKey = new InventoryKey();
      InventoryData adjInvData = new InventoryData();
      adjInvKey.setTime(System.currentTimeMillis());
      adjInvKey.setMatCode(codeField.getText().trim());
      adjInvData.setAmount(generalMaterialData.getQoh() - currentQoh);
      // A rise is tagged type 2 and a fall type 3. When the quantity is unchanged, the type keeps
      // whatever InventoryData was built with, and the entry is still written.
      if ((generalMaterialData.getQoh() - currentQoh) > 0)
        adjInvData.setType((short) 2);
      else if ((generalMaterialData.getQoh() - currentQoh) < 0)
        adjInvData.setType((short) 3);
      adjInvData.setInventoryLevel(generalMaterialData.getQoh());
      RemoteRecord adjInvRecord = remoteServer.remoteRequest(clientId, 16, 
    		  DatabaseMethod.WRITE, adjInvKey, adjInvData);
      // A failed inventory write is only printed; the material record is still saved below.
      if (adjInvRecord.result != 0)
        System.err.println("Error writing to Inventory DB.");
      // The usage rate is converted from display units like the adjustment: 1.5 kgs per day
      // divided by 0.0001 stores 15000.
      generalMaterialData.setAveUsageRate(Math.round(avgUsageRateField.getValue() / multiplier));
      // Minimum stock and the four day counts are saved as plain integers with no unit conversion.
      generalMaterialData.setMinStockLevel((int) minStockLevelField.toLong());
      generalMaterialData.setAckLate((int) ackLateField.toLong());
      generalMaterialData.setShipLate((int) shipLateField.toLong());
      generalMaterialData.setRecievedLate((int) recievedLateField.toLong());
      generalMaterialData.setAdvanceNotice((int) advanceField.toLong());
      generalMaterialData.setAutoOrder(autoOrderCheckbox.isSelected());
      for (int gmdIndex = 0; gmdIndex < 3; gmdIndex++)
      {
        // Only rows that are both enabled and checked are copied. A checked row with a blank name
        // still stores its three times, but its supplier slot is left as the new record holds it.
        if (supplierEnable[gmdIndex].isEnabled() && supplierEnable[gmdIndex].isSelected())
        {
          String supplierText = supplierNames[gmdIndex].getText().trim();
          if (supplierText.length() > 0)
            generalMaterialData.setSupplier(supplierText, gmdIndex);
          generalMaterialData.setLeadTime((int) leadTimeFields[gmdIndex].toLong(), gmdIndex);
          generalMaterialData.setShipTime((int) shipTimeFields[gmdIndex].toLong(), gmdIndex);
          generalMaterialData.setEmergencyShipTime((int) emgShipTimeFields[gmdIndex].toLong(), gmdIndex);
        }
      }
      // The order quantities are converted like the other quantities: 25 kgs becomes 250000 stored
      // units.
      generalMaterialData.setNormalOrderQty(Math.round(qtyFields[0].getValue() / multiplier));
      generalMaterialData.setBestPriceQty(Math.round(qtyFields[1].getValue() / multiplier));
      generalMaterialData.setMinSupplierAcceptedQty(Math.round(qtyFields[2].getValue() / multiplier));
      // In kilogram mode, prices are stored as typed. In pound mode they are divided by 0.4536, so
      // 4536 per lb is stored as 10000, the per-kilogram figure.
      if (wtUnit == 1 || wtUnit == 3)
      {
        generalMaterialData.setNormalOrderQtyPrice(priceFields[0].toLong());
        generalMaterialData.setBestPriceQtyPrice(priceFields[1].toLong());
        generalMaterialData.setMinSupplierAcceptedQtyPrice(priceFields[2].toLong());
      }
      else
      {
        generalMaterialData.setNormalOrderQtyPrice(Math.round(priceFields[0].toLong() / 0.4536));
        generalMaterialData.setBestPriceQtyPrice(Math.round(priceFields[1].toLong() / 0.4536));
        generalMaterialData.setMinSupplierAcceptedQtyPrice(Math.round(priceFields[2].toLong() / 0.4536));
      }
      DatabaseMethod dbMethod = (hasOld ? DatabaseMethod.WRITE : DatabaseMethod.ADD);
      RemoteRecord addRecord = remoteServer.remoteRequest(clientId, 2, 
    		  dbMethod, generalMaterialKey, generalMaterialData);
      // changesMade is cleared first so that clearButton_Clicked does not ask to save the record
      // that was just written.
      if (addRecord.result == 0)
      {
        changesMade = false;
        clearButton_Clicked();
      }
      else
      {
        G2Client.showMessage(getMsg("Attention"), getMsg("Error adding/updating item."), getMsg("Okay"));
        return false;
      }
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Empties the form and returns to the material list. If there are unsaved edits and the user
   * answers Yes (a return of 1), it saves instead. A successful save calls back into this method
   * with changesMade false, which finishes the clear, while a failed save leaves the form as it
   * is.
   */
  private void clearButton_Clicked()
  {
    if (changesMade && G2Client.showMessage(getMsg("Attention"), getMsg("Save changes before clearing?"),
      getMsg("Yes"), getMsg("No")) == 1)
    {
      addButton_Clicked();
      return;
    }
    
    // Restores the material list view first, whichever of the list, recipe and info panes was
    // showing.
    showButton_Clicked();
    codeField.setText("");
    descField.setText("");
    typeChoice.setSelectedIndex(0);
    specificGravityField.clear();
    materialList.clearSelection();
    recipeList.clearSelection();
    // Delete stays disabled until loadMaterialInfo loads a record again.
    deleteButton.setEnabled(false);
    qohField.clear();
    avgUsageRateField.clear();
    minStockLevelField.clear();
    adjQohField.clear();
    actionCombo.setSelectedIndex(0);
    // The load flags are cleared so that a later weight unit change does not rescale fields that
    // are now blank.
    loadQoh = false;
    loadAvg = false;
    for (int i = 0; i < 3; i++)
    {
      // Only the checked state is reset here; the enabled state of each row's checkbox is left as
      // the chain in actionPerformed set it.
      supplierEnable[i].setSelected(false);
      supplierNames[i].setText("");
      leadTimeFields[i].clear();
      shipTimeFields[i].clear();
      emgShipTimeFields[i].clear();
    }
    advanceField.clear();
    ackLateField.clear();
    shipLateField.clear();
    recievedLateField.clear();
    autoOrderCheckbox.setSelected(false);
    for (int i = 0; i < 3; i++)
    {
      qtyFields[i].clear();
      priceFields[i].clear();
      loadQty[i] = false;
    }
    changesMade = false;
    codeField.requestFocus();
  }


  /**
   * Reacts to changes broadcast by the client. Material changes update the list and possibly the
   * form, setup changes update the AIMS and gauge settings, security changes gate the report
   * button, and client setup changes update units, currency and colours.
   */
  @Override
  public final void databaseActionPerformed(DatabaseAction databaseAction)
  {
    DatabaseMethod dbMethod;
    GeneralMaterialKey generalMaterialKey;
    GeneralMaterialData generalMaterialData;
    if (databaseAction.getDatabaseCode() == 2)
    {
      dbMethod = databaseAction.getMethod();
      generalMaterialKey = (GeneralMaterialKey) databaseAction.getKey();
      generalMaterialData = (GeneralMaterialData) databaseAction.getData();
      String genMatCode = generalMaterialKey.getCode().trim();
      if (databaseAction.getMethod().isUpdate())
      {
        String selMat = materialList.getSelectedValue();
        // The form is reloaded only when the selected list row begins with the changed code and
        // there are no unsaved edits, so the user's own typing is never overwritten.
        if (selMat != null && selMat.startsWith(genMatCode) && !changesMade)
          setMaterialInfo(generalMaterialKey, generalMaterialData);
        // The list entry is rebuilt for every update, whether or not the form was refreshed.
        addMaterial(generalMaterialKey, generalMaterialData);
      }
      else if (dbMethod == DatabaseMethod.DELETE)
      {
        Util.deleteItem(materialList, generalMaterialKey.getCode().trim());
      }
    }
    else if (databaseAction.getDatabaseCode() == 7)
    {
      SetupKey setupKey = (SetupKey) databaseAction.getKey();
      SetupData setupData = (SetupData) databaseAction.getData();
      if (databaseAction.getMethod().isUpdate())
      {
        int dbItem = setupKey.getId();
        if (dbItem == 15)
        {
          // AIMS needs both the client-wide allowance and the new setup flag; the UI is switched
          // before the field is stored.
          boolean oldEnable = (G2Client.allowAIMS && setupData.getB());
          aimsEnableUI(oldEnable);
          enableAIMS = oldEnable;
        }
        else if (dbItem == 46)
        {
          // Rows built by addMaterial carry a specific gravity column only while gaugeControl is
          // true, so the whole list is reloaded to add or drop that column.
          gaugeControl = setupData.getB();
          specificGravityField.setVisible(gaugeControl);
          specGravLabel.setVisible(gaugeControl);
          specGravUnitLabel.setVisible(gaugeControl);
          loadMaterialList();
        }
      }
    }
    else if (databaseAction.getDatabaseCode() == 10)
    {
      SecurityKey secKey = (SecurityKey) databaseAction.getKey();
      SecurityData secData = (SecurityData) databaseAction.getData();
      // Only changes to the logged-in user's own security record affect this screen.
      if (secKey.getUserId().trim().equals(G2Client.get().getUserId()))
      {
        if (!secData.hasPrivilege(17L))
          reportButton.setEnabled(false);
        else
          reportButton.setEnabled(true);
      }
    }
    else if (databaseAction.getDatabaseCode() == 10001)
    {
      SetupKey cltSetupKey = (SetupKey) databaseAction.getKey();
      SetupData cltSetupData = (SetupData) databaseAction.getData();
      if (databaseAction.getMethod().isUpdate())
      {
        int dbItem = cltSetupKey.getId();
        if (dbItem == 4)
        {
          // The previous unit and multiplier are kept so that the shown values can be converted
          // instead of reloaded.
          int lastUnit = wtUnit;
          double oldMultiplier = multiplier;
          setWeightUnits(cltSetupData.getInt());
          unitQohLabel.setText(unitAb);
          avgUsageRateUnitsLabel.setText(unitAb + "/" + getMsg("day"));
          adjQohUnitLabel.setText(unitAb);
          for (int i = 0; i < 3; i++)
            qtyUnitLabel[i].setText(unitAb);
          // The current currency is reapplied so that the price labels pick up the new singular
          // unit, for example "USD/lb" becoming "USD/kg" when the currency text is USD.
          setCurrency(currencyUnit);
          if (multiplier != oldMultiplier)
          {
            // From pounds to kilograms the ratio is 0.0001 / 0.00022046226, about 0.4536, so 10
            // lbs on screen becomes about 4.536 kgs. Switching between codes that share a
            // multiplier, such as 0 and 2, skips this step.
            double ratio = multiplier / oldMultiplier;
            if (loadQoh)
              qohField.setValue(qohField.getValue() * ratio);
            if (loadAvg)
              avgUsageRateField.setValue(avgUsageRateField.getValue() * ratio);
            if (loadQty[0])
              qtyFields[0].setValue(qtyFields[0].getValue() * ratio);
            if (loadQty[1])
              qtyFields[1].setValue(qtyFields[1].getValue() * ratio);
            if (loadQty[2])
              qtyFields[2].setValue(qtyFields[2].getValue() * ratio);
          }
          // From pounds to kilograms the shown price per lb is divided by 0.4536 (4536 becomes
          // 10000); the branch below multiplies for the opposite switch. Moves within the same
          // unit leave prices untouched.
          if (((lastUnit == 0) || (lastUnit == 2)) && 
        		 ((wtUnit == 1) || (wtUnit == 3)))
          {
            double price = priceFields[0].toLong() / 0.4536;
            priceFields[0].fromLong(String.valueOf(Math.round(price)));
            price = priceFields[1].toLong() / 0.4536;
            priceFields[1].fromLong(String.valueOf(Math.round(price)));
            price = priceFields[2].toLong() / 0.4536;
            priceFields[2].fromLong(String.valueOf(Math.round(price)));
          }
          else if (((lastUnit == 1) || (lastUnit == 3)) &&
        		  		((wtUnit == 0) || (wtUnit == 2)))
          {
            double price = priceFields[0].toLong() * 0.4536;
            priceFields[0].fromLong(String.valueOf(Math.round(price)));
            price = priceFields[1].toLong() * 0.4536;
            priceFields[1].fromLong(String.valueOf(Math.round(price)));
            price = priceFields[2].toLong() * 0.4536;
            priceFields[2].fromLong(String.valueOf(Math.round(price)));
          }
        }
        else if (dbItem == 18)
        {
          // Only the label text changes; the stored prices are not affected by currency.
          setCurrency(cltSetupData.getS());
        }
        else if (dbItem == 2000009)
        {
          // The colour arrives as a packed RGB integer and is applied to the content pane
          // immediately.
          getContentPane().setBackground(new Color(cltSetupData.getInt()));
        }
        else if (dbItem == 2000029)
        {
          getContentPane().setForeground(new Color(cltSetupData.getInt()));
        }
      }
    }
  }

  /**
   * Deletes the selected material after confirmation, but only while the form shows that material
   * and no recipe refers to it. On success the form is cleared; otherwise a message is shown.
   */
  private void deleteButton_Clicked() throws RemoteException
  {
    String selMat = materialList.getSelectedValue();
    if (selMat == null)
      return;
    if (G2Client.showMessage(getMsg("Warning"), getMsg("Item about to be deleted.") + "  " +
      getMsg("Are you sure?"), getMsg("Yes"), getMsg("No")) == 1)
    {
      String genMat = codeField.getText().trim();
      // The code in the form must match the start of the selected list row, because typing a new
      // code disables Delete but keeps the old selection.
      if (selMat.startsWith(genMat))
      {
       	// Check mode returns true at the first recipe that lists this code in any of its 12
       	// material slots, which blocks the delete. A RemoteException during the check is printed
       	// and the check returns false.
       	if( loadRecipeList(genMat, true) ) {
      	  G2Client.showMessage(getMsg("Attention"), 
      		getMsg("Material cannot be deleted since it exists in a WSB Recipe."), getMsg("Okay"));
      	  return;
      	}
      	
        GeneralMaterialKey generalMaterialKey = new GeneralMaterialKey(genMat);
        GeneralMaterialData generalMaterialData = new GeneralMaterialData();
        RemoteRecord deleteRecord = remoteServer.remoteRequest(clientId, 2, 
      		  DatabaseMethod.DELETE, generalMaterialKey, generalMaterialData);
        if (deleteRecord.result == 0)
          clearButton_Clicked();
        else
          G2Client.showMessage(getMsg("Attention"), getMsg("Error deleting item."), getMsg("Okay"));
      }
    }
  }

  /**
   * Sets wtUnit, multiplier and both unit labels together. Codes 1 and 3 give kilograms; code 2
   * and every other code give pounds.
   */
  private void setWeightUnits(int wtUnits)
  {
    wtUnit = wtUnits;
    switch (wtUnits) {
	    case 1:
	      multiplier = 0.0001;
	      unitAb = getMsg("kgs");
	      qtyUnitAb = getMsg("kg");
	      break;
	
	    case 2:
	      // The pound factor is the kilogram factor times 2.2046226, so a stored quantity stands
	      // for the same mass whichever unit is shown.
	      multiplier = 0.00022046226;
	      unitAb = getMsg("lbs");
	      qtyUnitAb = getMsg("lb");
	      break;
	
	    case 3:
	      multiplier = 0.0001;
	      unitAb = getMsg("kgs");
	      qtyUnitAb = getMsg("kg");
	      break;
	
	    default:
	      multiplier = 0.00022046226;
	      unitAb = getMsg("lbs");
	      qtyUnitAb = getMsg("lb");
	      break;
    }
  }

  /**
   * Fetches one material by its padded code and shows it. Delete is enabled only when the record
   * was found.
   */
  private void loadMaterialInfo(String generalMaterial)
  {
    try
    {
      GeneralMaterialKey generalMaterialKey = new GeneralMaterialKey(generalMaterial);
      GeneralMaterialData generalMaterialData= new GeneralMaterialData();
      RemoteRecord loadRecord = remoteServer.remoteRequest(clientId, 2, 
    		  DatabaseMethod.GET, generalMaterialKey, generalMaterialData);
      if (loadRecord.result == 0)
      {
        setMaterialInfo((GeneralMaterialKey) loadRecord.key, (GeneralMaterialData) loadRecord.data);
        deleteButton.setEnabled(true);
      }
      // changesMade is reset even when the GET fails, so the previous edits are treated as dropped
      // once the user has chosen to move on.
      changesMade = false;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Copies a record into the form, converting quantities and prices into the current display units
   * and setting the load flags that drive later rescaling.
   */
  private void setMaterialInfo(GeneralMaterialKey generalMaterialKey, GeneralMaterialData generalMaterialData)
  {
    codeField.setText(generalMaterialKey.getCode().trim());
    descField.setText(generalMaterialData.getDesc().trim());
    // The indices match the typeChoice items built in createForm. Any other type selects the
    // "Select a type" placeholder, which addButton_Clicked refuses to save.
    switch (generalMaterialData.getType()) {
		    case REGRIND:
		      typeChoice.setSelectedIndex(1);
		      break;
		    case NATURAL:
		      typeChoice.setSelectedIndex(2);
		      break;
		    case ADDITIVE:
		      typeChoice.setSelectedIndex(3);
		      break;
		    case COLOR:
		      typeChoice.setSelectedIndex(4);
		      break;
		    default:
		      typeChoice.setSelectedIndex(0);
		      break;
    }
    // Specific gravity is stored in thousandths: 1050 shows as 1.05.
    specificGravityField.setValue(generalMaterialData.getSpecificGravity() / 1000.0);
    // Each quantity is multiplied into display units, for example 50000 times 0.0001 gives 5 kgs,
    // and its flag is then set for unit rescaling.
    qohField.setValue(generalMaterialData.getQoh() * multiplier);
    loadQoh = true;
    avgUsageRateField.setValue(generalMaterialData.getAveUsageRate() * multiplier);
    loadAvg = true;
    // Minimum stock is shown as the stored integer, matching the unscaled save in
    // addButton_Clicked.
    minStockLevelField.setText(String.valueOf(generalMaterialData.getMinStockLevel()));
    for (int i = 0; i < 3; i++)
    {
      String sup = generalMaterialData.getSupplier(i).trim();
      // Rows with a blank supplier name are unchecked and emptied.
      if (sup.length() > 0)
      {
        // A named row is enabled and checked so that addButton_Clicked, which saves only enabled
        // and checked rows, writes it back.
        supplierEnable[i].setEnabled(true);
        supplierEnable[i].setSelected(true);
        supplierNames[i].setText(sup);
        leadTimeFields[i].setText(String.valueOf(generalMaterialData.getLeadTime(i)));
        shipTimeFields[i].setText(String.valueOf(generalMaterialData.getShipTime(i)));
        emgShipTimeFields[i].setText(String.valueOf(generalMaterialData.getEmergencyShipTime(i)));
      }
      else
      {
        supplierEnable[i].setSelected(false);
        supplierNames[i].setText("");
        leadTimeFields[i].clear();
        shipTimeFields[i].clear();
        emgShipTimeFields[i].clear();
      }
    }
    ackLateField.setText(String.valueOf(generalMaterialData.getAckLate()));
    shipLateField.setText(String.valueOf(generalMaterialData.getShipLate()));
    recievedLateField.setText(String.valueOf(generalMaterialData.getRecievedLate()));
    advanceField.setText(String.valueOf(generalMaterialData.getAdvanceNotice()));
    autoOrderCheckbox.setSelected(generalMaterialData.getAutoOrder());
    qtyFields[0].setValue(generalMaterialData.getNormalOrderQty() * multiplier);
    loadQty[0] = true;
    qtyFields[1].setValue(generalMaterialData.getBestPriceQty() * multiplier);
    loadQty[1] = true;
    qtyFields[2].setValue(generalMaterialData.getMinSupplierAcceptedQty() * multiplier);
    loadQty[2] = true;
    // This is the inverse of the save conversion: 10000 stored per kilogram shows as 4536 per lb
    // in pound mode.
    if (wtUnit == 1 || wtUnit == 3)
    {
      priceFields[0].fromLong(generalMaterialData.getNormalOrderQtyPrice());
      priceFields[1].fromLong(generalMaterialData.getBestPriceQtyPrice());
      priceFields[2].fromLong(generalMaterialData.getMinSupplierAcceptedQtyPrice());
    }
    else
    {
      double price = generalMaterialData.getNormalOrderQtyPrice() * 0.4536;
      priceFields[0].fromLong(String.valueOf(Math.round(price)));
      price = generalMaterialData.getBestPriceQtyPrice() * 0.4536;
      priceFields[1].fromLong(String.valueOf(Math.round(price)));
      price = generalMaterialData.getMinSupplierAcceptedQtyPrice() * 0.4536;
      priceFields[2].fromLong(String.valueOf(Math.round(price)));
    }
  }

  /**
   * Stores the currency and rewrites all three price labels as currency/unit, using the singular
   * unit set by setWeightUnits.
   */
  private void setCurrency(String curr)
  {
    currencyUnit = curr;
    for (int i = 0; i < 3; i++)
      priceUnitLabel[i].setText(currencyUnit + "/" + qtyUnitAb);
  }

  /**
   * Reads the currency from the client-side setup store with the same database code and setup id
   * that databaseActionPerformed watches. If the read fails, the price labels keep their current
   * text.
   */
  private void getCurrency()
  {
  	SetupKey key = new SetupKey(18);
  	SetupData data = new SetupData();
  	int result = G2Client.get().localRequest(10001, 
      DatabaseMethod.GET, key, data);
    
  	if(result == 0) {
  		setCurrency(data.getS());
    }
  }

  /**
   * Builds one list row: the code padded to width 20, the description padded to 55, a
   * four-character type tag and, under gauge control, a six-wide specific gravity. valueChanged
   * relies on the first 20 characters holding the code.
   */
  private void addMaterial(GeneralMaterialKey generalMaterialKey, GeneralMaterialData generalMaterialData)
  {
    String material = Util.pad(generalMaterialKey.getCode(), 20); 
    String listItem = Util.pad(generalMaterialData.getDesc(), 55);
    // Types other than the four listed keep this tag.
    String genMatType = "OFF ";
    switch (generalMaterialData.getType())
    {
	    case REGRIND:
	      genMatType = "REG ";
	      break;
	    case NATURAL:
	      genMatType = "NAT ";
	      break;
	    case ADDITIVE:
	      genMatType = "ADD ";
	      break;
	    case COLOR:
	      genMatType = "COL ";
	      break;
    }
    listItem += genMatType;
    if (gaugeControl)
    {
      // For example, 1050 becomes 1.05 and is formatted as "1.05" before padding.
      double sg = generalMaterialData.getSpecificGravity() / 1000.0;
      listItem += Util.pad(sgFormatter.format(sg), 6);
    }
    Util.addItem(materialList, material + listItem, 20);
  }
  
  /**
   * Rebuilds the material list by paging through the material table 100 records at a time in code
   * order. It stops at the first failed, empty or short page.
   */
  private void loadMaterialList() {
  	
  	((DefaultListModel)materialList.getModel()).clear();
  	
  	try {
	  	int loadSize = 100;
  		GeneralMaterialKey key = new GeneralMaterialKey();
			GeneralMaterialData data = new GeneralMaterialData();
  		// The first filter asks for codes greater than a freshly built key's code; each later page
  		// asks for codes after the last one received.
  		GenericFilter filter = new GenericFilter(key, data, "material >\"" + key.getCode() + "\"", loadSize);
			QueryResult result = remoteServer.multiRequest(clientId, 2, filter);
    
			while(result.result == 0 && result.size() > 0) {
				for(G2Record rec : (Iterable<G2Record>) result) {
				  key = (GeneralMaterialKey)rec.key;
				  data = (GeneralMaterialData)rec.data;
				  addMaterial(key, data);
			  }
      
				// A page shorter than loadSize is the last one. With 250 materials the pages hold
				// 100, 100 and 50; with exactly 200, a third request comes back empty and ends the
				// loop.
				if(result.size() < loadSize) return;
				
				filter = new GenericFilter(key, data, "material >\"" + key.getCode() + "\"", loadSize);
				result = remoteServer.multiRequest(clientId, 2, filter);
    	}
  	}
  	catch(RemoteException e) {
  		e.printStackTrace();
  	}
  }

  /**
   * Finds WSB recipes that use the given material. In check mode it only reports whether one
   * exists; otherwise it clears the recipe list and adds one row per matching recipe. A
   * RemoteException is printed and the result is then decided by the final return.
   */
  private boolean loadRecipeList(String genMatCode, boolean checkOnlyOne)
  {
  	if( !checkOnlyOne )
  		((DefaultListModel) recipeList.getModel()).clear();
  	
  	try {
  		// The code is wrapped in double quotes so it can be compared as a string literal in the
  		// filter expression.
  		String quotedCode = '"' + genMatCode + '"';
  		int loadSize = 100;
  		WSBRecipeKey key = new WSBRecipeKey();
			WSBRecipeData data = new WSBRecipeData();
			// The server filter matches a recipe if any of its 12 material slots equals the code,
			// and pages by recipe name as loadMaterialList does by code.
			GenericFilter filter = new GenericFilter(key, data, 
				"(recipe>\"" + key.getName() + "\") AND (material1=" + quotedCode +
				" OR material2=" + quotedCode + " OR material3=" + quotedCode +
				" OR material4=" + quotedCode + " OR material5=" + quotedCode +
				" OR material6=" + quotedCode + " OR material7=" + quotedCode + 
				" OR material8=" + quotedCode + " OR material9=" + quotedCode + 
				" OR material10=" + quotedCode + " OR material11=" + quotedCode +
				" OR material12=" +	quotedCode + ")", loadSize);
			QueryResult result = remoteServer.multiRequest(clientId, 8, filter);
    
			while(result.result == 0 && result.size() > 0) {
				for(G2Record rec : (Iterable<G2Record>) result)	{
				  key = (WSBRecipeKey)rec.key;
				  data = (WSBRecipeData)rec.data;
	      
				  // The slots are checked again on the client with trimmed codes; break keeps a
				  // recipe that lists the material twice from being added twice.
				  for(int j=0; j<12; j++) {
				  	if( data.getMatCode(j).trim().equals(genMatCode) ) {
				  		if( checkOnlyOne ) return true;
				  		
				  		String recipeItem = key.getName() + data.getDesc().trim();
				  		Util.addItem(recipeList, recipeItem, 20);
				  		break;
				  	}
				  }
			  } // loop through the query results
			  
			  // A short page ends the search; otherwise the next query starts after the last
			  // recipe name received.
			  if( result.size() < loadSize ) break;
      
				filter = new GenericFilter(key, data, "(recipe>\"" + key.getName() + "\") AND (material1=" + quotedCode +
  				" OR material2=" + quotedCode + " OR material3=" + quotedCode +
  				" OR material4=" + quotedCode + " OR material5=" + quotedCode +
  				" OR material6=" + quotedCode + " OR material7=" + quotedCode + 
  				" OR material8=" + quotedCode + " OR material9=" + quotedCode + 
  				" OR material10=" + quotedCode + " OR material11=" + quotedCode +
  				" OR material12=" +	quotedCode + ")", loadSize);
				result = remoteServer.multiRequest(clientId, 8, filter);
    	}
    }
    catch (RemoteException e) {
  		e.printStackTrace();
    }
    
    // Check mode reaches this line only when no recipe matched, so it returns false. List mode
    // returns true only when the recipe list has a selected row.
    if( checkOnlyOne || recipeList.getSelectedIndices().length < 1 )
  		return false;
    return true;
  }
  
  
  /**
   * Disables the three supplier name fields, then pages through all supplier records 100 at a
   * time. Only the last key of each page is kept, for use in the next filter.
   */
  private void loadSupplierChoice()
  {
    for (int i = 0; i < 3; i++)
      supplierNames[i].setEnabled(false);
    
    try {
  		int loadSize = 100;
  		SupplierKey key = new SupplierKey();
			SupplierData data = new SupplierData();
  		GenericFilter filter = new GenericFilter(key, data, "supplier > \"\"", loadSize);
			QueryResult result = remoteServer.multiRequest(clientId, 12, filter);
    
			while(result.result == 0 && result.size() > 0) {
				for(G2Record rec : (Iterable<G2Record>) result) {
				  key = (SupplierKey)rec.key;
				  data = (SupplierData)rec.data;
			  }
      
				if(result.size() < loadSize) return;
				
				filter = new GenericFilter(key, data, "supplier > \"" + key.getCode() + "\"", loadSize);
				result = remoteServer.multiRequest(clientId, 12, filter);
    	}
  	}
  	catch(RemoteException e) {
  		e.printStackTrace();
  	}
  }
 

	/**
	 * Reads the gauge control flag from setup entry 46. It falls back to false when the GET fails
	 * or throws.
	 */
	private void getGaugeControlDefault() {
		gaugeControl = false;
	  
		try {
			SetupKey key = new SetupKey(46);
			SetupData data = new SetupData();
			RemoteRecord setupRecord = remoteServer.remoteRequest(clientId, 7, 
	  			DatabaseMethod.GET, key, data);
	  
			if(setupRecord.result != 0) {
	    	System.err.println("(MaterialEdit:getGaugeControlDefault): Setup db GET GAUGE_CONTROL  - material edit screen");
			}
			else {
	    	gaugeControl = ((SetupData) setupRecord.data).getB();
	  	}
  	}
  	catch (RemoteException e) {
  		e.printStackTrace();
  	}
	}


  /**
   * Opens the material report in a new window, taking the page size from the client, two font
   * settings from client preferences, and this screen's header and footer heights.
   */
  private void reportButton_Clicked()
  {
    G2Client g2c = G2Client.get();
    ReportMetrics metrics = g2c.getPageMetrics();
    metrics.fontName = g2c.getFontName(25);
    metrics.fontSize = g2c.getFontSize(31);
    metrics.headHeight = HEAD_HEIGHT;
    metrics.footHeight = FOOT_HEIGHT;
    MaterialReportLoader reportLoader = new MaterialReportLoader(metrics, remoteServer, clientId);
    ReportWindow rw = new ReportWindow<>(getMsg("Material Report"), 
  	  new Reporter<>(reportLoader, metrics));
    // The window is as wide as the report page and 500 pixels tall.
    rw.setBounds(0, 0, metrics.pageWidth, 500);
    rw.toFront();
    // Resets the cursor that mouseReleased set to waiting before calling this method.
    setCursor(Cursor.getDefaultCursor());
  }
  
  /**
   * Attaches the screen to a server connection and reloads every server-side setting. The form is
   * cleared first, so any save the user accepts in that prompt goes through the previous
   * connection.
   */
  @Override
  public final void setRemoteServer (ServerConnection server)
  {
    clearButton_Clicked();
    clientId = server.clientId;
    remoteServer = server.server;
    if (remoteServer != null)
    {
      try
      {
        SetupKey setupKey = new SetupKey();
        SetupData setupData = new SetupData();
        setupKey.setId(15);
        // The setup data is initialised before the GET and sent as the request template.
        setupData.init();
        RemoteRecord setupRecord = remoteServer.remoteRequest(clientId, 7, 
      		  DatabaseMethod.GET, setupKey, setupData);
        if (setupRecord.result == 0)
          enableAIMS = (G2Client.allowAIMS && ((SetupData) setupRecord.data).getB());
        SecurityKey secKey = new SecurityKey(G2Client.get().getUserId());
        SecurityData secData = new SecurityData();
        RemoteRecord secRecord = remoteServer.remoteRequest(clientId, 10, 
      	  DatabaseMethod.GET, secKey, secData);
        // If the security read fails, the report button keeps its current enabled state.
        if (secRecord.result == 0)
          reportButton.setEnabled(((SecurityData) secRecord.data).hasPrivilege(17L));
      }
      catch (RemoteException e)
      {
        e.printStackTrace();
      }
      // The gauge flag must be known before loadMaterialList, because addMaterial decides from it
      // whether to add the specific gravity column.
      getGaugeControlDefault();
      aimsEnableUI(enableAIMS);
      loadMaterialList();
      specGravLabel.setVisible(gaugeControl);
      specificGravityField.setVisible(gaugeControl);
      specGravUnitLabel.setVisible(gaugeControl);
    }
  }

  /**
   * Swaps the recipe list back to the material list. It does nothing unless the recipe list is the
   * one showing.
   */
  private void viewMatButton_Clicked()
  {
  	if( rScrollPane.isVisible() ) {
  		recipeLabel.setVisible(false);
  		rScrollPane.setVisible(false);
  		viewRecButton.setVisible(true);
  		materialLabel.setVisible(true);
  		mScrollPane.setVisible(true);
  		viewMatButton.setVisible(false);
  	}
  }

  /**
   * Swaps the material list for the recipe list and fills it with recipes that use the code
   * currently in the form.
   */
  private void viewRecButton_Clicked()
  {
  	if( mScrollPane.isVisible() ) {
  		viewRecButton.setVisible(false);
  		viewMatButton.setVisible(true);
  		mScrollPane.setVisible(false);
  		rScrollPane.setVisible(true);
  		materialLabel.setVisible(false);
  		recipeLabel.setVisible(true);
  		
  		loadRecipeList( codeField.getText().trim(), false );
  	}
  }

  /**
   * The material list, the recipe list and the info tabs share the same bounds, so this hides
   * whichever list is showing before revealing the tabs. It has no effect when the tabs are
   * already up.
   */
  private void hideButton_Clicked() {
  	if( mScrollPane.isVisible() || rScrollPane.isVisible() ) {
  		if( mScrollPane.isVisible() ) {
  			mScrollPane.setVisible(false);
  			materialLabel.setVisible(false);
  		}
  		else if( rScrollPane.isVisible() ) {
  			rScrollPane.setVisible(false);
  			recipeLabel.setVisible(false);
  		}
  		matInfo.setVisible(true);
  		hideListButton.setVisible(false);
  		showListButton.setVisible(true);
  	}
  }

  /**
   * Always returns to the material list view, hiding the tabs and the recipe list and resetting
   * both pairs of toggle buttons.
   */
  private void showButton_Clicked() {
  	matInfo.setVisible(false);
  	mScrollPane.setVisible(true);
  	showListButton.setVisible(false);
  	hideListButton.setVisible(true);
  	
 		materialLabel.setVisible(true);
 		recipeLabel.setVisible(false);
 		viewRecButton.setVisible(true);
 		viewMatButton.setVisible(false);
  }

  @Override
  public void keyReleased(KeyEvent evt) { }

  @Override
  public void keyTyped(KeyEvent evt) {}

  /**
   * Enter or Space on a button works like a click; any other key marks the form as changed.
   */
  @Override
  public void keyPressed(KeyEvent evt) {
    try {
      Component comp = evt.getComponent();
      int keyCode = evt.getKeyCode();
      // Any key in the code field, Enter included, marks a change and disables Delete, because the
      // code may no longer name the loaded record.
      if(comp == codeField) {
      	changesMade = true;
      	deleteButton.setEnabled(false);
  		}
      else if(keyCode != KeyEvent.VK_ENTER && keyCode != KeyEvent.VK_SPACE)
      	changesMade = true;
      else if (comp == addButton)
        addButton_Clicked();
      else if (comp == clearButton)
        clearButton_Clicked();
      else if (comp == deleteButton && deleteButton.isEnabled())
        deleteButton_Clicked();
      else if (comp == hideListButton)
        hideButton_Clicked();
      else if (comp == showListButton)
      	showButton_Clicked();
      else if (comp == qohField)
        loadQoh = true;
      else if (comp == avgUsageRateField)
        loadAvg = true;
      else if (comp == qtyFields[0])
        loadQty[0] = true;
      else if (comp == qtyFields[1])
        loadQty[1] = true;
      else if (comp == qtyFields[2])
        loadQty[2] = true;
      else
        changesMade = true;
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void mouseEntered(MouseEvent evt) { }
  @Override
  public void mouseExited(MouseEvent evt)  { }
  @Override
  public void mousePressed(MouseEvent evt) { }
  @Override
  public void mouseClicked(MouseEvent evt) { }

  /**
   * Handles clicks on buttons and fields through mouse release, showing a wait cursor while the
   * action runs.
   */
  @Override
  public void mouseReleased(MouseEvent evt)
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    Component comp = evt.getComponent();
    try {
    	// A double-click on a material list row opens the info tabs for the material that the
    	// selection has just loaded.
    	try {
	      if( comp == materialList && evt.getClickCount() == 2 )
	        hideButton_Clicked();
			} catch(NullPointerException e) {}
      
      // The view-switching buttons are reachable only by mouse; keyPressed has no branches for
      // them.
      if (comp == addButton)
        addButton_Clicked();
      else if (comp == clearButton)
        clearButton_Clicked();
      else if (comp == deleteButton && deleteButton.isEnabled())
        deleteButton_Clicked();
      else if (comp == hideListButton)
        hideButton_Clicked();
      else if (comp == showListButton)
      	showButton_Clicked();
      else if (comp == viewMatButton)
      	viewMatButton_Clicked(); 
      else if (comp == viewRecButton)
    	viewRecButton_Clicked();
      else if (comp == qohField)
        loadQoh = true;
      else if (comp == avgUsageRateField)
        loadAvg = true;
      else if (comp == qtyFields[0])
        loadQty[0] = true;
      else if (comp == qtyFields[1])
        loadQty[1] = true;
      else if (comp == qtyFields[2])
        loadQty[2] = true;
      else if (comp == reportButton && reportButton.isEnabled())
        reportButton_Clicked();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Loads the newly selected material, first offering to save unsaved edits. If the user chooses
   * to save and it fails, the selection change is left unhandled and the form keeps its data.
   * Answering No drops the edits, because loadMaterialInfo resets changesMade.
   */
  @Override
  public void valueChanged(ListSelectionEvent evt)
  {
    if (evt.getSource() == materialList)
    {
      String selectedMat = materialList.getSelectedValue();
      if (changesMade && G2Client.showMessage(getMsg("Attention"), getMsg("Save current changes before continuing?"),
          getMsg("Yes"), getMsg("No")) == 1 && !addButton_Clicked())
      {
        setCursor(Cursor.getDefaultCursor());
        return;
      }
      // A successful save clears the form, and with it the list selection, so the chosen row is
      // selected again. That fires this method once more with changesMade false and loads the
      // record.
      if (selectedMat != null && materialList.isSelectionEmpty())
        materialList.setSelectedValue(selectedMat, true);
      else if (selectedMat != null)
        loadMaterialInfo(selectedMat.substring(0, 20));
    }
  }

  /**
   * Builds the main panel with absolute positioning. The material list, recipe list and info tabs
   * overlap at the same bounds, and paired buttons overlap at the same spot so that only one of
   * each pair is shown.
   */
  private JPanel createForm()
  {
    // The day labels are created first because createGeneralTab and createAIMSTab place them, and
    // aimsEnableUI enables and disables all five.
    daysLabel = new JLabel[5];
  	for(int i=0; i<5; i++) {
    	daysLabel[i] = new JLabel( getMsg("days") );
    	daysLabel[i].setFont( G2Prefs.LABEL_FONT );
  	}
  	
    JPanel form = new JPanel(null);
    form.setBackground(getContentPane().getBackground());

    JLabel genMatCodeLabel = new JLabel(getMsg("Code"));
    genMatCodeLabel.setFont( G2Prefs.LABEL_FONT );
    genMatCodeLabel.setBounds(10, 5, 80, 33);
    form.add(genMatCodeLabel);

    codeField = new SizedTextField(20);
    codeField.setFont( G2Prefs.FIELD_FONT );
    codeField.addKeyListener(this);
    codeField.setBounds(110, 5, 120, 33);
    form.add(codeField);

    JLabel typeLabel = new JLabel(getMsg("Type"));
    typeLabel.setFont( G2Prefs.LABEL_FONT );
    typeLabel.setBounds(260, 5, 40, 33);
    form.add(typeLabel);

    typeChoice = new JComboBox<String>();
    typeChoice.setFont( G2Prefs.CHOICE_FONT );
    // The item order fixes the indices that addButton_Clicked and setMaterialInfo use to map to
    // material types; index 0 is the placeholder.
    typeChoice.addItem(getMsg("Select a type"));
    typeChoice.addItem(getMsg("regrind"));
    typeChoice.addItem(getMsg("natural"));
    typeChoice.addItem(getMsg("additive"));
    typeChoice.addItem(getMsg("color"));
    typeChoice.addMouseListener(this);
    typeChoice.setBounds(300, 5, 150, 33);
    form.add(typeChoice);

    clearButton = new JButton(getMsg("Clear Screen"));
    clearButton.setFont( G2Prefs.BUTTON_FONT );
    clearButton.addKeyListener(this);
    clearButton.addMouseListener(this);
    clearButton.setBounds(460, 5, 145, 30);
    form.add(clearButton);

    JLabel descLabel = new JLabel(getMsg("Description"));
    descLabel.setFont( G2Prefs.LABEL_FONT );
    descLabel.setBounds(10, 43, 90, 33);
    form.add(descLabel);

    descField = new SizedTextField(80);
    descField.setFont( G2Prefs.FIELD_FONT );
    descField.addKeyListener(this);
    descField.setBounds(110, 43, 495, 33);
    form.add(descField);

    specGravLabel = new JLabel(getMsg("Specific Gravity"));
    specGravLabel.setFont( G2Prefs.LABEL_FONT );
    specGravLabel.setBounds(10, 81, 140, 33);
    form.add(specGravLabel);

    specificGravityField = new NumberField(7, 3);
    specificGravityField.setFont( G2Prefs.FIELD_FONT );
    specificGravityField.addKeyListener(this);
    specificGravityField.addMouseListener(this);
    specificGravityField.setBounds(150, 81, 250, 33);
    form.add(specificGravityField);

    specGravUnitLabel = new JLabel(getMsg("g/cm") + '\u00B3');
    specGravUnitLabel.setFont( G2Prefs.LABEL_FONT );
    specGravUnitLabel.setBounds(410, 81, 60, 33);
    form.add(specGravUnitLabel);

    materialLabel = new JLabel(getMsg("Material List"));
    materialLabel.setFont( G2Prefs.LABEL_FONT );
    materialLabel.setBounds(10, 119, 140, 33);
    form.add(materialLabel);
    
    recipeLabel = new JLabel(getMsg("Recipe List"));
    recipeLabel.setFont( G2Prefs.LABEL_FONT );
    recipeLabel.setVisible(false);
    recipeLabel.setBounds(10, 119, 140, 33);
    form.add(recipeLabel);
    
    reportButton = new JButton(getMsg("Start Report"));
    reportButton.setFont( G2Prefs.BUTTON_FONT );
    reportButton.addKeyListener(this);
    reportButton.addMouseListener(this);
    reportButton.setBounds(460, 119, 145, 30);
    form.add(reportButton);

    // A DefaultListModel is used because loadMaterialList and loadRecipeList cast the model to it
    // in order to clear it.
    materialList = new JList<String>(new DefaultListModel<String>());
    materialList.setFont( G2Prefs.LIST_FONT );
    materialList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    materialList.addListSelectionListener(this);
    materialList.addMouseListener(this);
    
    mScrollPane = new JScrollPane(materialList);
    mScrollPane.setBounds(10, 152, 595, 347);
    form.add(mScrollPane);
    
    recipeList = new JList<String>(new DefaultListModel<String>());
    recipeList.setFont( G2Prefs.LIST_FONT );
    recipeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    rScrollPane = new JScrollPane(recipeList);
    rScrollPane.setVisible(false);
    rScrollPane.setBounds(10, 152, 595, 347);
    form.add(rScrollPane);

    matInfo = createInfoPane();
    matInfo.setVisible(false);
    matInfo.setBounds(10, 152, 595, 347);
    form.add(matInfo);
    
    addButton = new JButton(getMsg("Add/Update"));
    addButton.setFont( G2Prefs.BUTTON_FONT );
    addButton.addKeyListener(this);
    addButton.addMouseListener(this);
    addButton.setBounds(10, 509, 150, 30);
    form.add(addButton);

    deleteButton = new JButton(getMsg("Delete"));
    deleteButton.setFont( G2Prefs.BUTTON_FONT );
    // Delete starts disabled and is enabled only by loadMaterialInfo after a record is found.
    deleteButton.setEnabled(false);
    deleteButton.addKeyListener(this);
    deleteButton.addMouseListener(this);
    deleteButton.setBounds(183, 509, 100, 30);
    form.add(deleteButton);
    
    // This button switches from the list to the info tabs, and showListButton at the same position
    // switches back.
    hideListButton = new JButton(getMsg("Show AIMS"));
    hideListButton.setFont( G2Prefs.BUTTON_FONT );
    hideListButton.addKeyListener(this);
    hideListButton.addMouseListener(this);
    hideListButton.setBounds(306, 509, 130, 30);
    form.add(hideListButton);
    
    showListButton = new JButton(getMsg("Material List"));
    showListButton.setFont( G2Prefs.BUTTON_FONT );
    showListButton.setVisible(false);
    showListButton.addKeyListener(this);
    showListButton.addMouseListener(this);
    showListButton.setBounds(306, 509, 130, 30);
    form.add(showListButton);
    
    viewRecButton = new JButton(getMsg("View Recipes"));
    viewRecButton.setFont( G2Prefs.BUTTON_FONT );
    viewRecButton.addKeyListener(this);
    viewRecButton.addMouseListener(this);
    viewRecButton.setBounds(460, 509, 145, 30);
    form.add(viewRecButton);

    viewMatButton = new JButton(getMsg("View Materials"));
    viewMatButton.setFont( G2Prefs.BUTTON_FONT );
    viewMatButton.setVisible(false);
    viewMatButton.addKeyListener(this);
    viewMatButton.addMouseListener(this);
    viewMatButton.setBounds(460, 509, 145, 30);
    form.add(viewMatButton);

    return form;
  }

  /**
   * Assembles the info pane shown in place of the lists: General, Supplier and, when AIMS is
   * allowed, AIMS tabs.
   */
  private JTabbedPane createInfoPane() {
  	
  	JTabbedPane pane = new JTabbedPane();
  	
  	pane.addTab(getMsg("General"), createGeneralTab());
  	pane.addTab(getMsg("Supplier"), createSupplierTab());

  	// The AIMS fields are always built; the tab is only shown when AIMS is allowed.
  	if( !G2Client.allowAIMS )
  		createAIMSTab();
  	else
  		pane.addTab(getMsg("AIMS"), createAIMSTab());
  	
		return pane;
  }
  
  private JPanel createGeneralTab() {
  	
  	JPanel tab = new JPanel(null);
  	tab.setBackground(getContentPane().getBackground());
  	
  	JLabel qohLabel = new JLabel(getMsg("Quantity on Hand"));
    qohLabel.setFont( G2Prefs.LABEL_FONT );
    qohLabel.setBounds(10, 30, 280, 33);
    tab.add(qohLabel);

    // The quantity on hand is displayed for reference only; addButton_Clicked changes it only
    // through the adjustment controls.
    qohField = new NumberField(QTYLEFTMOST, QTYRIGHTMOST);
    qohField.setFont( G2Prefs.FIELD_FONT );
    qohField.addKeyListener(this);
    qohField.addMouseListener(this);
    qohField.setBounds(300, 30, 160, 33);
    tab.add(qohField);

    unitQohLabel = new JLabel(unitAb);
    unitQohLabel.setFont( G2Prefs.LABEL_FONT );
    unitQohLabel.setBounds(470, 30, 60, 33);
    tab.add(unitQohLabel);

    avgUsageRateLabel = new JLabel(getMsg("Ave Usage Rate"));
    avgUsageRateLabel.setFont( G2Prefs.LABEL_FONT );
    avgUsageRateLabel.setBounds(10, 68, 280, 33);
    tab.add(avgUsageRateLabel);

    avgUsageRateField = new NumberField(QTYLEFTMOST, QTYRIGHTMOST);
    avgUsageRateField.setFont( G2Prefs.FIELD_FONT );
    avgUsageRateField.addKeyListener(this);
    avgUsageRateField.addMouseListener(this);
    avgUsageRateField.setBounds(300, 68, 160, 33);
    tab.add(avgUsageRateField);

    avgUsageRateUnitsLabel = new JLabel(unitAb + "/" + getMsg("day"));
    avgUsageRateUnitsLabel.setFont( G2Prefs.LABEL_FONT );
    avgUsageRateUnitsLabel.setBounds(470, 68, 60, 33);
    tab.add(avgUsageRateUnitsLabel);

    minStockLevelLabel = new JLabel(getMsg("Min Stock Level"));
    minStockLevelLabel.setFont( G2Prefs.LABEL_FONT );
    minStockLevelLabel.setBounds(10, 106, 280, 33);
    tab.add(minStockLevelLabel);

    // Holds whole numbers only and has no key listener, so typing here alone does not mark the
    // form as changed.
    minStockLevelField = new SizedRealField(19, 0);
    minStockLevelField.setFont( G2Prefs.FIELD_FONT );
    minStockLevelField.setBounds(300, 106, 160, 33);
    tab.add(minStockLevelField);
    
    daysLabel[0].setBounds(470, 106, 60, 33);
    tab.add( daysLabel[0] );

    adjQohLabel = new JLabel(getMsg("Adjust Quantity on Hand"));
    adjQohLabel.setFont( G2Prefs.LABEL_FONT );
    adjQohLabel.setBounds(10, 144, 200, 33);
    tab.add(adjQohLabel);

    // Index 0 means no adjustment; items 1 to 3 are the add, subtract and reset cases that
    // addButton_Clicked applies to the stored quantity.
    actionCombo = new JComboBox<String>();
    actionCombo.addItem(getMsg("Select action"));
    actionCombo.addItem(getMsg("Add Material"));
    actionCombo.addItem(getMsg("Subtract Material"));
    actionCombo.addItem(getMsg("Reset to"));
    actionCombo.setBounds(220, 144, 110, 33);
    tab.add(actionCombo);

    // No key listener is attached, so entering an adjustment amount alone does not set
    // changesMade.
    adjQohField = new NumberField(QTYLEFTMOST, QTYRIGHTMOST);
    adjQohField.setFont( G2Prefs.FIELD_FONT );
    adjQohField.setBounds(340, 144, 150, 33);
    tab.add(adjQohField);

    adjQohUnitLabel = new JLabel(unitAb);
    adjQohUnitLabel.setFont( G2Prefs.LABEL_FONT );
    adjQohUnitLabel.setBounds(500, 144, 40, 33);
    tab.add(adjQohUnitLabel);

  	return tab;
  }
  
  /**
   * Builds three supplier rows, each made of a checkbox, a name and three day-count fields, spaced
   * 38 pixels apart. Only the first checkbox starts enabled, which starts the chain handled in
   * actionPerformed.
   */
  private JPanel createSupplierTab() {
  	
    JPanel tab = new JPanel(null);
    tab.setBackground( getContentPane().getBackground() );
    
    JLabel supplierLable = new JLabel(getMsg("Supplier"));
    supplierLable.setFont( G2Prefs.LABEL_FONT );
    supplierLable.setBounds(50, 30, 80, 33);
    tab.add(supplierLable);

    JLabel leadLabel = new JLabel(getMsg("Lead days"));
    leadLabel.setFont( G2Prefs.LABEL_FONT );
    leadLabel.setBounds(274, 30, 120, 33);
    tab.add(leadLabel);

    JLabel shipLabel = new JLabel(getMsg("Ship days"));
    shipLabel.setFont( G2Prefs.LABEL_FONT );
    shipLabel.setBounds(374, 30, 120, 33);
    tab.add(shipLabel);

    JLabel emgShipLabel = new JLabel(getMsg("Emer. Ship days"));
    emgShipLabel.setFont( G2Prefs.LABEL_FONT );
    emgShipLabel.setBounds(474, 30, 120, 33);
    tab.add(emgShipLabel);

    supplierEnable = new JCheckBox[3];
    supplierNames = new SizedTextField[3];
    leadTimeFields = new SizedRealField[3];
    shipTimeFields = new SizedRealField[3];
    emgShipTimeFields = new SizedRealField[3];
    for (int i = 0; i < 3; i++) {
	    supplierEnable[i] = new JCheckBox();
	    supplierEnable[i].setEnabled(false);
	    supplierEnable[i].setFont(G2Prefs.CHECKBOX_FONT);
	    supplierEnable[i].setBounds(10, 68 + i * 38, 30, 33);
	    supplierEnable[i].setOpaque(false);
	    // Checkbox clicks go to actionPerformed, which enables or empties the row and the next
	    // row's checkbox.
	    supplierEnable[i].addActionListener(this);
	    tab.add(supplierEnable[i]);
	
	    supplierNames[i] = new SizedTextField(40);
	    supplierNames[i].setFont( G2Prefs.CHOICE_FONT );
	    supplierNames[i].setBounds(50, 68 + i * 38, 210, 33);
	    tab.add(supplierNames[i]);
	
	    leadTimeFields[i] = new SizedRealField(9, 0);
	    leadTimeFields[i].setFont(G2Prefs.FIELD_FONT);
	    leadTimeFields[i].addKeyListener(this);
	    leadTimeFields[i].setBounds(274, 68 + i * 38, 90, 33);
	    tab.add(leadTimeFields[i]);
	
	    shipTimeFields[i] = new SizedRealField(9, 0);
	    shipTimeFields[i].setFont(G2Prefs.FIELD_FONT);
	    shipTimeFields[i].addKeyListener(this);
	    shipTimeFields[i].setBounds(374, 68 + i * 38, 90, 33);
	    tab.add(shipTimeFields[i]);
	
	    emgShipTimeFields[i] = new SizedRealField(9, 0);
	    emgShipTimeFields[i].setFont(G2Prefs.FIELD_FONT);
	    emgShipTimeFields[i].addKeyListener(this);
	    emgShipTimeFields[i].setBounds(474, 68 + i * 38, 90, 33);
	    tab.add(emgShipTimeFields[i]);
    }
    
    supplierEnable[0].setEnabled(true);
    
  	return tab;
  }
  
  /**
   * Builds the reorder settings: advance notice, auto order, three late-day thresholds, and three
   * order quantities with prices. These are the fields aimsEnableUI switches together.
   */
  private JPanel createAIMSTab() {
  	
    JPanel tab = new JPanel(null);
    tab.setBackground( getContentPane().getBackground() );
    
    advanceLabel = new JLabel(getMsg("Advance Notice"));
    advanceLabel.setFont( G2Prefs.LABEL_FONT );
    advanceLabel.setBounds(10, 10, 120, 33);
    tab.add(advanceLabel);

    advanceField = new SizedRealField(9, 0);
    advanceField.setFont(G2Prefs.FIELD_FONT);
    advanceField.addKeyListener(this);
    advanceField.setBounds(140, 10, 90, 33);
    tab.add(advanceField);
    
    daysLabel[1].setBounds(500, 10, 40, 33);
    tab.add( daysLabel[1] );

    ackLateLabel = new JLabel(getMsg("Acknow."));
    ackLateLabel.setFont( G2Prefs.LABEL_FONT );
    ackLateLabel.setBounds(300, 10, 90, 33);
    tab.add(ackLateLabel);

    ackLateField = new SizedRealField(9, 0);
    ackLateField.setFont(G2Prefs.FIELD_FONT);
    ackLateField.addKeyListener(this);
    ackLateField.setBounds(400, 10, 90, 33);
    tab.add(ackLateField);
    
    daysLabel[2].setBounds(500, 48, 40, 33);
    tab.add( daysLabel[2] );

    autoOrderCheckbox = new JCheckBox(getMsg("Auto Order"));
    autoOrderCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
    autoOrderCheckbox.setBounds(10, 48, 170, 33);
    tab.add(autoOrderCheckbox);

    shipLateLabel = new JLabel(getMsg("Ship"));
    shipLateLabel.setFont( G2Prefs.LABEL_FONT );
    shipLateLabel.setBounds(300, 48, 90, 33);
    tab.add(shipLateLabel);

    shipLateField = new SizedRealField(9, 0);
    shipLateField.setFont(G2Prefs.FIELD_FONT);
    shipLateField.addKeyListener(this);
    shipLateField.setBounds(400, 48, 90, 33);
    tab.add(shipLateField);
    
    daysLabel[3].setBounds(500, 86, 40, 33);
    tab.add( daysLabel[3] );

    receivedLateLabel = new JLabel(getMsg("Received"));
    receivedLateLabel.setFont( G2Prefs.LABEL_FONT );
    receivedLateLabel.setBounds(300, 86, 90, 33);
    tab.add(receivedLateLabel);

    recievedLateField = new SizedRealField(9, 0);
    recievedLateField.setFont(G2Prefs.FIELD_FONT);
    recievedLateField.addKeyListener(this);
    recievedLateField.setBounds(400, 86, 90, 33);
    tab.add(recievedLateField);
    
    // This day label sits next to the advance notice field, while labels 1 to 3 follow the three
    // late-day fields.
    daysLabel[4].setBounds(240, 10, 40, 33);
    tab.add( daysLabel[4] );

    normalOrderQtyLabel = new JLabel(getMsg("Normal Order"));
    normalOrderQtyLabel.setFont( G2Prefs.LABEL_FONT );
    normalOrderQtyLabel.setBounds(10, 162, 150, 33);
    tab.add(normalOrderQtyLabel);

    bestPriceLabel = new JLabel(getMsg("Best Order"));
    bestPriceLabel.setFont( G2Prefs.LABEL_FONT );
    bestPriceLabel.setBounds(10, 200, 150, 33);
    tab.add(bestPriceLabel);

    minAccptbleLabel = new JLabel(getMsg("Minimum Order"));
    minAccptbleLabel.setFont( G2Prefs.LABEL_FONT );
    minAccptbleLabel.setBounds(10, 238, 150, 33);
    tab.add(minAccptbleLabel);

    qtyFields = new NumberField[3];
    qtyUnitLabel = new JLabel[3];
    priceFields = new SizedRealField[3];
    priceUnitLabel = new JLabel[3];
    for (int i = 0; i < 3; i++)
    {
	    // Quantity fields listen for keys and mouse releases so that the user's input sets the
	    // matching loadQty flag.
	    qtyFields[i] = new NumberField(QTYLEFTMOST, QTYRIGHTMOST);
	    qtyFields[i].setFont( G2Prefs.FIELD_FONT );
	    qtyFields[i].addKeyListener(this);
	    qtyFields[i].addMouseListener(this);
	    qtyFields[i].setBounds(165, 162 + i * 38, 160, 33);
	    tab.add(qtyFields[i]);
	
	    qtyUnitLabel[i] = new JLabel(unitAb);
	    qtyUnitLabel[i].setFont( G2Prefs.LABEL_FONT );
	    qtyUnitLabel[i].setBounds(325, 162 + i * 38, 30, 33);
	    tab.add(qtyUnitLabel[i]);
	
	    priceFields[i] = new SizedRealField(15, 4);
	    priceFields[i].setFont(G2Prefs.FIELD_FONT);
	    priceFields[i].addKeyListener(this);
	    priceFields[i].setBounds(377, 162 + i * 38, 140, 33);
	    tab.add(priceFields[i]);
	
	    // Created without text; setCurrency fills it with the currency and unit once they are
	    // known.
	    priceUnitLabel[i] = new JLabel();
	    priceUnitLabel[i].setFont( G2Prefs.LABEL_FONT );
	    priceUnitLabel[i].setBounds(527, 162 + i * 38, 80, 33);
	    tab.add(priceUnitLabel[i]);
    }
    
  	return tab;
  }

  /**
   * Enables or disables every AIMS-related widget on the General, Supplier and AIMS tabs. The
   * supplier checkboxes and the order-quantity unit label texts are left unchanged.
   */
  private void aimsEnableUI(boolean enable)
  {
    for (JLabel daysLabel1 : this.daysLabel) daysLabel1.setEnabled(enable);
    avgUsageRateLabel.setEnabled(enable);
    avgUsageRateField.setEnabled(enable);
    avgUsageRateUnitsLabel.setEnabled(enable);
    minStockLevelLabel.setEnabled(enable);
    minStockLevelField.setEnabled(enable);

    for (int i = 0; i < 3; i++)
    {
      supplierNames[i].setEnabled(enable);
      leadTimeFields[i].setEnabled(enable);
      shipTimeFields[i].setEnabled(enable);
      emgShipTimeFields[i].setEnabled(enable);
    }

    advanceLabel.setEnabled(enable);
    advanceField.setEnabled(enable);
    ackLateLabel.setEnabled(enable);
    ackLateField.setEnabled(enable);
    autoOrderCheckbox.setEnabled(enable);
    shipLateLabel.setEnabled(enable);
    shipLateField.setEnabled(enable);
    receivedLateLabel.setEnabled(enable);
    recievedLateField.setEnabled(enable);
    normalOrderQtyLabel.setEnabled(enable);
    bestPriceLabel.setEnabled(enable);
    minAccptbleLabel.setEnabled(enable);

    for (int i = 0; i < 3; i++)
    {
      qtyFields[i].setEnabled(enable);
      qtyUnitLabel[i].setEnabled(enable);
      priceFields[i].setEnabled(enable);
      priceUnitLabel[i].setEnabled(enable);
    }
  }
  
  
  /**
   * Every visible string on this screen goes through this lookup, with the screen's fixed text
   * group passed to G2Client.getText.
   */
  private static String getMsg(String msg)
  {
    return G2Client.getText((short) 11, msg);
  }
}
