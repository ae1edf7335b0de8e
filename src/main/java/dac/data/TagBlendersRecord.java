/*
 * A tag string paired with a list of short blender ids that holds no duplicates, kept in insertion
 * order. addId guards against repeats, and blendersInSet reports whether two records share any id.
 */
package dac.data;

import java.util.List;
import java.util.Vector;

public class TagBlendersRecord implements Record {
	
	private static final long serialVersionUID = -5229356518287966883L;
	
	private	String tag = "";
	
	//a tag usually have multiple id values associated with it  
	protected List<Short> blenders = new Vector<Short>();
		
	public TagBlendersRecord(){}
	
	/**
	 * Duplicates are detected with Short.equals, so adding an existing id leaves the list and its
	 * order unchanged.
	 */
	public void addId(Short id){
		if ( !blenders.contains(id) )
			blenders.add(id);
	}
	
	public boolean blenderInSet(short id){
		return this.blenders.contains(id);
	}

	/**
	 * Returns true at the first id the two records share; an empty argument record gives false.
	 */
	public boolean blendersInSet( TagBlendersRecord record ){
		for ( int i=0; i<(record.getBlenderSize()); ++i ) {
			if (this.blenderInSet(record.getId(i)))
					return true;
		}
		return false;
	}
	
	public int getBlenderSize(){
		return this.blenders.size();
	}
	
	/**
	 * An index outside 0..getBlenderSize()-1 throws from List.get.
	 */
	public short getId(int index){
		return this.blenders.get(index).shortValue();
	}

	public String getTag(){
		return tag;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
}
