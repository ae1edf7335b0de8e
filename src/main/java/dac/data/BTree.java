package dac.data;

import dac.exceptions.InvalidBufferSizeException;
import dac.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * Class name:	BTree
 * Version info:	G2	1.0.5
 *
 * Description:	This class is the engine of the B-Tree. This class will
 *			handle creating, manipulating and searching for records in the
 *			B-Tree structure. There are several supporting classes to this
 *			class; such as the Node class, and the BTreeHeader class.
 *			This class is a BTree class, not a B+Tree class.
 *
 * Assumptions:	1) The BTree class will specify the following contraints:
 *				a) Each node must have a minimum of 2 keys, and a maximum
 *				   of 3 keys.
 *				b) The last key (key locations) of each node must be a
 *				   null location (ie: -1). We will use this to check if
 *				   the node has reached its full key count.
 *				c) If a key has not been set, it's location will be at a
 *				   location of -1. Again, this can be used to determine
 *				   when we have reached the full key count.
 *			2) The BTree will not store the associated data within the
 *			     structure itself. We will store these in a separate
 *			     file. See IS-A relationship on the data record.
 *			3) We will not implement the root node as a seperate class
 *			     rather we will implement some of the methods to handle
 *			     the root node differently.
 *
 *
 * Design info:
 *	1) Fields of this class:
 *		a) names for the data file and key file
 *		b) current root node object
 *		c) header object
 *		d) information about the type of key and data that we will be processing
 *		e) last key found object
 *		f) last key found node and index of the key in the node
 */


public class BTree {
	//the version information for this BTree class: G2 1.0.5
	public static final String VERSION = "G2 1.0.5";
	
	/**
	 * Set by create and open and cleared by close. It keeps a second create or open from reopening
	 * the files.
	 */
	private boolean fileOpen = false;
	private BTreeHeader			header;
	private Node				rootNode;
	/**
	 * Scratch node for first, so rootNode is never overwritten while descending.
	 */
	private Node				currentNode;
	/**
	 * Holds the node of the last result from next, and lastKeyGotIndex is that result's index in
	 * it.
	 */
	private Node				nextNode;
	private File				keyFilename;
	private File				dataFilename;
	private RandomAccessFile	keyFile;
	private RandomAccessFile	dataFile;
	private Class<? extends Key>       keyType;
	private Class<? extends Data>      dataType;
	private Key					lastKeyGot;
	private int					lastKeyGotIndex;
	
	/**
	 * BTree
	 *
	 * Arguments:	name - the name base of the associate key and data files
	 *				keyType - the class of the keys stored in the tree
	 *				dataType - the class of the data records stored in the tree
	 *			
	 * Returns:	none
	 *
	 * Description:	this constructor basicall initializes the B-Tree.
	 */
	
	public BTree(String name, Class<? extends Key> keyType, Class<? extends Data> dataType)
			throws InstantiationException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException
	{
		this.keyType = keyType;
		this.dataType = dataType;
		
		// Key and data classes need a no-argument constructor. A sample instance of each supplies
		// the sizes and versions recorded in the header.
		Key k = keyType.getDeclaredConstructor().newInstance();
		Data d = dataType.getDeclaredConstructor().newInstance();
		header = new BTreeHeader(VERSION, k.length(), d.length(),
				k.getVersion(), d.getVersion());
		// For example, the name "items" gives items.key and items.data.
		keyFilename = new File(name + ".key");
		dataFilename = new File(name + ".data");
		
		rootNode = new Node(keyType);
		currentNode = new Node(keyType);
		nextNode = new Node(keyType);
		lastKeyGot = keyType.getDeclaredConstructor().newInstance();
		lastKeyGotIndex = 0;
	} //end: BTree
	
	/**
	 * addDataLocationToDeleteList
	 *
	 * Arguments:	pos - the location of the data (offset) to the delete
	 *					  list which is located at the beginning of the file.
	 *
	 * Returns:	after adding the location of the data to the free data list,
	 *			the lastDelDataLocation will be also updated (or created).
	 *
	 * Description:	we must maintain two offsets to the free list: first and
	 *			last. First is the free location when we request a location
	 *			for a data (or key/data). Last is the tail of the free list.
	 *			Therefore we will have to have a 2D chain if both offsets
	 *			are used. However, if the list only contains one item
	 *			(it is it's own first and own last), then the chain is
	 *			broken. In other words, it's next is nothing (ie: -1).
	 *
	 *			Therefore, we must if there is no other location for us
	 *			to add this to, we first will set the first free location
	 *			(within the header). Afterwards, we must check the header
	 *			if a "last free location" (within the file header) exists.
	 *			If not, we most simply create it (and write it to the
	 *			header) and use this as the current free location. Then
	 *			we update the header as such.
	 *
	 *			Otherwise, we must 1) jump to the location of the last
	 *			last free location, 2) update that free location to
	 *			this location, and 3)then update the header.
	 *
	 * Known issues: for the free data list portion of the header, I am concerned
	 *			that the free data list portion of the Key data as well, since
	 *			the delete location for the data is actually with the data and
	 *			not with it's key/data. It maybe easier to save the delete
	 *			record within the key and not the data (saves us from "guessing"
	 *			what is delete chain data and what is actual data).
	 */
	
	private void addDataLocationToDeleteList(long pos) throws Exception
	{
		// Freed data slots form a singly linked list. The first 8 bytes of each slot hold the
		// offset of the next one, and -1 ends the list. New entries are appended at the tail.
		long lastLocation = header.getLastDelDataLocation();
		
		if (lastLocation == -1L)
			header.setFirstDelDataLocation(pos);
		else
		{ //link 2D to previous data element that is free
			// The current tail's link now points to the new slot.
			dataFile.seek(lastLocation);
			dataFile.writeLong(pos);
		}
		
		//update header record location, so BTree header can save important
		//delete location information
		dataFile.seek(pos);
		// The new tail's link ends the list. This overwrites the first 8 bytes of the record, so a
		// data record must be at least 8 bytes long. The header is changed only in memory, and the
		// caller must write it.
		dataFile.writeLong(-1L);
		header.setLastDelDataLocation(pos);
	} //end: addDataLocationToDeleteList
	
	/**
	 * addKeyNodeLocationToDeleteList
	 *
	 * Arguments:	pos - the location of the key node (offset) is added to
	 *					  the key node delete list.
	 *
	 * Returns:	after adding the location of the key node to the free key node
	 *			list, the lastDelKeyLocation will be also updated (or created).
	 *
	 * Description:	Therefore, we must if there is no other location for us
	 *			to add this to, we first will set the first free location
	 *			(within the header). Afterwards, we must check the header
	 *			if a "last free location" (within the file header) exists.
	 *			If not, we most simply create it (and write it to the
	 *			header) and use this as the current free location. Then
	 *			we update the header as such.
	 *
	 *			Otherwise, we must 1) jump to the location of the last
	 *			last free location, 2) update that free location to
	 *			this location, and 3)then update the header.
	 */
	
	private void addKeyNodeLocationToDeleteList(long pos) throws Exception
	{
		Node n = new Node(keyType);
		// All nodes share one length, so the root's length sizes any node buffer.
		byte readBytes[] = new byte[rootNode.length()];
		long lastLocation = header.getLastDelKeyLocation();
		
		if (lastLocation == -1)
		{ //setup first and last offset to free list (ie: list has one elem.)
			// An empty list gets this slot as its head.
			header.setFirstDelKeyLocation(pos);
		}
		else
		{ //read last offset data node and connect free list chain
			keyFile.seek(lastLocation);
			keyFile.read(readBytes);
			n.setBytes(readBytes);
			// Free key nodes are linked through child slot 0.
			n.setKeyNodeLocation(0, pos);
			
			writeNode(n, lastLocation);
		} //end: else of if to check if (ie: "is type -1")
		
		//read current (this should be the root node) and write link to free
		//chain (which points to nothing next). Also update whole BTree
		//header node location information.
		keyFile.seek(pos);
		// The freed node keeps its bytes except for its link, which ends the list.
		keyFile.read(readBytes);
		n.setBytes(readBytes);
		n.setKeyNodeLocation(0, -1L);
		writeNode(n, pos);
		header.setLastDelKeyLocation(pos);
		// The node count tracks live nodes, so freeing one lowers it. The header is written at
		// once.
		header.setNodeCount(header.getNodeCount() - 1);
		writeHeader(header);
	} //end: addKeyNodeLocationToDeleteList
	
