/*
 * Response key that carries material types, settings, and an operator number and a work-order
 * number. The public constructor fixes the ResponseKey field to SETTINGS. The arrays are stored
 * and returned by reference, so later changes by a caller show through the getters.
 */
package dac.data;

import com.peldalin.gg.common.MaterialType;

public class TypeSettingResponseKey extends ResponseKey {
	
	private static final long serialVersionUID = 8278680574233240436L;
	private MaterialType[] types;
	private short[] settings;
	/**
	 * -1 stays in both numbers until a setter is called, so readers can tell an unset value from a
	 * real one.
	 */
	private int operatorNum = -1;
	private int workOrderNum = -1;
	
	protected TypeSettingResponseKey(String id, int field) {
		super(id, field);
	}

	public TypeSettingResponseKey(String id) {
		// Uses field SETTINGS. Subclasses choose their own field through the protected constructor.
		this(id, SETTINGS);
	}
	
	public void setTypes(MaterialType[] types) {
		this.types = types;
	}
	
	public void setSettings(short[] settings) {
		this.settings = settings;
	}

	public MaterialType[] getTypes() {
		return types;
	}
	
	public short[] getSettings() {
		return settings;
	}
	
	//Operator Number and Work Order Num
	public void setOperatorNum(int num){
		this.operatorNum = num;
	}
	
	public int getOperatorNum(){
		return this.operatorNum;
	}
	
	public void setWorkOrderNum(int num){
		this.workOrderNum = num;
	}
	
	public int getWorkOrderNum(){
		return this.workOrderNum;
	}
}
