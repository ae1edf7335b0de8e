package com.peldalin.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * <p>
 * Statically (SINGLETON!) holds an in memory list of all the Recipes downloaded from the current server.
 * </p>
 * 
 * <p>
 * This list can be accessed statically for convenience using the static methods of this class.
 * </p>
 * 
 * <p>
 * This list is subscribed to {@link DatabaseAction}s and will reflect changes to Recipes made through the database.
 * </p>
 */
public class RecipeList extends AbstractListModel<RecipeItem> implements DatabaseListener {
  
  /** Auto-Generated */
  private static final long serialVersionUID = -8123975686498687709L;

  /** a sorted underlying list of the RecipeItems */
  private final ArrayList<RecipeItem> model = new ArrayList<>();
  
  /**
   * Creates a new RecipeList
   */
  private RecipeList() {
    // Registering here means the first get() subscribes the single instance to server changes and
    // database actions.
    G2Client.get().addDatabaseListener(this);
  }
  
  /**
   * Adds a RecipeItem to this list
   * @param item the RecipeItem to add
   */
  private void add(RecipeItem item) {
    // The insert position is the count of items with a key less than or equal to the new one, so
    // the list stays sorted by key and an equal key goes after existing ones.
    final int index = (int) model.stream().filter(i -> i.key.isLessThanEqual(item.key)).count();
    synchronized (model) {
      model.add(index, item);
      fireIntervalAdded(this, index, index);
    }
  }
  
  /**
   * Finds a RecipeItem by its name
   * @param name the name to match
   * @return a RecipeItem matching the name or null if no such Recipe Exists in the list
   */
  public final RecipeItem find(String name) {
    
    // Stored names are trimmed but name is not, so name must already be trimmed to match. The
    // first match wins.
    for (final RecipeItem item : model) {
      if (item.key.getName().trim().equals(name))
        return item;
    }
    return null;
  }
  
  /**
   * Finds a RecipeItem by its WSBRecipeKey
   * @param k the key to matching the name of
   * @return a RecipeItem matching the given WSBRecipeKey's name or null if no such Recipe Exists in the list
   */
  public final RecipeItem find(WSBRecipeKey k) {
    return find(k.getName().trim());
  }
  
  /**
   * Loads all Recipes for the current connection into the internal list
   * @param conn the current connection to the server
   */
  private void loadRecipes(ServerConnection conn) {
    
    WSBRecipeKey k = new WSBRecipeKey();
    WSBRecipeData d = new WSBRecipeData();
    
    try {
      
      // database code 8 is the recipe database
      QueryResult results = conn.multiRequest(8, new GenericFilter(k, d, "recipe>\"" + k.getName() + "\"", 100));
      
      // Pages of up to 100 records are fetched. A non-zero result, an empty page or a page shorter
      // than 100 ends loading.
      while (results.result == 0 && results.size() > 0) {
        
        for (G2Record rec : (Iterable<G2Record>) results) {
          // k and d keep the last record so the next filter starts after its name.
          k = (WSBRecipeKey) rec.key;
          d = (WSBRecipeData) rec.data;
          add(new RecipeItem(k, d));
        }

        if (results.size() < 100)
          break;
        
        // The next page is requested for names after the last one added.
        results = conn.multiRequest(8, new GenericFilter(k, d, "recipe>\"" + k.getName() + "\"", 100));
      }
    } catch (RemoteException e) {
      // On a remote failure, pages already added stay in the list.
      System.err.println("(RecipeList:loadRecipes):");
      e.printStackTrace();
    }
  }
  
  /**
   * Clears all the contents of the list
   */
  private void clear() {
    synchronized (model) {
      if (!model.isEmpty()) {
        // The last index is taken before clearing because the removed range 0..size-1 is reported
        // after the list is emptied.
        final int i = model.size() - 1;
        model.clear();
        fireIntervalRemoved(this, 0, i);
      }
    }
  }
  
  @Override
  public void setRemoteServer(ServerConnection conn) {
    // The list is cleared first so recipes from two servers never mix. Nothing is loaded for an
    // invalid connection.
    clear();
    if (conn.isValid())
      loadRecipes(conn);
  }

  @Override
  public void databaseActionPerformed(DatabaseAction a) {
    
    // Only actions on database code 8 are handled.
    if (a.getDatabaseCode() != 8)
      return;
    
    WSBRecipeKey k = (WSBRecipeKey) a.getKey();
    WSBRecipeData d = (WSBRecipeData) a.getData();
    
    final RecipeItem item = new RecipeItem(k, d);
    
    if (a.getMethod() == DatabaseMethod.DELETE) {
      // The lookup matches by key, so deleting a recipe that is not in the list does nothing.
      final int i = model.indexOf(item);
      if (i >= 0)
        synchronized (model) {
          model.remove(i);
          fireIntervalRemoved(this, i, i);
        }
    } else {
      // Any method other than DELETE replaces an item with the same key in place, or inserts it in
      // sorted order.
      final int i = model.indexOf(item);
      if (i >= 0)
        synchronized (model) {
          model.set(i, item);
          fireContentsChanged(this, i, i);
        }
      else
        add(item);
    }
  }
  
  @Override
  public int getSize() {
    return model.size();
  }

  @Override
  public RecipeItem getElementAt(int index) {
    return model.get(index);
  }
  
  /**
   * Calculates the specific gravity of the passed in Recipe
   * @param item the Recipe to calculate the SG for
   * @return the calculated specific gravity of the recipe, negated if a material or its SG is unknown
   */
  private static double calcRecipeSG(RecipeItem item) {
    
    final MaterialList mats = MaterialList.get();
    
    double totalWeight = 0;
    boolean valid = true;
    
    // Twelve material slots are read. Blank codes are skipped.
    for (int i = 0; i < 12; i++) {
      
      final String matName = item.data.getMatCode(i).trim();
      
      if (matName.length() == 0) {
        continue;
      }
      
      final MaterialItem mat = mats.find(matName);
      
      // An unknown material marks the result invalid and adds no weight.
      if (mat == null) {
        valid = false;
        continue;
      }
      
      int matSG = mat.data.getSpecificGravity();
      // A zero SG marks the result invalid and counts as 1000 so the division can still run.
      if (matSG == 0) {
        valid = false;
        matSG = 1000;
      }
      
      // Each slot adds (set/10)/(SG/1000). For example, 600 at 1000 adds 60 and 400 at 2000 adds
      // 20; the total of 80 gives 100/80 = 1.25.
      totalWeight += ((double)item.data.getMatSet(i)/10.0 / ((double)matSG/1000.0));
    }
    
    final double result = 100.0/totalWeight;
    
    // A negative value flags an incomplete calculation while keeping its magnitude.
    return valid ? result : -result;
  }
  
  /**
   * Calculates the specific gravity of the passed in Recipe
   * @param name the name of the Recipe to calculate the SG for
   * @return the calculated specific gravity of the recipe (negated if it cannot be fully calculated)
   *         or -1.0 if no such Recipe exists
   */
  public static double calcRecipeSG(String name) {
    final RecipeItem item = get().find(name);
    // -1.0 means no such recipe. An incomplete calculation is also negative.
    if (item == null)
      return -1.0;
    return calcRecipeSG(item);
  }
  
  private static volatile RecipeList instance = null;
  
  /**
   * Gets the current RecipeList
   * @return the current RecipeList
   */
  public static RecipeList get() {
    if (instance == null) {
      synchronized (RecipeList.class) {
        if (instance == null) {
          instance = new RecipeList();
        }
      }
    }
    return instance;
  }
}