	/**
	 * create
	 *
	 * Arguments:	override - whether existing files may be overwritten
	 *
	 * Returns:	if this BTree is created, it must be true. Otherwise, this is
	 *			false.
	 *
	 * Description:	the create method must do the following...
	 *			--> see the steps within this method
	 */
	
	public boolean create(boolean override)
	{
		//operations to make this method work
		//1) check to see if this file has already been opened
		//2) if no overwrite to this file is allowed and a file does exist
		//   then the straightaway will be false (and this will go belly up)
		//3) create the key file and data file
		//4) write the BTree header to the key/index file
		//5) we create the root node to write the new BTree header node to it
		//   the empty root
		
		try
		{
			if (fileOpen) //this means that the BTree has already been opened
				return false;
			// Files that already exist are kept unless override is set.
			if ((!override) && exists())
				return false;
			
			keyFile = new RandomAccessFile(keyFilename, "rw");
			dataFile = new RandomAccessFile(dataFilename, "rw");
			
			byte buffer[] = new byte[512];
			ByteBuffer bbuffer;
			
			fileOpen = true;
			// The header is reset before being written to the first 512 bytes, and the empty root
			// then goes at the root location it records.
			header.init();
			buffer = header.getBytes();
			keyFile.seek(0);
			keyFile.write(buffer, 0, buffer.length);
			bbuffer = rootNode.getBytes();
			keyFile.seek(header.getRootNodeLocation());
			keyFile.write(bbuffer.array());
		}
		catch(Exception err)
		{
			System.err.println("(BTree:create): ");
			err.printStackTrace();
			
			return false;
		} //end: catch
		
		return true;
	} //end: create
	
	/**
	 * close
	 *
	 * Arguments:	none
	 *
	 * Returns:	none
	 *
	 * Description:	this close method is responsible for closing the RandomAccessFile
	 *			resources. This will be important for when processing our
	 *			shutdown procedures.
	 */
	
	public void close() throws IOException
	{
		try
		{
			keyFile.close();
			dataFile.close();
			// The flag is cleared only when both files close. Failures are printed, not thrown.
			fileOpen = false;
		}
		catch(Exception err)
		{
			System.err.println("(BTree:close): ");
			err.printStackTrace();
		}
	} //end: close
	
	/**
	 * delete
	 *
	 * Arguments:	key - the desired key to be deleted
	 *
	 * Returns:	if a problem occurs that would cause corruption like the
	 *			failure to create or open the key/index file then the code
	 *			will simply inform user and false is returned; otherwise,
	 *			true if the key was successfully deleted.
	 *
	 *
	 * Description:	this will be the real work horse but yet very simple to
	 *			implement.
	 *
	 * Conditions (while deleting keys):
	 *
	 * 		IF)	keyfound and we are in leaf node then;
	 * 			A) find key, 
	 *				1)shift-left-key-characterics if more to the right or 
	 *				2)reduce key count if last item
	 *		ELSE IF)	key in parent (internal- only) node
	 *			A) left branch, greatest key, replace and delete
	 *			B) right branch, least key, replace and delete
	 *		ELSE IF)	key not found
	 *			A) left sibling, 2+ keys, rotate into parent, down into current
	 *			B) right sibling, 2+ keys, rotate into parent, down into current
	 *			C) no siblings w/2+ keys, combine current to sibling
	 *			D) combined sibling becomes current node
	 *			E) combined parent is root node (decrement height)
	 *			F) parent node may need to combined and become current
	 */
	
	public boolean delete(Key key) throws IOException
	{
		//operations to make this method work
		//1) call internal delete method to delete the key (root node)
		//2) update header for new record count
		//3) attempt to readjust the root node back to it's new configuration
		//   and store that back to root node
		//return true
		
		try
		{
			boolean retValue;
			
			// The recursive delete returns false when the key is not in the tree, and the record
			// count is left unchanged.
			retValue = delete(key, rootNode, header.getRootNodeLocation(), true);
			if (!retValue)
				return false;
			
			//update record count information about the BTree
			header.setRecordCount(header.getRecordCount() - 1L);
			// The header is saved first so the new count and the free-list heads survive. The root
			// is then reloaded because the delete may have moved or rewritten it.
			writeHeader(header);
			readNode(rootNode, header.getRootNodeLocation());
		}
		catch(Exception err)
		{
			System.err.println("(BTree:delete(Key)): ");
			err.printStackTrace();
			
			return false;
		} //end: catch
		
		return true;
	} //end: delete
	
	public boolean delete(Key key, Node node, long pos,
			boolean isPointUp)
	{
		try
		{
			short numKeys = node.getNumOfKeys();
			boolean found = false;
			int i;
			
			//check if the key exist in this node
			for (i = 0; i < numKeys; i++)
			{
				// The scan stops at the first key not less than the searched key. i equals numKeys
				// when every key is smaller, and it then selects the last child.
				if (key.isGreaterThan(node.getKey(i)))
					continue;
				
				if (key.matches(node.getKey(i)))
					found = true;
				
				break;
			} //end: for (i)
			
			//are we in a leaf node?
			if ((found) && (node.getLeaf())) //key found? delete...
			{
				//decrement count and reposition keys if required
				addDataLocationToDeleteList(node.getDataLocation(i));
				// Later keys, pointers and offsets shift left over the removed entry. Slots past
				// the new count keep stale values.
				for (int j = i + 1; j < numKeys; j++)
				{
					node.setKey(j - 1, node.getKey(j));
					node.setKeyNodeLocation(j - 1, node.getKeyNodeLocation(j));
					node.setDataLocation(j - 1, node.getDataLocation(j));
				} //end: for (j)
				
				node.setNumOfKeys(numKeys - 1);
				writeNode(node, pos);
			} //end: if (key found/delete)
			else if (node.getLeaf()) //reached leaf w/out encountering key?
				return false;
			else if (!found) //key not part in this node yet?
			{
				Node child = new Node(keyType);
				long subPos;
				
				//get the location of the lower child
				subPos = node.getKeyNodeLocation(i);
				readNode(child, subPos);
				
				//
				// since more items may be deleted, transfer, etc., make sure
				// that we have more than one item in the current nodes scope
				//
				short count = child.getNumOfKeys();
				
				// A child with at most one key is topped up before the descent, by borrowing
				// through a sibling or by merging. This way a removal further down cannot leave it
				// empty.
				if (count <= 1) //crowded out ones?
				{
					int indexRight = 1;
					int indexLeft = 1;
					
					boolean continueRight = false;
					boolean continueLeft = false;
					
					long rightPos = -1, leftPos = -1; //1 & 2 items respectively
					Node siblingLeft = new Node(keyType);
					Node siblingRight = new Node(keyType);
					
					//
					// check the right side, first peak on the right to see how
					// much we can take from the right siblings
					//
					while (true)
					{
						if (i + indexRight <= numKeys) //is the key within range
						{
							long location = node.getKeyNodeLocation(i + indexRight);
							
							readNode(siblingRight, location);
							if (siblingRight.getNumOfKeys() >= 2)
							{
								continueRight = true;
								break;
							}
							
							//since we didn't get 2 keys
							indexRight++;
						} //end: if (i)
						
						//
						// check if the child is left in the current scope (think:
						// keys), if so then do we have a left child?
						//
						if (i - indexLeft >= 0) //check if left child exist
						{
							long location = node.getKeyNodeLocation(i - indexLeft);
							
							readNode(siblingLeft, location);
							if (siblingLeft.getNumOfKeys() >= 2)
							{ //morph key entries with our child to get what we want...
								continueLeft = true;
								break;
							}
							
							indexLeft++;
						} //end: if (i - indexLeft)
						
						//
						// we exceeded the range of ourself so nothing has happen
						// in either direction
						//
						if ((i - indexLeft < 0) && (i + indexRight > numKeys))
							break;
					} //end: while
					
					//continuing on the right side?
					if (continueRight)
					{
						long oldPos = node.getKeyNodeLocation(i);
						short grandChild;
						short numEntries;
						
						//get the location of the lower child
						readNode(siblingLeft, oldPos);
						// Each step moves one key left through the parent. The receiving node
						// takes separator i+j-1, that separator takes the next sibling's first
						// key, and that sibling's first child pointer follows. With indexRight 2,
						// the child gains a key, sibling i+1 gains one and loses one, and sibling
						// i+2 loses one.
						for (int j = 1; j <= indexRight; j++)
						{ //shift left until we reached the end (very interesting)
							grandChild = siblingLeft.getNumOfKeys();
							rightPos = node.getKeyNodeLocation(i + j);
							readNode(siblingRight, rightPos);
							numEntries = siblingRight.getNumOfKeys();
							
							//
							// since we deal with an inteior node with a child that
							// has only one key, we need to get a key from the parent
							// and we use the supposence that a node will always have
							// a minimum of two keys (or shift over)
							//
							siblingLeft.setKey(grandChild,
									node.getKey(i + j - 1));
							siblingLeft.setDataLocation(grandChild,
									node.getDataLocation(i + j - 1));
							
							//check the leftmost key to eventually replace ourselves
							//with it (aka: shift children to the correct positions)
							node.setKey(i + j - 1, siblingRight.getKey(0));
							node.setDataLocation(i + j - 1, siblingRight.getDataLocation(0));
							
							siblingLeft.setKeyNodeLocation(grandChild + 1,
									siblingRight.getKeyNodeLocation(0));
							
							//get sibling right key node and shift left (reverse)
							for (int k = 1; k < numEntries; k++)
							{
								siblingRight.setKey(k - 1, siblingRight.getKey(k));
								siblingRight.setDataLocation(k - 1,
										siblingRight.getDataLocation(k));
								siblingRight.setKeyNodeLocation(k - 1,
										siblingRight.getKeyNodeLocation(k));
							} //end: for (k)
							
							siblingRight.setKeyNodeLocation(numEntries - 1,
									siblingRight.getKeyNodeLocation(numEntries));
							
							//update the number of keys for both siblings
							siblingLeft.setNumOfKeys(grandChild + 1);
							writeNode(siblingLeft, oldPos);
							
							siblingRight.setNumOfKeys(numEntries - 1);
							// The shortened right sibling is copied into siblingLeft so it is the
							// receiving node of the next step. Its bytes are written either at the
							// next step or after the loop.
							siblingLeft.setBytes(siblingRight.getBytes().array());
							
							//update our old position to the new position
							oldPos = rightPos;
						} //end: for (j [indexRight])
						
						//and now we write all our findings (well almost)
						if (rightPos != -1)
							writeNode(siblingRight, rightPos);
						
						writeNode(node, pos);
						// The rotation rewrote the child on disk, so the in-memory copy is
						// reloaded before descending.
						readNode(child, subPos);
					} //end: if (continueRight)
					else if (continueLeft) //continuing on the left side?
					{
						long oldPos = node.getKeyNodeLocation(i);
						short grandChild;
						short numEntries;
						
						//get the location of the lower child
						readNode(siblingRight, oldPos);
						// This mirrors the right-hand rotation. The receiving node shifts its keys
						// and pointers right by one, takes separator i-j as key 0, and that
						// separator takes the left sibling's last key and its last child pointer.
						for (int j = 1; j <= indexLeft; j++)
						{
							grandChild = siblingRight.getNumOfKeys();
							leftPos = node.getKeyNodeLocation(i - j);
							readNode(siblingLeft, leftPos);
							numEntries = siblingLeft.getNumOfKeys();
							
							//
							// like before with the concept of the parent is moved
							// to the first area of the child key whereas this time
							// it is interchangeable to get the dataLocation
							//
							siblingRight.setKeyNodeLocation(grandChild + 1,
									siblingRight.getKeyNodeLocation(grandChild));
							for (int k = grandChild - 1; k >= 0; k--)
							{
								siblingRight.setKey(k + 1, siblingRight.getKey(k));
								siblingRight.setDataLocation(k + 1,
										siblingRight.getDataLocation(k));
								siblingRight.setKeyNodeLocation(k + 1,
										siblingRight.getKeyNodeLocation(k));
							} //end: for (k)
							
							siblingRight.setKey(0, node.getKey(i - j));
							siblingRight.setDataLocation(0, node.getDataLocation(i - j));
							
							//check the rightmost key to eventually replace ourselves
							//with it (aka: shift children to the correct positions)
							node.setKey(i - j, siblingLeft.getKey(
									numEntries - 1));
							node.setDataLocation(i - j, siblingLeft.getDataLocation(
									numEntries - 1));
							siblingRight.setKeyNodeLocation(0,
									siblingLeft.getKeyNodeLocation(numEntries));
							
							siblingRight.setNumOfKeys(grandChild + 1);
							writeNode(siblingRight, oldPos);
							
							siblingLeft.setNumOfKeys(numEntries - 1);
							siblingRight.setBytes(siblingLeft.getBytes().array());
							
							//update our old position to the new position
							oldPos = leftPos;
						} //end: for (j [indexLeft])
						
						//and now we write all our findings (well almost)
						if (leftPos != -1)
							writeNode(siblingLeft, leftPos);
						
						writeNode(node, pos);
						// The rotation rewrote the child on disk, so the in-memory copy is
						// reloaded before descending.
						readNode(child, subPos);
					} //end: else (continueLeft)
					else //no siblings have 2+ keys
					{
						long newPos;
						short grandChild;
						
						// The rightmost child has no right neighbour, so i steps back. The left
						// neighbour becomes the receiving node, and the original child is merged
						// in as the right half.
						if (i == numKeys) //absolutely right?
						{
							siblingRight.setBytes(child.getBytes().array());
							newPos = subPos;
							grandChild = count;
							
							i--;
							subPos = node.getKeyNodeLocation(i);
							readNode(child, subPos);
						} //end: if (i)
						else
						{
							newPos = node.getKeyNodeLocation(i + 1);
							readNode(siblingRight, newPos);
							grandChild = siblingRight.getNumOfKeys();
						} //end: else
						
						// The parent's separator drops in after the receiving node's own keys, and
						// then the right sibling's keys and pointers follow. For example, 1 key
						// plus the separator plus 1 key gives a 3-key node, the maximum.
						child.setKey(count, node.getKey(i));
						child.setDataLocation(count, node.getDataLocation(i));
						
						//fill up dude's key space with this sibling (right sibling)
						for (int j = i + 1; j < numKeys; j++)
						{
							node.setKey(j - 1, node.getKey(j));
							node.setDataLocation(j - 1, node.getDataLocation(j));
							node.setKeyNodeLocation(j, node.getKeyNodeLocation(j + 1));
						} //end: for (j)
						
						//the two nodes (current and right sibling) are merged
						for (int j = 0; j < grandChild; j++)
						{
							child.setKeyNodeLocation(count + j + 1,
									siblingRight.getKeyNodeLocation(j));
							
							child.setKey(count + j + 1, siblingRight.getKey(j));
							child.setDataLocation(count + j + 1,
									siblingRight.getDataLocation(j));
						} //end: for (j)
						
						child.setKeyNodeLocation(count + grandChild + 1,
								siblingRight.getKeyNodeLocation(grandChild));
						child.setNumOfKeys(count + 1 + grandChild);
						
						node.setNumOfKeys(numKeys - 1);
						writeNode(child, subPos);
						
						//since nothing is on the parent, it is time to delete it
						if (node.getNumOfKeys() == 0)
						{
							if (pos == header.getRootNodeLocation())
							{ //parent at root node, decrement height of tree
								header.setRootNodeLocation(subPos);
								rootNode.setBytes(child.getBytes().array());
							} //end: if (pos)
							
							addKeyNodeLocationToDeleteList(pos);
						} //end: if (getNumOfKeys())
						else
							writeNode(node, pos);
						
						// The right sibling's contents now live in the merged node, so its slot is
						// freed.
						addKeyNodeLocationToDeleteList(newPos);
					} //end: else (no continues)
				} //end: if (count)
				
				// The child now holds at least 2 keys, or it is the merged node, so the search
				// continues there.
				return delete(key, child, subPos, true);
			} //end: else if (current node doesn't contain key)
			else
			{ //key found in this internal node
				Node child = new Node(keyType);
				long subPos = node.getKeyNodeLocation(i);
				short count;
				
				//the left child leads to the greatest smaller key
				readNode(child, subPos);
				count = child.getNumOfKeys();
				
				if (count >= 2)
				{ //left branch, greatest key, replace and delete
					while (!child.getLeaf())
					{
						// The predecessor is the rightmost key of the left subtree, so follow the
						// last pointer down to a leaf.
						subPos = child.getKeyNodeLocation(child.getNumOfKeys());
						readNode(child, subPos);
					} //end: while
					
					short last = child.getNumOfKeys();
					// The key is copied so it survives the recursive delete shifting the leaf's
					// keys.
					Key replaceKey = child.getKey(last - 1).copy();
					long replaceData = child.getDataLocation(last - 1);
					child.setDataLocation(last - 1, node.getDataLocation(i));
					
					// The predecessor is removed from its leaf before it is written into slot i of
					// this node.
					delete(replaceKey, child, subPos, false);
					node.setKey(i, replaceKey);
					node.setDataLocation(i, replaceData);
					writeNode(node, pos);
					
					return true;
				} //end: if (count)
				
				Node subChild = new Node(keyType);
				long subChildPos = node.getKeyNodeLocation(i + 1);
				readNode(subChild, subChildPos);
				
				short numSubKeys = subChild.getNumOfKeys();
				if (numSubKeys >= 2)
				{ //right branch, least key, replace and delete
					while (!subChild.getLeaf())
					{
						// The successor is the leftmost key of the right subtree, so follow
						// pointer 0 down to a leaf.
						subChildPos = subChild.getKeyNodeLocation(0);
						readNode(subChild, subChildPos);
					} //end: while
					
					Key replaceKey = subChild.getKey(0).copy();
					long replaceData = subChild.getDataLocation(0);
					subChild.setDataLocation(0, node.getDataLocation(i));
					
					delete(replaceKey, subChild, subChildPos, false);
					node.setKey(i, replaceKey);
					node.setDataLocation(i, replaceData);
					writeNode(node, pos);
					
					return true;
				} //end: if (numSubKeys)
				
				//okay, both children are thin, join them with the parent's key
				child.setKey(count, node.getKey(i));
				child.setDataLocation(count, node.getDataLocation(i));
				
				for (int j = 0; j < numSubKeys; j++)
				{
					child.setKey((count + j + 1), subChild.getKey(j));
					child.setDataLocation((count + j + 1), subChild.getDataLocation(j));
					
					child.setKeyNodeLocation(count + j + 1,
							subChild.getKeyNodeLocation(j));
				} //end: for (j)
				
				child.setKeyNodeLocation(count + 1 + numSubKeys,
						subChild.getKeyNodeLocation(numSubKeys));
				child.setNumOfKeys(count + 1 + numSubKeys);
				
				writeNode(child, subPos);
				// The right child's contents now live in the left child, so its slot is freed.
				addKeyNodeLocationToDeleteList(subChildPos);
				
				//reposition keys and update current node info
				for (int j = i + 1; j < numKeys; j++)
				{
					node.setKey(j - 1, node.getKey(j));
					node.setKeyNodeLocation(j, node.getKeyNodeLocation(j + 1));
					node.setDataLocation(j - 1, node.getDataLocation(j));
				} //end: for (j)
				
				node.setNumOfKeys(numKeys - 1);
				
				//since nothing is on the parent, it is time to delete it
				if (node.getNumOfKeys() == 0)
				{
					// An emptied root is replaced by the merged child, which lowers the tree's
					// height.
					if (pos == header.getRootNodeLocation())
					{ //parent at root node, decrement height of tree
						header.setRootNodeLocation(subPos);
						rootNode.setBytes(child.getBytes().array());
					} //end: if (header)
					
					addKeyNodeLocationToDeleteList(pos);
				} //end: if (node.getNumOfKeys)
				else
					writeNode(node, pos);
				
				//the key now lives in the merged child, keep deleting there
				return delete(key, child, subPos, true);
			} //end: else (key in internal node)
		}
		catch(Exception err)
		{
			System.err.println("(BTree:delete(Key, Data, long, boolean)): "
					+ err);
			err.printStackTrace();
			
			return false;
		} //end: catch
		
		return true;
	} //end: delete
	
	/**
	 * exists
	 *
	 * Arguments:	none
	 *
	 * Returns:	true if both the key filename and data filename exist;
	 *			otherwise false is returned.
	 *
	 * Description:	for our program to run correctly, we must get our necessary
	 *			on the initialization of this object. Thus, check if the files
	 *			exist and if they do we can query for another body of information
	 *			on those files (such as...).
	 */
	
	public boolean exists()
	{
		return (keyFilename.exists() && dataFilename.exists());
	} //end: exists
	
	/**
	 * find
	 *
	 * Arguments:	k - the key we wish to match and extract
	 *				d - the data we wish to return from a successful match
	 *				isUpdate - whether this is a request to access the data
	 *					       or to set it (ie: "is this an update?").
	 *			
	 * Returns:	returns true if the desired key is found; otherwise, false
	 *			is returned (no key found or other excepetion ocurred).
	 *
	 * Description:	in order for us to find a match, we first start at the root
	 *			node and work our way down towards the leafs by naviagation
	 *			routines. This search will be done by the BST search routines.
	 *
	 *			A match was found when within the current node, that key
	 *			is found; otherwise, if current node is not a leaf node, we
	 *			descend into the child left of the first key that is not
	 *			smaller than the searched key.
	 *
	 *			A bit of a wrap in thinking, we when navigate with this
	 *			routine, it will transition to each call (nested/descending).
	 *			This can be though of: if bad things, get out, because this
	 *			route is a bad check; otherwise, continue search.
	 *
	 * Assumptions:	1) Remeber, we may come in here with the first node and
	 *			   find the location of the first child, call yourself for
	 *			   that child and process that node, etc...
	 *				a) the node be NOT have zero (0) keys; otherwise,
	 *				   something is wrong.
	 *				b) always locate the node before processing it or
	 *				   traversing down the tree to it.
	 */
	
	public boolean find(Key k, Data d, boolean isUpdate)
	{
		//Operations to make this method work: find(Node, Key, Data, boolean)
		//1) let's have the root node id be the starting position of node
		//   locations
		try
		{
			Node node = new Node(keyType);
			
			// The search reuses its node object while descending, so it works on a copy and
			// rootNode stays intact.
			node.setBytes(rootNode.getBytes().array());
			return find(node, k, d, isUpdate);
		}
		catch(Exception err)
		{
			System.err.println("(BTree:find(Key, Data, boolean)): ");
			err.printStackTrace();
			
			return false;
		} //end: catch (err)
	} //end: find
	
	private boolean find(Node node, Key k, Data d, boolean isUpdate)
	{
		//operations to make this method work
		//1) key is not found unless found
		//2) if key is found then...
		//	 --> if this is and update, then
		//		a) seek out to the key data itself
		//		b) write that data (get those bytes based on the ByteBuffer,
		//		   proper length of the appropriate key data length)
		//		c) then return true
		//		//end: if (isUpdate)
		//	   --> extract byte data, initialization, set correctly for
		//		   key and data (and associate if any)
		//	   --> then return true
		//3) if key not found and is a leaf, then return false
		//4) otherwise, we must fetch the next node for looking to see if
		//   the key is in there; this requires reading that node into the
		//   same node object, then recursively call this find method.
		
		ByteBuffer bbuffer = ByteBuffer.allocate(d.length());
		
		try
		{
			int i = 0;
			short numKeys = node.getNumOfKeys();
			
			for (; i < numKeys; i++)
			{
				if (k.isGreaterThan(node.getKey(i)))
					continue;
				
				break;
			} //end: for (i)
			
			if ((i < numKeys) && (k.matches(node.getKey(i))))
			{
				// An update writes the whole backing array of d.length() bytes over the stored
				// record.
				if (isUpdate)
				{
					dataFile.seek(node.getDataLocation(i));
					bbuffer.clear();
					d.toBytes(bbuffer);
					bbuffer.flip();
					
					dataFile.write(bbuffer.array());
					return true;
				} //end: if (isUpdate)
				else
				{
					readKeyData(node, i, k, d);
					return true;
				} //end: else (not an update)
			} //end: if (i)
			else if (node.getLeaf()) //no more descending, called it quits
				return false;
			else if (node.getKeyNodeLocation(i) == -1)
				return false;
			
			//if not found and not a leaf, traverse through tree again
			readNode(node, node.getKeyNodeLocation(i));
			return find(node, k, d, isUpdate);
		}
		catch(Exception err)
		{
			System.err.println("(BTree:find(Node, Key, Data, boolean)): ");
			err.printStackTrace();
			
			return false;
		} //end: catch (err)
	} //end: find
	
	/**
	 * first
	 *
	 * Arguments:	k - the key to be found
	 *				d - the associated key to be found
	 *
	 * Returns:	false if there are no records or an error occurred, when
	 *			calling this method (otherwise true is returned and we may
	 *			then continue what ever business we were about to do)
	 *
	 * Description:	since the first key is the whole leftmost part of the
	 *			B-Tree in its left most node, we must search that portion
	 *			until we reach it least part, or the leftmost most element
	 *			in the B-Tree.
	 */

	public boolean first(Key k, Data d)
	{
		//operations to make this method work
		//1) if no records then return false (as to signal list empty)
		//2) get the location of the leftmost node entry -- the root node
		//3) if no location, then read the key/data from the root node
		//   and return true (as signaling success)
		//4) otherwise get it the actual node, set result, and call our
		//   own self again to continue descending (repeat mechanism).

		try
		{
			long location;
			
			if (getRecordCount() == 0)
				return false;
			
			location = rootNode.getKeyNodeLocation(0);
			if (location == -1)
				readKeyData(rootNode, 0, k, d);
			else
			{
				// currentNode is used so the walk down does not overwrite rootNode.
				readNode(currentNode, location);
				first(currentNode, k, d);
			} //end: else
			
			return true;
		}
		catch (Exception err)
		{
			System.err.println("(BTree:first(Key, Data)): ");
			err.printStackTrace();
		} //end: catch
		
		return false;
	} //end: first

	private void first(Node node, Key k, Data d) throws Exception
	{
		long location;
			
		// A -1 child pointer marks a leaf, so key 0 there is the smallest key of this subtree.
		location = node.getKeyNodeLocation(0);
		if (location == -1)
			readKeyData(node, 0, k, d);
		else
		{
			readNode(node, location);
			first(node, k, d);
		} //end: else
	} //end: first
	
	/**
	 * getVersion
	 *
	 * Arguments:	none
	 *
	 * Returns:	the version of this BTree object
	 *
	 * Description:	used for outputting debugging information
	 */
	
	public String getVersion()
	{
		return header.getVersion();
	} //end: getVersion
	
	/**
	 * getDataVersion
	 *
	 * Arguments:	none
	 *
	 * Returns:	the version of the returned data object entry
	 *
	 * Description:	used for outputting information...
	 */
	
	public int getDataVersion()
	{
		return header.getDataVersion();
	} //end: getDataVersion
	
	/**
	 * getKeyVersion
	 *
	 * Arguments:	none
	 *
	 * Returns:	the version of the key within this BTree structure
	 *
	 * Description:	used for outputting information...
	 */
	
	public int getKeyVersion()
	{
		return header.getKeyVersion();
	} //end: getKeyVersion
	
	/**
	 * getRecordCount
	 *
	 * Arguments:	none
	 *
	 * Returns:	the number of records held by this BTree object
	 *
	 * Description:	used for outputting information...
	 */
	
	public long getRecordCount()
	{
		return header.getRecordCount();
	} //end: getRecordCount
	/**
	 * insert
	 *
	 * Arguments:	k - the key to be inserted
	 *				d - the data associated to the key
	 *
	 * Returns:	true is returned if all goes well; otherwise, false is
	 *			returned.
	 *
	 * Description:	the insert routine is responsible for inserting the key
	 *			and or data, into the B-Tree.
	 *
	 *			Insertion goes down the tree in a single pass, splitting
	 *			full nodes on the way (top-down insertion).
	 */

	public boolean insert(Key k, Data d)
	{
		//operations to make this method work
		//1) If the root node is fully filled (3 keys), then split the node
		//   moving the middle key to a newly created node. From which we
		//   split the root node. This node, the new root node, then becomes
		//   our current node.
		//   a) Read the root node and make sure it is "rootNode"
		//   b) In this process, we must determine if any delete keys exist
		//      if they exists then we must use that delete spot; otherwise,
		//      technically we can therefore compute the offset of new nodes
		//      in the key index file
		//2) When the current node is a leaf node we must then insert the
		//   new key into current node and record the location of the
		//   current record, write the record, and update current nodes
		//   information
		//3) while we are not a leaf, we must descend down the child nodes
		//   looking for the right child node to put this in (cough cough).
		//   We read the specified node at that location in the node; however,
		//   if our node is full (ie: 3) then we may have to split that node
		//   based on selecting that child, reading the current node given our
		//   new parent (etc. for splitting child operations).
		//   After checking for a full node we have to loop some more before
		//   we find the right node to be read; recursive

		try
		{
			byte buffer[] = new byte[rootNode.length()];
			
			//operations to make this method work: partial two
			//1) if there have enough keys in root node then...
			//   a) create a node, initialize, set key, leaf, and node location
			//   b) size of node or maybe cheater by the node count
			//   c) now we have the location of node and it is there, we make
			//      localNode the place where root node goes to (aka: tempNode,
			//      holding bytes)
			//   d) set the root node key count in the root node
			//   e) splitChild with theLocation, localNode, 1, rootNode
			//   f) insertNonFull(theLocation, localNode, k, d);
			if (rootNode.getNumOfKeys() == 3)
			{ //split node is root is full
				// A root holding 3 keys is full. A new internal root is made above it, so the tree
				// grows only at the top and every leaf stays at the same depth.
				Node tempNode = new Node(keyType);
				
				tempNode.setLeaf(false);
				// The new root's only child is the old root. splitChild then splits that child in
				// place and writes it back to the old root's location.
				tempNode.setKeyNodeLocation(0, header.getRootNodeLocation());
				
				//check to see if we can get space from any deleted node (see header)
				if (header.getFirstDelKeyLocation() == -1)
					header.setRootNodeLocation((header.getNodeCount()
							* tempNode.length()) + 512L);
				else
				{ //okay, we did have deleted nodes, and we will reuse them
					Node localNode = new Node(keyType);
					
					header.setRootNodeLocation(header.getFirstDelKeyLocation());
					
					keyFile.seek(header.getFirstDelKeyLocation());
					keyFile.read(buffer);
					localNode.setBytes(buffer);
					
					//whathever next Key location is in new node, is new FLKL
					header.setFirstDelKeyLocation(localNode.getKeyNodeLocation(0));
					if (header.getFirstDelKeyLocation() == -1)
						header.setLastDelKeyLocation(-1L);
				} //end: if..else
				
				// The node count goes up before splitChild runs, so the sibling it places lands
				// past the new root. For example, with a node length of 64, 4 nodes and no free
				// list, the root goes at 4*64+512 = 768 and the sibling at 5*64+512 = 832.
				header.setNodeCount(header.getNodeCount() + 1);
				splitChild(header.getRootNodeLocation(),
						tempNode, 1, rootNode);
				
				insertNonFull(header.getRootNodeLocation(), tempNode, k, d);
			} //end: if (root full)
			else
				insertNonFull(header.getRootNodeLocation(), rootNode, k, d);
			
			//increment the records count, write it, and go on merrily
			header.setRecordCount(header.getRecordCount() + 1);
			// The header is written after every split and free-list pop, so the new root location
			// and list heads are kept.
			keyFile.seek(0);
			keyFile.write(header.getBytes());
			
			// The root may have moved and its bytes were rewritten on disk, so rootNode is
			// reloaded.
			keyFile.seek(header.getRootNodeLocation());
			keyFile.read(buffer);
			rootNode.setBytes(buffer);
		} //END: try
		catch(Exception err)
		{
			System.err.println("(BTree:insert): ");
			err.printStackTrace();
			
			return false;
		} //END: catch(err)
		
		return true;
	} //end: insert
	
	private void insertNonFull(long location, Node node, Key k, Data d)
			throws Exception
	{
		Node childNode = new Node(keyType);
		byte buffer[] = new byte[rootNode.length()];
		short counter = node.getNumOfKeys();
		
		if (node.getLeaf()) //gather leaf parent
		{
			ByteBuffer bbuffer = ByteBuffer.allocate(d.length());
			
			//shift the greater keys right to make room for the new key
			while ((counter >= 1) &&
					(k.isLessThan(node.getKey(counter - 1))))
			{
				// Equal keys are not moved, so a duplicate lands after the existing equal keys.
				// Only keys and data offsets shift, because a leaf's child pointers are not used.
				node.setKey(counter, node.getKey(counter - 1));
				node.setDataLocation(counter, node.getDataLocation(counter - 1));
				
				counter--;
			} //end: while
			
			node.setKey(counter, k);
			
			//find a free block in the data file for the key    
			if (header.getFirstDelDataLocation() == -1)
				node.setDataLocation(counter,
						header.getDataSize() * header.getRecordCount());
			else
			{
				node.setDataLocation(counter, header.getFirstDelDataLocation());

				// A freed data slot starts with an 8-byte link to the next free slot, and that
				// link becomes the new head.
				buffer = new byte[8];

				dataFile.seek(header.getFirstDelDataLocation());
				dataFile.read(buffer);
				ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
				DataInputStream dis = new DataInputStream(bais);
				header.setFirstDelDataLocation(dis.readLong());
				if (header.getFirstDelDataLocation() == -1)
					header.setLastDelDataLocation(-1L);
			} //end: if..else
			
			node.setNumOfKeys(node.getNumOfKeys() + 1);
			keyFile.seek(location);
			keyFile.write(node.getBytes().array());
			
			dataFile.seek(node.getDataLocation(counter));
			bbuffer.clear();
			d.toBytes(bbuffer);
			bbuffer.flip();
			dataFile.write(bbuffer.array());
		} //end: if (node is leaf)
		else
		{
			short nodeLoc;
			
			//find the child where we may be able to place
			while ((counter >= 1) &&
					(k.isLessThan(node.getKey(counter - 1))))
				counter--;
			
			// nodeLoc is a 1-based child index, so the pointer used is nodeLoc-1. For example,
			// with keys [10 20] and k of 15, counter is 1, nodeLoc is 2, and the descent follows
			// pointer 1.
			nodeLoc = (short)(counter + 1);
			
			keyFile.seek(node.getKeyNodeLocation(nodeLoc - 1));
			keyFile.read(buffer);
			childNode.setBytes(buffer);
			
			// A full child is split before the descent, so the leaf that receives the key always
			// has room.
			if (childNode.getNumOfKeys() == 3) //partition child
			{
				splitChild(location, node, nodeLoc, childNode);
				
				//the key belongs in the new right half of the split child
				if (k.isGreaterThan(node.getKey(nodeLoc - 1)))
				{
					// After the split, the promoted key sits at nodeLoc-1 and the new right half
					// sits at pointer nodeLoc.
					nodeLoc++;
					
					keyFile.seek(node.getKeyNodeLocation(nodeLoc - 1));
					keyFile.read(buffer);
					childNode.setBytes(buffer);
				} //end: if (m)
			} //end: if (getNumOfKeys)
			
			insertNonFull(node.getKeyNodeLocation(nodeLoc - 1),
					childNode, k, d);
		} //end: else
	} //end: insertNonFull
	
	/**
	 * isOpen
	 *
	 * Arguments:	none
	 *
	 * Returns:	true if the open method was called on this BTree object.
	 *
	 * Description:	this is a utility object...
	 */
	
	public boolean isOpen()
	{
		return fileOpen;
	} //end: isOpen
	
	/**
	 * next
	 *
	 * Arguments:	k - the key to be found
	 *				d - the associated key to be found
	 *
	 * Returns:	false if an error occurred, or if the search wasn't able to
	 *			continue onward any further; in other words, this is the
	 *			last previously found element in the B-Tree or that there
	 *			was no last previously found item.
	 *			Otherwise true is returned.
	 *
	 * Cases for next operation:
	 *
	 *			1) lastKey matches k.
	 *			IF KEYS match.
	 *				A) We must use the match node.
	 *				B) Then we must compare the entry to the number of
	 *				   keys (of the match cluster node).
	 *				C) If we are in the leftmost (at the end of this
	 *				   sub-list), we should start at the root and find,
	 *				   thus go on to the next.
	 *				D) If we not at the end; use the match node and
	 *				   find the next one (see instruction below).
	 *				   (Notice: the use of recursion for the whole
	 *				   cluster tree.)
	 *				E) DISCUSSION: consider the match node [0 1 2]
	 *				   if (node entry) is at first, then check child
	 *				   location of (node entry) and operate the find
	 *				   based on that directly. However, as follows
	 */
	
	public boolean next(Key k, Data d)
	{
		// k is both input and output: on success it is replaced by the next larger key. Repeated
		// calls therefore walk forward through the tree.
		try
		{
			long location;
			
			//use last active area within the `next' method
			if (k.matches(lastKeyGot)
					&& (lastKeyGotIndex + 1 < nextNode.getNumOfKeys()))
			{
				location = nextNode.getKeyNodeLocation(lastKeyGotIndex + 1);
				if (location == -1)
				{
					// No child lies between the two keys, so the next key in the same node
					// follows.
					lastKeyGotIndex++;
					readKeyData(nextNode, lastKeyGotIndex, k, d);
				} //end: if (location)
				else
				{
					// A child lies between the two keys, so the successor is the smallest key in
					// that child's subtree.
					readNode(nextNode, location);
					first(nextNode, k, d); //get least of current child
					
					lastKeyGotIndex = 0;
				} //end: if..else
				
				lastKeyGot.copyFrom(k);
				return true;
			} //end: if (miracle)
			else
			{ //search from the root node
				// The recursive search overwrites nextNode as it descends. Afterwards it holds the
				// node where the result was found, which the fast path relies on.
				nextNode.setBytes(rootNode.getBytes().array());
				return next(nextNode, k, d);
			} //end: else
		}
		catch (Exception err)
		{
			System.err.println("(BTree:next(Key, Data)): ");
			err.printStackTrace();
			
			return false;
		} //end: catch	
	} //end: next
	
	private boolean next(Node node, Key k, Data d)
	{
		try
		{
			long location;
			int i = 0;
			short numKeys = node.getNumOfKeys();
			
			for (; i < numKeys; i++)
			{ //search for the match position
				if (k.isGreaterThan(node.getKey(i)))
					continue; //skip this for consistency sake
				
				break;
			} //end: for (i)
			
			//desired key lies at the next location or lt end of tree
			if ((i < numKeys) && (node.getKeyNodeLocation(i) == -1)
					&& (!k.matches(node.getKey(i))))
			{
				// The first key above k, with no child before it, is the successor.
				readKeyData(node, i, k, d);
				
				//notify the `next' routine of last location
				lastKeyGotIndex = i;
				lastKeyGot.copyFrom(k);
				
				return true;
			} //end: if (getKeyNodeLocation)
			else if ((i < numKeys) && (k.matches(node.getKey(i))))
			{
				// The right subtree holds keys larger than the match, so the search continues
				// there.
				if (node.getKeyNodeLocation(i + 1) != -1)
				{
					location = node.getKeyNodeLocation(i + 1);
					readNode(node, location);
					return next(node, k, d);
				} //end: if (t)
				else if (i + 1 < numKeys)
				{
					readKeyData(node, i + 1, k, d);
					
					//notify the `next' routine of last location
					lastKeyGotIndex = i + 1;
					lastKeyGot.copyFrom(k);
					
					return true;
				} //end: if (r)
				
				// No successor exists within this node, so the caller falls back to its separator.
				return false;
			} //end: if (i)
			else if (node.getLeaf())
				return false;
			
			//unsuccessful, continue downward and deeper...
			Key lastKey = null;
			Data lastData = null;
			
			if (i < numKeys)
			{
				// The separator is read before descending because readNode overwrites node.
				lastKey = keyType.getDeclaredConstructor().newInstance();
				lastData = dataType.getDeclaredConstructor().newInstance();
				
				readKeyData(node, i, lastKey, lastData);
			} //end: if (lastKey)
			
			//descend into the child left of position i
			location = node.getKeyNodeLocation(i);
			readNode(node, location);
			
			boolean retValue = false;
			
			retValue = next(node, k, d);
			
			//nothing larger in the child, so the separating key is the next one
			if ((!retValue) && (i < numKeys))
			{
				// The child had nothing larger than k, so the separator key above it is the
				// successor.
				k.copyFrom(lastKey);
				d.copyFrom(lastData);
				
				return true;
			} //end: if (lastKey)
			
			return retValue;
		}
		catch (Exception err)
		{
			System.err.println("(BTree:next(Node, Key, Data)): ");
			err.printStackTrace();
			
			return false;
		} //end: catch	
	} //end: next
	
	/**
	 * open
	 *
	 * Arguments:	none
	 *
	 * Returns:	if this BTree is opened up for the world, it must be true.
	 *			Otherwise, it is false.
	 *
	 * Description:	the open method must do the following...
	 *			--> see the steps within this method
	 *
	 *			During the open method, we must be able to read the root
	 *			node for its service. Thus, in doing so, we only make sure
	 *			that we are able to be correctly process it.
	 *
	 *			We must read in that node information and then set the
	 *			root nodes information on the root node itself.
	 */
	
	public boolean open()
	{
		//operations to make this method work
		//1) if this BTree is already opened or does not exist, we stop here
		//2) otherwise
		//   a) open a RandomFileAccess object
		//   b) create the buffer for the header block
		//   c) create the buffer based on root node
		//   d) set this file as open (and people been select'in ever since)
		//   e) read the header and convert whatever you read into it
		//   f) read the root node and convert whatever you read into it

		try
		{
			// The tree opens only when both files exist and it is not already open.
			if ((fileOpen) || (!exists()))
				return false;
				
			keyFile = new RandomAccessFile(keyFilename, "rw");
			dataFile = new RandomAccessFile(dataFilename, "rw");
			
			byte buffer[] = new byte[512];
			byte rootBuffer[] = new byte[rootNode.length()];
			
			fileOpen = true;
			keyFile.seek(0);
			keyFile.read(buffer);
			header.setBytes(buffer);
			// The root location is known only after the header has been read.
			keyFile.seek(header.getRootNodeLocation());
			keyFile.read(rootBuffer);
			rootNode.setBytes(rootBuffer);
		}
		catch(Exception err)
		{
			System.err.println("(BTree:open): ");
			err.printStackTrace();
			
			fileOpen = false;
			try
			{
				if (keyFile != null)
					keyFile.close();
				if (dataFile != null)
					dataFile.close();
			}
			catch (IOException closeErr)
			{
			}
			
			return false;
		} //end: catch
		
		return true;
	} //end: open
	
	private void printNode(long id, int depth)
			throws IllegalAccessException, InstantiationException,
	NoSuchMethodException, InvocationTargetException, IOException
	{
		byte buffer[] = new byte[rootNode.length()];
		Node node = new Node(keyType);
		short index;
		
		keyFile.seek(id);
		keyFile.read(buffer);
		node.setBytes(buffer);
		
		index = node.getNumOfKeys();
		
		//print each child before its key (in order)
		for (int i = 0; i < index; ++i)
		{
			if (node.getKeyNodeLocation(i) != -1)
				printNode(node.getKeyNodeLocation(i), depth + 1);
			
			// The indent shrinks by 10 per level: width 50 at the root, 40 at depth 1, and 0 at
			// depth 5. "--" marks a leaf and "++" an internal node.
			System.out.println(Util.pad((node.getKey(i).toString() +
					((node.getLeaf()) ? "--" : "++")), 50 - (depth * 10),
					' ', false));
		} //end: for (i)
		
		if (node.getKeyNodeLocation(index) != -1)
			printNode(node.getKeyNodeLocation(index), depth + 1);
	} //end: printNode
	
	/**
	 * printTree
	 *
	 * Arguments:	none
	 *
	 * Returns:	none
	 *
	 * Description:	the printing of this BTree may possibly be lengthy.
	 *			However, it will atleast allow us to see some sort of
	 *			stuff that goes within the BTree itself. This is for
	 *			development and debugging of the BTree itself.
	 *
	 *			Each node should be traversed by going left, out and
	 *			printing the parent, left sibling, etc...
	 */
	
	public void printTree()
			throws Exception
	{
		short i, nodeIndex = rootNode.getNumOfKeys();
		
		//display root node details
		System.out.println("________________________________________________");
		System.out.println("TREE ");
		System.out.println("   Number of Records:           " + header.getRecordCount());
		System.out.println("   Number of Nodes:             " + header.getNodeCount());
		System.out.println("   Number of keys in root node: " + nodeIndex);
		System.out.println("   Header Size: 512");
		System.out.println("   Key Size: " + header.getKeySize());
		System.out.println("   Data Size: " + header.getDataSize());
		System.out.println("   Node Size: " + rootNode.length());
		System.out.println("   Location of Root Node: " + header.getRootNodeLocation()
				+ " " + "and it's " + ((rootNode.getLeaf()) ? "" : "not ") + "a leaf");
		System.out.println("   Location of First Deleted Key Node: " + header.getFirstDelKeyLocation());
		System.out.println("   Location of Last Deleted Key Node: " + header.getLastDelKeyLocation());
		System.out.println("   Location of First Deleted Data: " + header.getFirstDelDataLocation());
		System.out.println("   Location of Last Deleted Data: " + header.getLastDelDataLocation());
		
		//put call to recursive method here
		for (i = 0; i < nodeIndex; i++) 
		{
			if (rootNode.getKeyNodeLocation(i) != -1)
				printNode(rootNode.getKeyNodeLocation(i), 1);
			
			// The root uses a single "-" or "+" where deeper nodes use two characters.
			System.out.println(Util.pad((rootNode.getKey(i).toString() +
					((rootNode.getLeaf()) ? "-" : "+")), 50, ' ', false));
		} //end: for (i)
		
		//try taking care of any left-out children
		if (rootNode.getKeyNodeLocation(i) != -1)
			printNode(rootNode.getKeyNodeLocation(i), 1);
		
		//must eventually give proper ending sentence...
		System.out.println("________________________________________________");
	} //end: printTree
	
	public void printFreeKeys()
			throws Exception
	{
		int counter = 0;
		Node node = new Node(keyType);
		long node_memory = header.getFirstDelKeyLocation();
		
		System.out.println("________________________________________________");
		System.out.println("DELETED KEYS ");
		
		while (node_memory != -1)
		{
			System.out.println("" + counter++ + ") " + node_memory);
			
			readNode(node, node_memory);
			// Child slot 0 of a freed node links to the next free node.
			node_memory = node.getKeyNodeLocation(0);
		} //end: while (node_memory)
		
		System.out.println("________________________________________________");
	} //end: printFreeKeys
	
	public void printFreeData()
			throws Exception
	{
		int counter = 0;
		long data_memory = header.getFirstDelDataLocation();
		byte bytes[] = new byte[dataType.getDeclaredConstructor().newInstance().length()];
		ByteArrayInputStream bais;
		DataInputStream dis;
		
		System.out.println("________________________________________________");
		System.out.println("DELETED KEYS ");
		
		while (data_memory != -1)
		{
			System.out.println("" + counter++ + ") " + data_memory);
			
			dataFile.seek(data_memory);
			dataFile.read(bytes);
			
			bais = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bais);
			// The first 8 bytes of a freed record link to the next one, so the data length must be
			// at least 8.
			data_memory = dis.readLong();
		} //end: while (data_memory)
		
		System.out.println("________________________________________________");
	} //end: printFreeData
	
	/**
	 * readHeader
	 *
	 * Arguments:	header - the header object to fill
	 *
	 * Returns:	none
	 *
	 * Description:	reads the header block at the start of the key file
	 *			into the given header object.
	 */
	
	protected void readHeader(BTreeHeader header) throws Exception
	{
		byte buffer[] = new byte[512];
	
		keyFile.seek(0);
		keyFile.read(buffer);
		header.setBytes(buffer);
	} //end: readHeader
	
	private void readKeyData(Node node, int pos, Key k, Data d) throws IOException
	{
		// One buffer serves both reads, so it is sized to the larger of the key and data lengths.
		ByteBuffer bbuffer = ByteBuffer.allocate(Math.max(k.length(), d.length()));
		
		node.getKey(pos).toBytes(bbuffer);
		bbuffer.flip();
		k.fromBytes(bbuffer);
		
		bbuffer.clear();
		
		//now go and get the data record itself
		dataFile.seek(node.getDataLocation(pos));
		// The read fills the buffer's full capacity from the record's offset, which is more than
		// the data length when the key is longer.
		dataFile.read(bbuffer.array());
		d.fromBytes(bbuffer);
	} //end: readKeyData
	
	private void readNode(Node node, long location) throws IOException
	{
		byte buffer[] = new byte[node.length()];
		
		keyFile.seek(location);
		keyFile.read(buffer);
		node.setBytes(buffer);
	} //end: readNode
	
	private void splitChild(long location, Node node,
			int counter, Node childNode)
			throws Exception
	{
		Node allocNode = new Node(keyType);
		Node temp2 = new Node(keyType);
		byte buffer[] = new byte[rootNode.length()];
		
		int nodeDegree = 2;		//default minimum child contents
		long childLoc;
		
		//position of the child node w/counter (alloc node
		//is the pointer of the furthest key element)    
		childLoc = node.getKeyNodeLocation(counter - 1);
		allocNode.setLeaf(childNode.getLeaf());
		
		//set key count of the newly child node
		allocNode.setNumOfKeys(nodeDegree - 1);
		
		//place children into the child of alloc node    
		for (int j = 1; j <= nodeDegree - 1; j++)
		{ //this is to copy over what will be a single key cluster entry
			// A full child [A B C] keeps A, the new node gets C, and B moves up into the parent.
			// With nodeDegree 2, this loop copies only index 2.
			allocNode.setKey(j - 1, childNode.getKey(nodeDegree + j - 1));
			allocNode.setDataLocation(j - 1,
					childNode.getDataLocation(nodeDegree + j - 1));
		} //end: for (j)
		
		// check the children (alloc node) and offset them -outwards-
		if (!childNode.getLeaf())
		{ //copy the locations to the allocNodes children since they are in the
		  //location itself
			for (int j = 1; j <= nodeDegree; j++)
				allocNode.setKeyNodeLocation(j - 1,
						childNode.getKeyNodeLocation(nodeDegree + j - 1));
		} //end: if (childNode)
		
		//And finally the childNode, updated also.
		childNode.setNumOfKeys(nodeDegree - 1);
		
		//increase parent k/n locations and data locations flowing ooutwards
		//to make room for the new allocNode and pushed
		for (int j = node.getNumOfKeys(); j >= counter; j--)
		{
			// Parent keys from counter-1 and pointers from counter shift right by one to open a
			// place for the promoted key and the new sibling.
			node.setKeyNodeLocation(j + 1, node.getKeyNodeLocation(j));
			node.setKey(j, node.getKey(j - 1));
			node.setDataLocation(j, node.getDataLocation(j - 1));
		} //end: for (j)
		
		//as an alternative to abandoning the free node
		//in the key file let's make good use of it
		if (header.getFirstDelKeyLocation() == -1)
			node.setKeyNodeLocation(counter, (header.getNodeCount()
					* node.length()) + 512L);
		else
		{
			//this portion is where we use of the free list idea we spoken about
			node.setKeyNodeLocation(counter, header.getFirstDelKeyLocation());
			
			keyFile.seek(header.getFirstDelKeyLocation());
			keyFile.read(buffer);
			temp2.setBytes(buffer);
			
			//whathever next Key location is in new node, is new FLKL
			header.setFirstDelKeyLocation(temp2.getKeyNodeLocation(0));
			if (header.getFirstDelKeyLocation() == -1)
				header.setLastDelKeyLocation(-1L);
		} //end: if..else
		
		//and finally our node is healed>
		node.setKey(counter - 1, childNode.getKey(nodeDegree - 1));
		// The promoted middle key fills the gap opened at counter-1.
		node.setDataLocation(counter - 1, childNode.getDataLocation(nodeDegree - 1));

		//set key count and write this new node (BOOYYYA)
		node.setNumOfKeys(node.getNumOfKeys() + 1);
		
		//write out the information
		keyFile.seek(childLoc);
		// Each node is written to its own slot: the shortened child at its old location, the
		// sibling at its new slot, and the parent at location.
		keyFile.write(childNode.getBytes().array());
		
		keyFile.seek(node.getKeyNodeLocation(counter));
		keyFile.write(allocNode.getBytes().array());
		
		keyFile.seek(location);
		keyFile.write(node.getBytes().array());
		header.setNodeCount(header.getNodeCount() + 1);
	} //end: splitChild

	private void writeHeader(BTreeHeader header) throws Exception
	{
		byte buffer[] = new byte[512];
		byte headerBuffer[] = header.getBytes();
		
		// The header must fit the 512-byte block before the first node slot. Anything longer would
		// overwrite the first node.
		if (headerBuffer.length > 512)
			throw new InvalidBufferSizeException("BTree.writeHeader(header)");
		
		keyFile.seek(0);
		keyFile.write(headerBuffer);
	} //end: writeHeader
	
	private void writeNode(Node node, long location) throws Exception
	{
		int slen = node.length();
		ByteBuffer bbuffer = node.getBytes();
		
		// Bytes beyond the node length would spill into the next node's slot.
		if (bbuffer.limit() > slen)
			throw new InvalidBufferSizeException("BTree.writeNode(Node, long)");
		
		keyFile.seek(location);
		keyFile.write(bbuffer.array());
	} //end: writeNode
} //end: class BTree
